import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** An animation set: a sprite sheet and, per animation, its frames (box, ticks, step, type). */
public final class Animation
{

    public SpriteSheet sheet;

    /** number of frames of each animation */
    public byte[] frameCounts;

    /** [animation][frame * 4 + 0 box, 1 ticks, 2 step, 3 type (2: hit frame)] */
    private byte[][] frames;

    /**
     * Reads "/sheet" + id + ".bin": the sprite sheet, then a count of animations, then for each
     * animation its frame count and four bytes per frame. The counts are signed bytes, so they
     * must stay within 0..127.
     */
    public static final Animation load(int id) throws Exception
    {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameScreen.readResource("/sheet" + id + ".bin")));
        Animation animation = new Animation();
        animation.sheet = SpriteSheet.read(dis);
        animation.frameCounts = new byte[dis.readByte()];
        animation.frames = new byte[animation.frameCounts.length][];
        for (int i = 0; i < animation.frames.length; i++)
        {
            animation.frameCounts[i] = dis.readByte();
            // Frame f of an animation starts at byte f * 4, so frame 3 starts at byte 12.
            animation.frames[i] = new byte[animation.frameCounts[i] * 4];
            dis.readFully(animation.frames[i]);
        }
        return animation;
    }

    public final int box(int animation, int frame)
    {
        return frames[animation][frame * 4];
    }

    public final int ticks(int animation, int frame)
    {
        return frames[animation][frame * 4 + 1];
    }

    public final int getFrameStep(int animation, int frame)
    {
        return frames[animation][frame * 4 + 2];
    }

    public final int getFrameType(int animation, int frame)
    {
        return frames[animation][frame * 4 + 3];
    }

    /** draws a frame with its feet at x, y */
    public final void draw(Graphics g, int animation, int frame, int x, int y, boolean mirror)
    {
        sheet.draw(g, box(animation, frame), x, y, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
