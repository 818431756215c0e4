/** A dropped effect: plays its animation once and leaves the scene. */
public final class Effect extends GameUnit
{

    public static final Effect create(int set, int animation)
    {
        // Only slots 6 and 7 of the sixteen are filled, with the set and the animation; the rest
        // stay zero when the row goes to GameScreen.add.
        short[] row = new short[16];
        row[6] = (short) set;
        row[7] = (short) animation;
        Effect effect = new Effect();
        GameScreen.add(effect, row);
        return effect;
    }

    public final void initStats()
    {
        params = new short[11];
    }

    public final void updateFrame()
    {
    }

    public final void pursue()
    {
        // Flag 16 is set only once the animation reports done.
        if (isAnimDone())
        {
            setFlag(16);
        }
    }

    public final byte[][] getSpriteData()
    {
        return null;
    }
}
