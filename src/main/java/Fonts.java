/*
 * Keeps three shared bold fonts and text metrics taken from the small one, maps key codes to
 * single-bit masks, and tests or clears the pressed-key mask held in GameScreen.pressedKeys.
 */
import javax.microedition.lcdui.Font;

public final class Fonts
{
	public final static Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
	public final static Font mediumFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	public final static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);
	public final static int fontHeight = smallFont.getHeight() - 1;
	private final static int baseline;
	public final static int textCenterY;

	static
	{
		smallFont.stringWidth("宽");
		baseline = smallFont.getBaselinePosition();
		// Distance from the top of a text line to its vertical middle, e.g. baseline 12 and
		// fontHeight 13 give 12 - (13 >> 1) = 6.
		textCenterY = baseline - (fontHeight >> 1);
	}
	
	public final static int toKeyMask(int keyCode)
	{
		// A small code and its digit-key twin share one bit, e.g. 1 and '2' both give 1. Codes not
		// listed give 0.
		switch(keyCode)
		{
			case -1:
				return 32768;
			case 1:
			case '2':
				return 1;
			case 2:
			case '8':
				return 2;
			case 3:
			case '4':
				return 4;
			case 4:
			case '6':
				return 8;
			case 5:
			case '5':
				return 16384;
			case 6:
				return 4096;
			case 7:
				return 8192;
			case '#':
				return 2048;
			case '*':
				return 1024;
			case '0':
				return 16;
			case '1':
				return 32;
			case '3':
				return 64;
			case '7':
				return 256;
			case '9':
				return 512;
		}
		return 0;
	}
	
    public final static boolean isKey(int keyMask)
	{
		// This is an exact match, not a bit test: it is true only when this mask is the whole
		// pressed state, so two keys held together match neither key's mask.
		if(keyMask == GameScreen.pressedKeys)
		{
			return true;
		}
		return false;
	}
	
	public final static boolean hasPendingKey()
	{
		if(GameScreen.pressedKeys != 0)
		{
			return true;
		}
		return false;
	}

    public final static void clearKeys()
	{
		GameScreen.pressedKeys = 0;
	}
}
