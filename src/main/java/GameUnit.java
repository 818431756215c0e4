/*
 * Base of every scene unit. It keeps the level row (stats: [2] flag bits, [3] state, [6] animation
 * set, [7] animation, [8]/[9] feet x/y, [14] direction 0 left, 1 right, 2 up, 3 down), the engine
 * numbers and a shared frame clock. Each update counts down timers, runs the state handler that
 * stats[3] picks, lets the subclass set its frame and then advances the animation clock. A hit
 * goes through tryHit, calcDamage and applyHit into state 6, or into state 8 once HP is gone;
 * state 8 waits for its animation to end, hands experience to the Hero and sets flag 16 so tick
 * drops the unit.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameUnit
{

    /** animation sets by id */
    public static Animation[] sheets = new Animation[16];

    /** ids of the sets the units share */
    public static byte[] sheetData = new byte[0];

    /**
     * An angle per direction in 256ths of a turn, as inFacingArea takes it: left 128, right 0, up
     * 192 and down 64 (y grows downward).
     */
    private static final short[] facingOffsets = {128, 0, 192, 64};

    /** the unit's row from the level data; attrs and info are the same array */
    public short[] stats;
    public short[] attrs;
    public short[] info;

    /** the numbers the engine acts on, filled by initStats() */
    public short[] params;

    /** [0] frame index, [1] ticks on that frame; counters and motion are the same array */
    public short[] frame;
    public short[] counters;
    public short[] motion;

    public byte variant;
    /**
     * Set by applyHit to the kind of the last hit; tryHit reads an attacker's value as the kind it
     * deals.
     */
    public byte phase;
    public int age;
    public byte pending;
    public int blockTimer;
    /**
     * Direction of the last attacker; knockBack moves the unit that way.
     */
    public short facing;

    private int textValue;
    String text;
    /**
     * -1 hides the text; showText sets it to 0, and update hides it again after 20 ticks.
     */
    private int textAge = -1;

    public abstract void initStats();

    public abstract void updateFrame();

    public abstract byte[][] getSpriteData();

    /** one tick of the game loop */
    public final void update()
    {
        if (pending > 0)
        {
            pending--;
        }
        if (blockTimer > 0)
        {
            blockTimer--;
        }
        dispatchState();
        // Flag 16 set by the handler means the unit is about to be dropped, so its frame is not
        // advanced.
        if (hasFlag(16))
        {
            return;
        }
        updateFrame();
        Animation animation = sheets[stats[6]];
        // The cap keeps the short from wrapping negative while a last frame is held.
        if (frame[1] < Short.MAX_VALUE)
        {
            frame[1]++;
        }
        // The clock advances only before the last frame; on the last frame frame[1] keeps growing,
        // which isAnimDone relies on. With 4 ticks a frame, frame 0 moves to frame 1 on the fourth
        // tick.
        if (frame[1] >= animation.ticks(stats[7], frame[0]) && frame[0] + 1 < animation.frameCounts[stats[7]])
        {
            frame[0]++;
            frame[1] = 0;
        }
        if (textAge >= 0 && ++textAge > 20)
        {
            textAge = -1;
        }
    }

    public boolean dispatchState()
    {
        // Other states call nothing and return false, which leaves them to subclasses.
        switch (stats[3])
        {
            case 0:
                pursue();
                return true;
            case 1:
                act();
                return true;
            case 5:
                attack();
                return true;
            case 6:
                stagger();
                return true;
            case 7:
                block();
                return true;
            case 8:
                spawnEffect();
                return true;
        }
        return false;
    }

    public void pursue()
    {
    }

    public void act()
    {
    }

    public void attack()
    {
        finishFrame();
    }

    public void stagger()
    {
        finishFrame();
    }

    public void block()
    {
        finishFrame();
    }

    public void spawnEffect()
    {
        // add makes only a Hero the player, which is why the cast holds.
        if (isAnimDone() && this != GameScreen.player)
        {
            ((Hero) GameScreen.player).absorbExperience(this);
            setFlag(16);
        }
    }

    public void paint(Graphics g, int cameraX, int cameraY)
    {
        sheets[stats[6]].draw(g, stats[7], frame[0], stats[8] - cameraX, stats[9] - cameraY, stats[14] == 1);
        if (textAge >= 0)
        {
            g.setFont(Fonts.smallFont);
            g.setColor(0xFFFF40);
            // The number or text rises one pixel per tick above the top of the body box.
            g.drawString(text != null ? text : String.valueOf(textValue), stats[8] - cameraX, bodyBox()[1] - cameraY - textAge, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void setAction(short action)
    {
        // Returning to state 0 with flag 128 set clears the flag and refills HP to its maximum.
        if (action == 0 && hasFlag(128))
        {
            stats[2] &= ~128;
            params[4] = params[5];
        }
        stats[3] = action;
        age = 0;
        frame[0] = 0;
        frame[1] = 0;
    }

    public final boolean hasState(int state)
    {
        return stats[3] == state;
    }

    public final void setDirection(short direction)
    {
        stats[14] = direction;
    }

    public final void setFrame(short animation)
    {
        // Resets the clock only on a change, so calling it every tick keeps the animation playing.
        if (stats[7] != animation)
        {
            stats[7] = animation;
            frame[0] = 0;
            frame[1] = 0;
        }
    }

    public final boolean isAnimDone()
    {
        Animation animation = sheets[stats[6]];
        return frame[0] + 1 >= animation.frameCounts[stats[7]] && frame[1] >= animation.ticks(stats[7], frame[0]);
    }

    public final void moveDirection(short direction)
    {
        step(direction, params[2]);
    }

    /**
     * Only the destination feet point is tested; a blocked step is refused whole, and any
     * direction outside 0..3 leaves the position unchanged.
     */
    private void step(int direction, int pixels)
    {
        int x = stats[8];
        int y = stats[9];
        switch (direction)
        {
            case 0:
                x -= pixels;
                break;
            case 1:
                x += pixels;
                break;
            case 2:
                y -= pixels;
                break;
            case 3:
                y += pixels;
                break;
        }
        if (TileMap.getTile(x, y) == 0)
        {
            moveTo((short) x, (short) y);
        }
    }

    public final void moveTo(short x, short y)
    {
        stats[8] = x;
        stats[9] = y;
    }

    public final short directionTo(GameUnit unit)
    {
        int dx = unit.stats[8] - stats[8];
        int dy = unit.stats[9] - stats[9];
        // Ties go horizontal: dx -10 and dy 10 give 0.
        if (Math.abs(dx) >= Math.abs(dy))
        {
            return (short) (dx < 0 ? 0 : 1);
        }
        return (short) (dy < 0 ? 2 : 3);
    }

    public static final short facingOffset(int direction)
    {
        return facingOffsets[direction];
    }

    public final short[] bodyBox()
    {
        Animation animation = sheets[stats[6]];
        int box = animation.box(stats[7], frame[0]);
        int width = animation.sheet.getBoxWidth(box);
        int height = animation.sheet.getBoxHeight(box);
        // The box is {left, top, right, bottom}, as MathUtil.overlaps takes it, centered on x with
        // its bottom at the feet.
        return new short[] {(short) (stats[8] - width / 2), (short) (stats[9] - height), (short) (stats[8] + width / 2), stats[9]};
    }

    public final short[] attackBox()
    {
        short[] box = bodyBox();
        int width = box[2] - box[0];
        // Shifted one body width toward the facing side in either axis; a body spanning 90..110
        // and facing right strikes 110..130.
        int dx = stats[14] == 0 ? -width : stats[14] == 1 ? width : 0;
        int dy = stats[14] == 2 ? -width : stats[14] == 3 ? width : 0;
        box[0] += dx;
        box[2] += dx;
        box[1] += dy;
        box[3] += dy;
        return box;
    }

    public boolean tryHit(GameUnit attacker)
    {
        if (hasFlag(128) || hasFlag(0x400))
        {
            return false;
        }
        // A hit during stagger (state 6) counts as kind 2; otherwise it takes the attacker's
        // phase.
        int kind = stats[3] == 6 ? 2 : attacker.phase;
        showText(calcDamage(attacker.getAttackPower(), params[9]), null);
        // A unit whose HP has run out goes to state 8 with no knockback or phase change.
        if (hasFlag(128))
        {
            setAction((short) 8);
            return true;
        }
        facing = attacker.stats[14];
        applyHit(attacker, kind);
        setAction((short) 6);
        return true;
    }

    public final int calcDamage(int attack, int defence)
    {
        // At least 1 damage: attack 45 against defence 33 takes 12, and HP is held at 0 once it
        // runs out.
        int damage = Math.max(1, attack - defence);
        params[4] -= damage;
        if (params[4] <= 0)
        {
            params[4] = 0;
            setFlag(128);
        }
        return damage;
    }

    public final void applyHit(GameUnit attacker, int kind)
    {
        phase = (byte) kind;
        blockTimer = 4;
    }

    public int getAttackPower()
    {
        return params[8];
    }

    public final boolean isReady()
    {
        // During updateFrame this is true once per frame, on the tick after setAction, setFrame or
        // a frame change.
        return frame[1] == 0;
    }

    public final void moveStep()
    {
        step(stats[14], sheets[stats[6]].getFrameStep(stats[7], frame[0]));
    }

    public final boolean isHitFrame()
    {
        return sheets[stats[6]].getFrameType(stats[7], frame[0]) == 2;
    }

    public final int moveAmount()
    {
        return params[2];
    }

    public final void knockBack()
    {
        step(facing, sheets[stats[6]].getFrameStep(stats[7], frame[0]));
    }

    public final void knockBackFar()
    {
        step(facing, 2 * sheets[stats[6]].getFrameStep(stats[7], frame[0]));
    }

    public final short backDirection()
    {
        // XOR 1 swaps left with right and up with down.
        return (short) (stats[14] ^ 1);
    }

    public final boolean hasFlag(int flag)
    {
        return (stats[2] & flag) != 0;
    }

    public final void setFlag(int flag)
    {
        stats[2] |= flag;
    }

    public final void showText(int value, String text)
    {
        this.textValue = value;
        this.text = text;
        this.textAge = 0;
    }

    public final void recoverHp(int amount)
    {
        params[4] = (short) Math.min(params[4] + amount, params[5]);
    }

    public final void recoverMana(int amount)
    {
        params[6] = (short) Math.min(params[6] + amount, params[7]);
    }

    public final boolean isHovering()
    {
        short[] box = bodyBox();
        // The player's feet point counts as inside when it lies on the box edges too.
        return MathUtil.inRect(GameScreen.player.stats[8], GameScreen.player.stats[9], box[0], box[1], box[2], box[3]);
    }

    public final void finishFrame()
    {
        if (isAnimDone())
        {
            setAction((short) 0);
        }
    }

    public final void startCooldown(int ticks)
    {
        // Overwrites any running count rather than adding to it.
        blockTimer = ticks;
    }
}
