/**
 * Models a stationary unit that the player activates. In mode 0, pursue waits until the player is
 * within one tile on each axis, is facing this unit and has pressed the key tested by
 * Fonts.isKey(16384). It then enters action 8 with a 50-tick cooldown, and spawnEffect may place
 * an effect before returning to action 2. In mode 1 a hit activates it instead, through tryHit,
 * which refuses repeat hits while in action 8. updateFrame picks frames by mode from two maps
 * indexed by action and facing.
 */
public final class Trigger extends GameUnit
{

    /**
     * Rows are action codes and columns are facings. Only actions 0, 2, 3 and 8 have entries here;
     * activeFrameMap has only 0 and 8.
     */
    public static final short[][] idleFrameMap =
    {
        {0, 0, 0, 0},
        {},
        {1, 1, 1, 1},
        {1, 1, 1, 1},
        {},
        {},
        {},
        {},
        {1,1, 1, 1},
    };

    public static final short[][] activeFrameMap =
    {
        {0, 0, 0, 0},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {1,1, 1, 1},
    };
    private int mode;

    public Trigger(int mode)
    {
        this.mode = mode;
    }

    public final void initStats()
    {
        params = new short[21];
    }

    public final void updateFrame()
    {
        switch (mode)
        {
            case 0:
                setFrame(idleFrameMap[stats[3]][stats[14]]);
                break;
            case 1:
                setFrame(activeFrameMap[stats[3]][stats[14]]);
                break;
        }
    }

    public final void pursue()
    {
        if (mode == 0)
        {
            short targetDirection = directionTo(getTarget());
            short targetFacing = getTarget().stats[14];

            // the target has to face this unit
            if (!(targetDirection == 2 && targetFacing == 3
                    || targetDirection == 3 && targetFacing == 2
                    || targetDirection == 1 && targetFacing == 0
                    || targetDirection == 0 && targetFacing == 1))
            {
                return;
            }

            // The bound is inclusive, so a distance of exactly one tile still counts.
            int dx = Math.abs(stats[8] - getTarget().stats[8]);
            int dy = Math.abs(stats[9] - getTarget().stats[9]);
            if (dx > TileMap.tileWidth() || dy > TileMap.tileHeight())
            {
                return;
            }

            if (Fonts.isKey(16384))
            {
                // Clearing the keys stops the same press from triggering again on the next tick.
                Fonts.clearKeys();
                setAction((short) 8);
                startCooldown((short) 50);
            }
        }
    }

    public final void spawnEffect()
    {

        age++;

        if (isAnimDone())
        {
            int col = stats[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            int row = stats[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;


            //effect
            if (MathUtil.chance(stats[15]))
            {
                if (!(stats[16] < 0))
                {
                    Effect cb = Effect.create(stats[16], stats[17]);

                    cb.moveTo(
                            (short) col,
                            (short) row);
                }
            }

        }
        // Mode 0 switches to action 2 on every call, even before the animation ends, and skips the
        // base class.
        if (mode == 0)
        {
            setAction((short) 2);
            return;
        }
        super.spawnEffect();
    }

    public final boolean tryHit(GameUnit other)
    {
        if (mode == 0)
        {
            return false;
        }
        if (stats[3] == 8)
        {
            return false;
        }
        setAction((short) 8);
        return true;
    }

    public final byte[][] getSpriteData()
    {
        byte[][] data =
        {
            GameUnit.sheetData,
            new byte[0],
        };
        return data;
    }

    public final GameUnit getTarget()
    {
        return GameScreen.player;
    }
}
