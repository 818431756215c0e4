/**
 * A unit that fills no params, sets no frame and returns null sprite data.
 */
public final class PassiveFighter extends GameUnit
{

    public final void initStats()
    {
    }

    public final void updateFrame()
    {
    }

    public final byte[][] getSpriteData()
    {
        return null;
    }
}
