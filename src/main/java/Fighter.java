/*
 * Drives a hostile unit one tick at a time. dispatchState gives the base class the first chance,
 * then runs a handler chosen by the action code in stats[3]. Each handler moves the unit, tests
 * ranges against GameScreen.player or the party, and changes action through setAction. initStats
 * copies spawn values from stats into params, and the range, chance and cooldown checks read them
 * from there; params is allocated only in initStats in this class. updateFrame turns the action,
 * the facing (stats[14]) and a variant or phase into a sprite frame. The cooldown and moveDelay
 * counters carry over between handlers.
 */
import javax.microedition.lcdui.Graphics;

public final class Fighter extends GameUnit
{

    /**
     * Rows are indexed by action code and columns by (var << 2) + facing, so each group of four
     * entries covers the four facings of one variant. Row 5 holds two variants and row 6 holds
     * three. This map is used when team is 0.
     */
    public static final short[][] fullFrameMap =
    {
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {6, 6, 7, 8, 33, 33, 34, 35},
        {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20},
        {9, 9, 10, 11},
        {21, 21, 22, 23},
        {3, 3, 4, 5},
        {27, 27, 28, 29},
        {30, 30, 31, 32},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {24, 24, 25, 26},
        {0, 0, 1, 2},
    };

    /**
     * Same layout, used when team is 1, but every row holds a single group of four, so only var 0
     * is mapped.
     */
    public static final short[][] baseFrameMap =
    {
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {6, 6, 7, 8},
        {12, 12, 13, 14},
        {9, 9, 10, 11},
        {15, 15, 16, 17},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
    };

    /**
     * Chooses the frame map in updateFrame and the branches taken in block and chase.
     */
    private int team;

    public final void initStats()
    {
        // Copy the behaviour values from the spawn data into the parameter table.
        params = new short[39];
        // The table is sized to 39 so that index 38 fits; params[5] and params[4] both take
        // stats[15]. Other handlers read these slots: 27 as the post-attack cooldown, 22/23 and
        // 35/36 as the attack and guard areas, 24/25 as the width and depth of the contact box,
        // and 26, 28, 29 and 37 as chance rolls.
        params[2] = stats[16];
        params[5] = stats[15];
        params[4] = stats[15];
        params[8] = stats[24];
        params[27] = stats[39];
        params[24] = stats[23];
        params[25] = stats[22];
        params[22] = stats[19];
        params[23] = stats[18];
        params[28] = stats[40];
        params[9] = stats[25];
        params[29] = stats[28];
        params[26] = stats[26];
        params[35] = stats[21];
        params[36] = stats[20];
        params[37] = stats[41];
        params[21] = stats[33];
        params[38] = stats[42];
        params[19] = stats[43];
        params[11] = stats[31];
        params[10] = stats[32];
        params[20] = stats[44];
    }

    /**
     * Creates the unit with the given kind.
     *
     * @param team selects the frame map and the behaviour set
     */
    public Fighter(int team)
    {
        this.team = team;
    }

    /**
     * The cooldown drops on every tick, even when the base class handles the action. Codes 9 to 15
     * go to this class's handlers, and any other unhandled code returns false.
     */
    public final boolean dispatchState()
    {
        // Tick down the attack cooldown.
        if (cooldown > 0)
        {
             cooldown--;
        }
        if (super.dispatchState())
        {
            return true;
        }
        switch (stats[3])
        {
            case 9:
                chase();
                return true;
            case 10:
                stun();
                return true;
            case 11:
                guard();
                return true;
            case 12:
                reset();
                return true;
            case 13:
                finishJump();
                return true;
            case 14:
                resetIdle();
                return true;
            case 15:
                retreat();
                return true;
        }
        return false;
    }

