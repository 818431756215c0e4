import java.util.Random;

public final class MathUtil
{

    private static final Random random = new Random();

    /** a number from 0 to bound - 1 */
    public static final int random(int bound)
    {
        return random.nextInt(bound);
    }

    /** true with the given percent */
    public static final boolean chance(int percent)
    {
        return chanceOf(percent, 100);
    }

    /** true in count of total cases */
    public static final boolean chanceOf(int count, int total)
    {
        return random(total) < count;
    }

    /** boxes are {left, top, right, bottom} */
    public static final boolean overlaps(short[] a, short[] b)
    {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static final boolean inRect(int x, int y, int left, int top, int right, int bottom)
    {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Whether the point px, py lies in the area ahead of x, y: length long in the direction
     * of the angle (in 256ths of a turn), width wide across it.
     */
    public static final boolean inFacingArea(int angle, int x, int y, int width, int length, int px, int py)
    {
        double radians = angle * Math.PI / 128;
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double ahead = (px - x) * cos + (py - y) * sin;
        double side = (py - y) * cos - (px - x) * sin;
        return ahead >= 0 && ahead <= length && Math.abs(side) * 2 <= width;
    }
}
