/*
 * Loads a sprite sheet from a stream: box sizes and source offsets, then for each set one palette
 * per frame and one indexed PNG. setFrame selects a set and frame by splicing that frame's palette
 * into the PNG's PLTE chunk, rewriting the chunk CRC and decoding, with each result cached. Once
 * every frame of a set is cached, that set's raw bytes are dropped. draw crops the selected box
 * out of the current image, or takes a per-box image from the shared table when shared is set.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    /**切割框数量*/
    private short boxCount;

    /** [0:width0..1:height0] */
    private short[] boxes;

    /** [0:offsetX0..1:offsetY0] */
    private short[] sourceBoxes;

    /**集数量*/
    private byte setCount;

    /**集内图片数量 */
    private byte[] framesPerSet;

    /**集调色板大小 */
    private short[] frameSizes;

    /**集调色板*/
    private byte[][] paletteBlocks;

    /** 集图片 */
    private byte[][] pngBlocks;

    /**集内图片 */
    private Image[/*集号*/][/*帧号*/]imageCache;

    /**共享帧数组引用 [集号][共享帧号] */
    private Image[][] sharedImages;

    /**当前集编号*/
    private int currentSet;

    /**当前帧编号*/
    private int currentFrame;

    /**当前集图片数量*/
    private byte currentFrameCount;

    /**当前调色板大小*/
    private short paletteSize;

    /**当前调色板数据*/
    private byte[] paletteData;

    /**当前PNG数据*/
    private byte[] pngData;

    /**当前图片*/
    private Image currentImage;

    /**当前共享帧集 */
    private Image[] sharedFrames;

    /**是否使用共享帧表*/
    private boolean shared;

    /**CRC32 / PNG 校验码对照表*/
    private static int[] crcTable;

    public final void setFrame(int set_index, int frame_index)
    {
    	boolean sprite_changed = false;
        // read sets both indexes to -1 first, so this early exit cannot skip its initial load.
        if(set_index == this.currentSet && frame_index == this.currentFrame)
        {
            return;
        }
        if(set_index < 0 || set_index >= this.setCount)
        {
            throw new IllegalArgumentException("ContractionMLG->setImage():Image index is illegal!");
        }
        if(set_index != this.currentSet)
        {
        	sprite_changed = true;
            this.currentSet = set_index;
            this.currentFrameCount = this.framesPerSet[this.currentSet];
            // When the set changes, the per-set palette and PNG bytes are swapped in. The frame
            // count is checked against the new set.
            if(this.shared == false)
            {
                this.paletteSize = this.frameSizes[this.currentSet];
                this.paletteData = this.paletteBlocks[this.currentSet];
                this.pngData = this.pngBlocks[this.currentSet];
            }
        }
        if(frame_index < 0 || frame_index >= this.currentFrameCount)
        {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }
        if(frame_index == this.currentFrame && sprite_changed == false)
        {
            return;
        }
        this.currentFrame = frame_index;
        // A null image makes draw use sharedFrames instead.
        this.currentImage = null;

        if(this.shared)
        {
        	this.sharedFrames = this.sharedImages[this.currentSet];
            return;
        }

        if(this.imageCache[this.currentSet][this.currentFrame] != null)
        {
            this.currentImage = this.imageCache[this.currentSet][this.currentFrame];
            return;
        }

        /*
         *  PNG 块结构：4字节块长度、4字节块类型、块数据、4字节CRC32校验码。
         *  找到 PLTE 块后，用当前帧的调色板替换其数据并重算校验码。
         */
        
        //查找调色板块并写入当前调色板
        applyPalette(this.pngData, this.paletteData,this.currentFrame, this.paletteSize);

        //生成图片
        this.imageCache[this.currentSet][this.currentFrame] = Image.createImage(this.pngBlocks[this.currentSet],0,this.pngBlocks[this.currentSet].length);
        this.currentImage = this.imageCache[this.currentSet][this.currentFrame];
        // Any uncached frame keeps the raw data. After the last frame is decoded, that set can be
        // shown only from the cache.
        for(int i = 0;i < this.currentFrameCount;i ++)
        {
        	if(this.imageCache[this.currentSet][i] == null)
        	{	
        		return;
        	}
        }
        this.paletteBlocks[this.currentSet] = null;
        this.pngBlocks[this.currentSet] = null;
    }

    private void applyPalette(byte png[],byte palette[],int frame,int size)
    {
    	// Starts after the 8-byte PNG signature. Each chunk takes 4 length bytes, 4 type bytes,
    	// its data and 4 CRC bytes, so the next chunk is 8 + length + 4 bytes on.
    	int i = 8;
    	int j = 0;
    	while(true)
    	{
    		j = (((png[i] & 0xFF) << 24) + ((png[i + 1] & 0xFF) << 16) + ((png[i + 2] & 0xFF) << 8) + (png[i + 3] & 0xFF));
    		if(png[i + 4] == 'P' && png[i + 5] == 'L'
    			&& png[i + 6] == 'T' && png[i + 7] == 'E')
    		{
				break;
			}
			i += 8 + j + 4;
		}
		// Copies as many bytes as the PLTE chunk holds, starting at frame * size in the palette
		// block, e.g. frame 2 with size 48 starts at 96.
		System.arraycopy(palette, frame * size, png, i + 4 + 4,j);
		// The CRC covers the type and data, j + 4 bytes from i + 4, and is written just after the
		// data.
		writeCrc(png, i + 4, j + 4);
    }

    private static void buildCrcTable()
    {
        // Standard reflected CRC-32 table. It is built once, the first time writeCrc runs.
        crcTable = new int[256];
        int c = 0;
        for(int n = 0; n < 256; n += 1)
        {
            c = n;
            for(int k = 0; k < 8; k += 1)
            {
                if((c & 0x1) == 1)
                {
                    c = 0xEDB88320 ^ (c >>> 1);
                }
                else
                {
                    c = c >>> 1;
                }
            }
            crcTable[n] = c;
        }
    }
    
    private static void writeCrc(byte[] png, int startIndex, int length)
    {
        // Starts from all ones and is complemented at the end, as the PNG CRC requires. The result
        // is stored big-endian right after the range.
        int i, c = 0xFFFFFFFF,
        k = startIndex + length;
		if(crcTable == null)
		{
			buildCrcTable();
		}
		for(i = startIndex; i < k; i += 1)
		{
            c = crcTable[(c ^ png[i]) & 255] ^ (c >>> 8);
        }
		c = ~c;
        png[k] = (byte)((0xFF000000 & c) >> 24);
        png[k + 1] = (byte)((0x00FF0000 & c) >> 16);
        png[k + 2] = (byte)((0x0000FF00 & c) >> 8);
        png[k + 3] = (byte)(0x000000FF & c);
    }

    public final short getIndex()
    {
        // Set in the high byte and frame in the low byte, e.g. set 2, frame 5 gives 0x0205 = 517.
        return (short)(((this.currentSet & 255) << 8) | (this.currentFrame & 255));
    }

    public final void draw(Graphics g, int boxIndex, int positionX, int positionY, int transform,  int alignment)
    {
        short width = this.boxes[boxIndex << 1];
        short height = this.boxes[(boxIndex << 1) + 1];
        if(this.currentImage == null)
        {
        	// In shared mode each frame has its own image for each box, at boxIndex + boxCount *
        	// frame.
        	GameScreen.drawRegion(g, this.sharedFrames[boxIndex + (this.boxCount * this.currentFrame)], 0, 0, width, height, positionX, positionY,transform, alignment);
        	return;
        }
        // Otherwise the box is cut from the decoded image at its source offset.
        short offsetX = this.sourceBoxes[boxIndex << 1];
        short offsetY = this.sourceBoxes[(boxIndex << 1) + 1];
        GameScreen.drawRegion(g, this.currentImage, offsetX, offsetY, width, height, positionX, positionY, transform, alignment);
    }

    public final int getBoxWidth(int boxIndex)
    {
        return this.boxes[boxIndex << 1];
    }

    public final int getBoxHeight(int boxIndex)
    {
        return this.boxes[(boxIndex << 1) + 1];
    }

    public static final SpriteSheet read(DataInputStream dis)
        throws Exception
    {
        SpriteSheet spritesheet = new SpriteSheet();
        spritesheet.boxCount = dis.readShort();
        spritesheet.boxes = new short[spritesheet.boxCount << 1];
        for(int i = 0; i < spritesheet.boxCount; i += 1)
        {
            spritesheet.boxes[i << 1] = dis.readShort();
            spritesheet.boxes[(i << 1) + 1] = dis.readShort();
        }
        spritesheet.sourceBoxes = new short[spritesheet.boxCount << 1];
        for(int i = 0; i < spritesheet.boxCount; i += 1)
        {
            spritesheet.sourceBoxes[i << 1] = dis.readShort();
            spritesheet.sourceBoxes[(i << 1) + 1] = dis.readShort();
        }
        spritesheet.setCount = dis.readByte();
        spritesheet.framesPerSet = new byte[spritesheet.setCount];
        spritesheet.frameSizes = new short[spritesheet.setCount];
        spritesheet.paletteBlocks = new byte[spritesheet.setCount][];
        spritesheet.pngBlocks = new byte[spritesheet.setCount][];
        spritesheet.imageCache = new Image[spritesheet.setCount][];
        spritesheet.sharedImages = new Image[spritesheet.setCount][];
        for(int set_index = 0; set_index < spritesheet.setCount; set_index += 1)
        {
            spritesheet.framesPerSet[set_index] = dis.readByte();
            spritesheet.imageCache[set_index] = new Image[spritesheet.framesPerSet[set_index]];
            spritesheet.frameSizes[set_index] = dis.readShort();
            // One palette per frame, frameSizes[set] bytes each.
            spritesheet.paletteBlocks[set_index] = new byte[spritesheet.framesPerSet[set_index] * spritesheet.frameSizes[set_index]];
            dis.readFully(spritesheet.paletteBlocks[set_index]);
            int pngLength = dis.readInt();
            spritesheet.pngBlocks[set_index] = new byte[pngLength];
            dis.readFully(spritesheet.pngBlocks[set_index]);
            spritesheet.sharedImages[set_index] = new Image[spritesheet.boxCount * spritesheet.framesPerSet[set_index]];
        }
        // The -1 indexes make setFrame load set 0, frame 0, so a current image exists before the
        // first draw.
        spritesheet.currentFrame = -1;spritesheet.currentSet = -1; spritesheet.setFrame(0, 0);
        return spritesheet;
    }

    public final void release()
    {
    	// Drops every array and image. The sheet cannot be drawn or switched after this.
    	this.boxes = null;
    	this.sourceBoxes = null;
    	this.framesPerSet = null;
    	this.frameSizes = null;
    	this.paletteBlocks = null;
    	this.pngBlocks = null;
    	this.imageCache = null;
    	this.sharedImages = null;
    	this.paletteData = null;
    	this.pngData = null;
    	this.currentImage = null;
    	this.sharedFrames = null;
    }
}
