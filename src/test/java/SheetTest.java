/*
 * Tests sprite sheets read from bundled resources, key codes turned into key masks, and painting
 * of the status line and floating text. Sheet checks draw box 0 into a small Image and read one
 * pixel back; the key check presses and releases codes through the screen and asks Fonts; the
 * paint check counts coloured pixels in bands of a full-screen image. Play.start runs first so the
 * MIDlet, its screen and its resources exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SheetTest
{

    @Before
    public void start() throws Exception
    {
        Play.start();
    }

    private static SpriteSheet read(String name) throws Exception
    {
        // The resource bytes are wrapped in streams so SpriteSheet.read sees what the game would
        // load.
        return SpriteSheet.read(new DataInputStream(new ByteArrayInputStream(GameScreen.readResource(name))));
    }

    /** the colour in the middle of box 0 drawn at 2, 2 of a blank image */
    private static int drawn(SpriteSheet sheet)
    {
        // Box 0 drawn at 2, 2 covers pixel 4, 4; the alpha byte is masked off so only the colour
        // is compared.
        Image image = Image.createImage(8, 8);
        sheet.draw(image.getGraphics(), 0, 2, 2, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 4, 4, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void sheetsLoadSwapPalettesDrawAndRelease() throws Exception
    {
        SpriteSheet hero = read("/sheet0.bin");
        assertEquals(16, hero.getBoxWidth(0));
        assertEquals(24, hero.getBoxHeight(0));

        // This sheet draws red with palette 0 and green with palette 1; palette 2 and box 1 are
        // out of range and throw IllegalArgumentException.
        SpriteSheet sheet = read("/twopalettes.bin");
        assertEquals(0xFF0000, drawn(sheet));
        // the host refuses a PNG whose PLTE has a stale CRC
        sheet.setFrame(0, 1);
        assertEquals(0x00FF00, drawn(sheet));
        sheet.setFrame(0, 0);
        assertEquals(0xFF0000, drawn(sheet));
        try
        {
            sheet.setFrame(0, 2);
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            sheet.setFrame(1, 0);
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }

        // a stream that gives one byte a call still fills each block
        sheet = SpriteSheet.read(new DataInputStream(new ByteArrayInputStream(GameScreen.readResource("/twopalettes.bin"))
        {
            public synchronized int read(byte[] b, int off, int len)
            {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertEquals(0xFF0000, drawn(sheet));

        // Once released, drawing the sheet throws NullPointerException.
        sheet.release();
        try
        {
            drawn(sheet);
            fail();
        }
        catch (NullPointerException e)
        {
        }
    }

    @Test
    public void keysReachTheUnitsAsTheirMasks() throws Exception
    {
        // Each code pairs with the mask at the same index; digits and negative codes share masks,
        // such as '2' and -1 both giving 1.
        int[] codes = {'2', '8', '4', '6', '5', '0', '1', '3', '7', '9', '#', '*', -1, -2, -3, -4, -5, -6, -7};
        int[] masks = {1, 2, 4, 8, 16384, 16, 32, 64, 256, 512, 2048, 1024, 1, 2, 4, 8, 16384, 4096, 8192};
        for (int i = 0; i < codes.length; i++)
        {
            Play.press(codes[i]);
            assertTrue(Fonts.isKey(masks[i]));
            assertTrue(Fonts.hasPendingKey());
            // Releasing clears every mask, and clearKeys drops a held key as well.
            Play.release();
            assertEquals(0, GameScreen.pressedKeys);
        }
        Play.press('5');
        Fonts.clearKeys();
        assertEquals(0, GameScreen.pressedKeys);
    }

    @Test
    public void theStatusLineAndFloatingTextAreDrawn() throws Exception
    {
        Image image = Image.createImage(CMIDlet.screen.getWidth(), CMIDlet.screen.getHeight());
        synchronized (GameScreen.class)
        {
            Hero hero = Play.hero(100, 100);
            Play.steps(1);
            hero.showText(0, "升至2级");
            CMIDlet.screen.paint(image.getGraphics());
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // White is counted only in the top rows, up to fontHeight + 3, and yellow 0xFFFF40 only
        // between rows 40 and 100 around a hero at y 100; more than 20 and 5 show both the status
        // line and the text were drawn.
        int white = 0;
        int yellow = 0;
        for (int i = 0; i < pixels.length; i++)
        {
            int y = i / image.getWidth();
            if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF && y <= Fonts.fontHeight + 3)
            {
                white++;
            }
            if ((pixels[i] & 0xFFFFFF) == 0xFFFF40 && y > 40 && y < 100)
            {
                yellow++;
            }
        }
        assertTrue(white > 20);
        assertTrue(yellow > 5);
    }
}