    /**
     * Action 2 sets both frame slots to 0. Otherwise var is variant for action 5, phase for action
     * 6, and 0 for anything else. Example: team 0, action 6, phase 2, facing 1 gives column (2 <<
     * 2) + 1 = 9, which is frame 18.
     */
    public final void updateFrame()
    {
        if (stats[3] == 2)
        {
            frame[0] = 0;
            frame[1] = 0;
        }
        else
        {
            byte var = 0;
            switch (stats[3])
            {
                case 5:
                    var = variant;
                    break;
                case 6:
                    // Team 1's map has only var 0 columns, so phase is cleared before it is used.
                    if (team == 1)
                    {
                        phase = 0;
                    }
                    var = phase;
                    break;
            }
            switch (team)
            {
                case 0:
                    setFrame(fullFrameMap[stats[3]][(var << 2) + stats[14]]);
                    break;
                case 1:
                    setFrame(baseFrameMap[stats[3]][(var << 2) + stats[14]]);
                    break;
            }
        }
    }

    /**
     * Spends one call per unit of moveDelay. After that it picks action 9 (chase) when the player
     * is inside the attack area, and action 1 otherwise.
     */
    public final void pursue()
    {

        if (moveDelay > 0)
        {
            moveDelay--;
            return;
        }

        if (inAttackRange())
        {
            setAction((short) 9);
        }
        else
        {
            setAction((short) 1);
        }
    }

    /**
     * Steps in the facing direction on every call. If the player stays out of range until the
     * animation ends, the unit faces a direction from MathUtil.random(4) and returns to action 0
     * with a 10-tick moveDelay.
     */
    public final void act()
    {

        moveDirection(stats[14]);

        if (inAttackRange())
        {
            setAction((short) 9);
        }
        else
        {
            if (isAnimDone())
            {
                setDirection((short) MathUtil.random(4));
                moveDelay = 10;
                setAction((short) 0);
            }
        }
    }

    /**
     * While the game is paused nothing runs, so age does not advance either. Phase 0 calls
     * knockBack; phases 1 and 2 call knockBackFar.
     */
    public final void stagger()
    {
        
        if (GameScreen.isPaused())
        {
            return;
        }
        byte slot = 0;
        age++;
        switch (phase)
        {
            case 0:
                knockBack();
                break;
            case 1:
                knockBackFar();
                break;
            case 2:
                knockBackFar();
                // In phase 2, a chanceOf(1, 100) roll on each tick can end the stagger early, but
                // only once frame[0] is the sheet's last frame for animation stats[7] and frame[1]
                // is past 20.
                if (frame[0] + 1 >= sheets[stats[6]].frameCounts[stats[7]])
                {
                    if (frame[1] > 20)
                    {
                        // on the last frame of the animation
                        if (MathUtil.chanceOf(1, 100))
                        {
                            slot = 1;
                        }
                    }
                }
                break;
        }
        // && binds tighter than ||, so a set slot ends the stagger at once, while the normal end
        // also needs age past 1. Phase 2 leads to action 14 and the others lead to action 0; phase
        // is cleared in both cases.
        if (slot != 0 || age > 1 && isAnimDone())
        {
            if (phase == 2)
            {
                setAction((short) 14);
            }
            else
            {
                moveDelay = 10;
                setAction((short) 0);
            }
            phase = 0;
        }
    }

    /**
     * Action 13 leads to 14 when its animation ends; resetIdle takes 14 to 10, and stun takes 10
     * back to 0.
     */
    public final void finishJump()
    {
        if (isAnimDone())
        {
            setAction((short) 14);
        }
    }

    /**
     * When the animation ends, cooldown is reloaded from params[27] and the unit returns to action
     * 0. Chase will not start action 5 by contact until dispatchState has counted the cooldown
     * back to 0.
     */
    public final void attack()
    {
        if (isReady())
        {
            moveStep();
            // strikesAny runs only on hit frames, and it calls tryHit on party members as a side
            // effect. frame[1] is advanced by moveAmount() only when none accepted the hit.
            if (isHitFrame() && !strikesAny())
            {
                frame[1] += moveAmount();
            }
        }
        if (isAnimDone())
        {
            cooldown = params[27];
            setAction((short) 0);
        }
    }

    /**
     * Moves toward backDirection(). When the animation ends, team 0 may counter with action 5,
     * variant 0, on a params[29] roll; every other outcome returns to action 0.
     */
    public final void block()
    {
        // swap in the current frame's step as the speed while moving, then restore it
        short oldval = params[2];
        params[2] = (short) sheets[stats[6]].getFrameStep(stats[7], frame[0]);
        moveDirection(backDirection());

        // Restoring the value straight after the move keeps the spawn speed in params[2] for the
        // other handlers.
        params[2] = oldval;
        if (isAnimDone())
        {
            if (team == 0)
            {
                if (MathUtil.chance(params[29]))
                {
                    variant = 0;
                    setAction((short) 5);
                    return;
                }
            }
            setAction((short) 0);
        }
    }

    /**
     * Runs only when the animation is done and the tile under the unit is 0. A negative stats[30]
     * means no effect is created. The base class's spawnEffect is called on every call.
     */
    public final void spawnEffect()
    {
        if (isAnimDone())
        {
            if (TileMap.getTile(stats[8], stats[9]) == 0)
            {
                // Integer division snaps the position to the tile edge. With tile width 16 and x
                // 37: 37 / 16 = 2, 2 * 16 = 32, plus 1 gives 33.
                int col = stats[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
                int row = stats[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;

                //effect
                if (MathUtil.chance(stats[29]))
                {
                    if (!(stats[30] < 0))
                    {
                        Effect cb = Effect.create(stats[30], stats[31]);

                        cb.moveTo(
                                (short) col,
                                (short) row);
                    }
                }
            }
        }
        super.spawnEffect();
    }

    /**
     * On the first tick, or when the animation ends and pending is 0, the unit faces the player
     * and loads pending from params[38]. It then steps forward. Losing the player returns it to
     * action 0 with a 15-tick delay. Team 0 may switch to action 11 on a params[37] roll. Touching
     * a party member with no cooldown starts action 5, with variant 1 on a params[26] roll and
     * variant 0 otherwise. Teams 1 and 2 start action 5 without setting variant.
     */
    public final void chase()
    {
        age++;

        if (age == 1 || isAnimDone())
        {
            if (pending == 0)
            {
                setDirection(directionTo(GameScreen.player));
                pending = (byte) params[38];
            }
        }

        moveDirection(stats[14]);

        if (!inAttackRange())
        {
            moveDelay = 15;
            setAction((short) 0);
            return;
        }
        switch (team)
        {
            case 0:

                if (MathUtil.chance(params[37]))
                {
                    setAction((short) 11);
                    return;
                }
                if (collidesWithAny() && cooldown == 0)
                {
                    if (MathUtil.chance(params[26]))
                    {
                        variant = 1;
                        setAction((short) 5);
                        return;
                    }
                    else
                    {
                        variant = 0;
                        setAction((short) 5);
                    }
                }
                break;
            case 1:
            case 2:
                if (collidesWithAny() && cooldown == 0)
                {
                    setAction((short) 5);
                    return;
                }
                break;
        }
    }

    public final void stun()
    {
        if (isAnimDone())
        {
            setAction((short) 0);
        }
    }

    public final void resetIdle()
    {
        if (isAnimDone())
        {
            setAction((short) 10);
        }

    }

    /**
     * Action 15 holds until the player enters the guard area, then switches to action 12.
     */
    public final void retreat()
    {

        if (inGuardRange())
        {
            setAction((short) 12);
        }
    }

    /**
     * Action 12 is also forced onto an attacker by tryHit; it returns to action 0 when its
     * animation ends.
     */
    public final void reset()
    {
        if (isAnimDone())
        {
            setAction((short) 0);
        }
    }

    /**
     * Action 11 moves at the current frame's step while ready. A frame of type 2 may launch action
     * 5, variant 1, on a params[26] roll. When the animation ends the unit faces the player and
     * returns to action 0.
     */
    public final void guard()
    {
        short oldval1;
        if (isReady())
        {
            oldval1 = params[2];
            params[2] = (short) sheets[stats[6]].getFrameStep(stats[7], frame[0]);
            moveDirection(stats[14]);
            params[2] = oldval1;
            if (sheets[stats[6]].getFrameType(stats[7], frame[0]) == 2)
            {
                if (MathUtil.chance(params[26]))
                {
                    variant = 1;
                    setAction((short) 5);
                    return;
                }
            }

        }
        if (isAnimDone())
        {
            setDirection(directionTo(GameScreen.player));
            setAction((short) 0);
        }
    }

    /**
     * Builds a box in front of the unit, params[25] deep along the facing and params[24] wide
     * across it, centred on the unit. Facing 0 extends toward lower x, 1 toward higher x, 2 toward
     * lower y and 3 toward higher y. Example: at (100, 50), facing 1, depth 20, width 10 gives l
     * 100, t 45, r 120, b 55. Any other facing leaves the box at 0, 0, 0, 0.
     */
    public final boolean collidesWithAny()
    {
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;

        switch (stats[14])
        {
            case 0:
                l = stats[8] - params[25];
                t = stats[9] - (params[24] >> 1);
                r = l + params[25];
                b = t + params[24];
                break;
            case 1:
                l = stats[8];
                t = stats[9] - (params[24] >> 1);
                r = l + params[25];
                b = t + params[24];
                break;
            case 2:
                l = stats[8] - (params[24] >> 1);
                t = stats[9] - params[25];
                r = l + params[24];
                b = t + params[25];
                break;
            case 3:
                l = stats[8] - (params[24] >> 1);
                t = stats[9];
                r = l + params[24];
                b = t + params[25];
                break;
        }

        for (int i = 0; i < GameScreen.party.length; i++)
        {
            if (MathUtil.inRect(
                    GameScreen.party[i].stats[8], GameScreen.party[i].stats[9],
                    l, t, r, b))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests only the player's position, against a facing area sized by params[22] and params[23].
     */
    public final boolean inAttackRange()
    {
        return MathUtil.inFacingArea(
                GameUnit.facingOffset(stats[14]),
                stats[8],
                stats[9],
                params[22],
                params[23],
                GameScreen.player.stats[8],
                GameScreen.player.stats[9]);
    }

    /**
     * Same test as inAttackRange, with the guard area params[35] and params[36].
     */
    public final boolean inGuardRange()
    {
        return MathUtil.inFacingArea(
                GameUnit.facingOffset(stats[14]),
                stats[8],
                stats[9],
                params[35],
                params[36],
                GameScreen.player.stats[8],
                GameScreen.player.stats[9]);
    }

    /**
     * Does not stop at the first overlap. Every party member whose body box overlaps the attack
     * box gets tryHit, and the result is true if any of them accepted.
     */
    public final boolean strikesAny()
    {
        boolean result = false;
        for (int i = 0; i < GameScreen.party.length; i++)
        {
            if (MathUtil.overlaps(attackBox(), GameScreen.party[i].bodyBox()))
            {
                if (GameScreen.party[i].tryHit(this))
                {
                    result = true;
                }
            }
        }
        if (result == true)
        {
            return true;
        }
        return false;
    }

    /**
     * Hits are refused in actions 7, 2 and 14, and in action 6 while blockTimer is positive.
     * Otherwise a params[28] roll blocks the hit: the unit enters action 7. If the attacker's
     * variant is 0, the attacker is pushed into action 12 unless it is already there. A blocked
     * hit is refused; only a failed roll passes the hit on to the base class.
     */
    public final boolean tryHit(GameUnit other)
    {
        if (stats[3] == 7 || stats[3] == 2 || stats[3] == 14)
        {
            return false;
        }
        if (stats[3] == 6)
        {
            if (blockTimer > 0)
            {
                return false;
            }
        }

        // Chance to block the hit and turn towards the attacker instead.
        if (MathUtil.chance(params[28]) && stats[3] != 14)
        {
            setDirection(directionTo(other));
            setAction((short) 7);
            if (other.variant == 0)
            {
                if (other.stats[3] != 12)
                {
                    other.setAction((short) 12);
                }
            }
            return false;
        }

        return super.tryHit(other);
    }
    /**
     * Counted down in dispatchState; chase starts action 5 by contact only while it is 0.
     */
    private int cooldown;
    /**
     * Counted down by pursue before it picks an action; set to 10 or 15 by handlers that return to
     * action 0.
     */
    private int moveDelay;

    /**
     * Builds a new two-entry array on each call: sheetData, then an empty array.
     */
    public final byte[][] getSpriteData()
    {
        return new byte[][]
                {
                    sheetData, new byte[0],
                };
    }

    /**
     * Draws nothing while the game is paused.
     */
    public final void paint(Graphics graphics, int cx, int cy)
    {
        if (GameScreen.isPaused())
        {
            return;
        }
        super.paint(graphics, cx, cy);
    }
}
