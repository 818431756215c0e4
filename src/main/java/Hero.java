/*
 * Drives the player unit on top of GameUnit. Each dispatchState call counts down buff timers and,
 * unless flag 128 or 256 is set, regenerates on every 14th tick and turns the exact pressed-key
 * mask into a pending action and direction. GameUnit's dispatch runs next, and states 9, 10 and 12
 * fall through to this class's own handlers. The per-state methods read pendingAction to move
 * between states held in info[3]. The stats array doubles as params, and it holds the level,
 * experience and derived totals that setLevel keeps in step.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero
    extends GameUnit
{
    /**动作帧编号表 [动作][(子状态 << 2) + 方向]*/
    public final static short frameTable[][] =
	{
		{ 0 , 0 , 1 , 2 },
		{ 3 , 3 , 4 , 5 },
		{ 0 , 0 , 1 , 2 },
		{ 0 , 0 , 1 , 2 },
		{ 3 , 3 , 4 , 5 },
		{ 9 , 9 , 10, 11},
		{ 18, 18, 19, 20},
		{ 0 , 0 , 1 , 2 },
		{ 21, 21, 22, 23},
		{ 12, 12, 13, 14},
		{ 15, 15, 16, 17},
		{ 24, 24, 24, 24},
		{ 6 , 6 , 7 , 8 },
	};

    /**增益剩余帧数，归零时扣回对应加成*/
    public int[] cooldowns = new int[5];
    /**
     * Counts calls to cycleTick so regeneration fires only on multiples of 14.
     */
    public int tick;

    /**增益加成量，依次对应 stats[30]、stats[31]、stats[8]、stats[3]*/
    public int[] cooldownAmounts = new int[4];
    /**
     * Action requested by chooseAction for this tick. -1 means none.
     */
    private short pendingAction;
    /**
     * Facing requested by input. -1 leaves the current facing alone.
     */
    private short direction;
    /**
     * Set during state 5 when the combo input arrives. It is read when motion[0] reaches 4 and
     * cleared by every setAction.
     */
    public boolean pendingFinish = false;
    /**
     * Three after-image records of five shorts each: info[7], motion[0], x, y and the facing value
     * from info[14].
     */
    private short[] effectBuffer = new short[15];
    /**
     * Write offset into effectBuffer. It steps by 5 and wraps to 0 at 15, so the oldest record is
     * overwritten.
     */
    private byte effectIndex;
    private byte effectCount;
    private short[] stats;

    /**
     * With tick at 14, 28, 42 and so on, HP and mana recover by stats[30] and stats[31]. These
     * start at 3 and 1 and are raised by timed buffs.
     */
    public final void cycleTick()
    {
    	tick++;
        if(tick % 14 == 0)
        {
            recoverHp(this.stats[30]);
            recoverMana(this.stats[31]);
        }
    }

    public final void initStats()
    {
        stats = new short[33];
        // params and stats are the same array, so GameUnit code that reads params sees the hero's
        // stats.
        params = stats;
        stats[2] = info[15];
        stats[10] = 0;
        stats[11] = 200;
        stats[19] = info[17];
        stats[26] = -1;
        stats[27] = -1;
        stats[28] = -1;
        stats[29] = -1;
        stats[30] = 3;
        stats[31] = 1;
        stats[12] = -1;
        stats[14] = -1;
        stats[13] = -1;
        stats[15] = -1;
        stats[16] = -1;
        stats[17] = -1;
        // The initialisation flag skips subtracting old bonuses. At level 1, stats[5] and stats[7]
        // gain 90 and 22, stats[24] becomes 55, and stats[8] and stats[9] gain 44 and 33 from
        // stats[7] = 22.
        setLevel((short)1, true);
        // Fills every slot with -1, which paint treats as empty.
        this.clearEffects();
    }

    public final void paint(Graphics g, int cameraX, int cameraY)
    {
        super.paint(g, cameraX, cameraY);
        // After-images are recorded only in state 10, and setAction(10) empties the buffer when
        // that state begins.
        if(info[3] == 10)
        {
            //记录最近几帧的位置并绘制残影
            this.effectCount++;
            this.effectBuffer[this.effectIndex + 0] = info[7];
            this.effectBuffer[this.effectIndex + 1] = this.motion[0];
            this.effectBuffer[this.effectIndex + 2] = info[8];
            this.effectBuffer[this.effectIndex + 3] = info[9];
            this.effectBuffer[this.effectIndex + 4] = info[14];
            this.effectIndex += 5;
            if(this.effectIndex == this.effectBuffer.length)
            {
                this.effectIndex = 0;
            }
            for(int i = 0; i < this.effectBuffer.length; i += 5)
            {
                // Records still holding -1 since clearEffects are skipped, so fewer than three
                // images show at the start.
                if(this.effectBuffer[i] != -1)
                {
                    // Recorded positions are world coordinates, so the current GameScreen camera
                    // is subtracted at draw time.
                    GameUnit.sheets[info[6]].draw(g, this.effectBuffer[i + 0], this.effectBuffer[i + 1], this.effectBuffer[i + 2] - GameScreen.cameraX, this.effectBuffer[i + 3] - GameScreen.cameraY, this.effectBuffer[i + 4] == 1);
                }
            }
        }
    }

    /**
     * Called by another unit's strikesAny when its attack box overlaps this hero. It returns true
     * for states 0, 1, 3, 5 and 9, even when bit 0x400 blocks the damage, and false in every other
     * state.
     */
    public final boolean tryHit(GameUnit npc)
    {
        int atk_value = 0;
        switch(info[3])
        {
        default:
            return false;
        case 0:
        case 1:
        case 3:
        case 5:
        case 9:
            if((info[2] & 0x400) != 0x400)
            {
                // Damage comes from the attacker's params[8] set against this hero's stats[9].
                atk_value = calcDamage(npc.params[8], stats[9]);
                if(atk_value > 0)
                {
                    this.showText(atk_value, null);
                }
                // Under flag 128 the hero enters state 8 without turning. Otherwise it takes the
                // attacker's facing, has applyHit run against the attacker, and enters state 6.
                if(hasFlag(128))
                {
                    setAction((short)8);
                }
                else
                {
                    facing = npc.info[14];
                    applyHit(npc, 0);
                    setAction((short)6);
                }
            }
            return true;
        }
    }

    public final void setAction(short action)
    {
    	// Entering state 10 empties the after-image trail. Entering state 12 turns the hero around
    	// before the state begins.
    	switch(action)
	   	{
	    	case 10:
	    		this.clearEffects();
	    	break;
	    	case 12:
	    		this.setDirection(backDirection());
	    	break;
	    }
        super.setAction(action);
        this.pendingFinish = false;
    }

    public final void updateFrame()
    {
        // State 2 zeroes both motion values instead of choosing a frame.
        if(info[3] == 2)
        {
        	this.motion[1] = 0;
            this.motion[0] = 0;
        }
        else
        {
        	byte direction = 0;
        	switch(info[3])
			{
				case 6:
					direction = phase;
				break;
			}
            // Row is the state and column is (sub-state << 2) + facing. Only state 6 uses phase as
            // the sub-state. For example, state 1 facing 3 picks frameTable[1][3] = 5.
            super.setFrame(frameTable[info[3]][(direction << 2) + info[14]]);
        }
    }

    public final boolean dispatchState()
    {
        // Buff timers run down on every call, even while flags 128 or 256 suspend input and
        // regeneration.
        this.updateCooldowns();
        if(!hasFlag(128) && !hasFlag(256))
        {
            this.cycleTick();
            this.pendingAction = -1;
            // While bit 0x800 of info[2] is set, keys are ignored and pendingAction stays -1.
            if((info[2] & 0x800) != 0x800)
            {
                this.chooseAction();
            }
        }
        // GameUnit handles the state first. The hero's own states run only when it returns false.
        if(super.dispatchState())
		{
			return true;
		}
		// State 11 is claimed with no work, so the hero stays in it until something outside these
		// handlers changes the state.
		switch(info[3])
		{
			case 9:
				this.comboAttack();
			return true;
			case 10:
				this.skillAttack();
			return true;
			case 11:
				return true;
			case 12:
				this.stepBack();
			return true;
		}
    	return false;
    }

    private void updateCooldowns()
    {
        // Each buff counts down once per call. When a buff reaches 0 its bonus is taken back out
        // of the matching stat. Slot 4 has no amount, so it only counts down.
        for(int i = 0; i < this.cooldowns.length; i += 1)
        {
            if(this.cooldowns[i] > 0)
            {
                this.cooldowns[i] -= 1;
                if(this.cooldowns[i] == 0)
                {
                    switch(i)
                   	{
                    	case 0:
                        this.stats[30] -= this.cooldownAmounts[0];
                        break;
                        case 1:
                        this.stats[31] -= this.cooldownAmounts[1];
                        break;
                        case 2:
                        this.stats[8] -= this.cooldownAmounts[2];
                        break;
                        case 3:
                        this.stats[3] -= this.cooldownAmounts[3];
                        break;
                    }
                }
            }
        }
    }

    public final void pursue()
    {
        if(this.direction != -1)
        {
            if(info[14] != this.direction)
            {
                setDirection(this.direction);
            }
        }
        // Request 0 becomes state 1, 5 becomes 12, and requests 6 and 12 become states 5 and 10
        // only while flag 4096 is clear.
        switch(this.pendingAction)
        {
        case 0:
            setAction((short)1);
            return;
        case 5:
        	setAction((short)12);
        break;
        case 6:
            if(!hasFlag(4096))
            {
                setAction((short)5);
                return;
            }
        break;
        case 12:
            if(!hasFlag(4096))
            {
                setAction((short)10);
                return;
            }
        }
    }

    public final void act()
    {
        // With no request the hero returns to state 0. Movement below happens only while the state
        // is still 1 after this switch.
        switch(this.pendingAction)
        {
        case -1:
            setAction((short)0);
        break;
        case 6:
            if(!hasFlag(4096))
            {
                setAction((short)5);
            }
        break;
        }
        if(info[3] != 1)
        {
            return;
        }
        if(this.direction != -1)
        {
            if(info[14] != this.direction)
            {
                setDirection(this.direction);
            }
        }
        moveDirection(info[14]);
    }

    public final void block()
    {
        finishFrame();
    }

    public final void attack()
    {
        this.age += 1;
        this.phase = 0;
        // A combo request inside the state 5 window only arms pendingFinish. This tick then skips
        // the step, the hit check and the end-of-animation check.
        if(this.pendingAction == 7)
        {
            if(!hasFlag(4096))
            {
                this.pendingFinish = true;
            }
        }
        else
        {
            if(isReady())
            {
                moveStep();
                // The unit advances by moveAmount on the hit frame only when its attack connects
                // with nobody.
                if(this.isHitFrame() && !strikesAny())
                {
                    motion[1] += moveAmount();
                }
            }
            if(info[3] != 5)
            {
                return;
            }
            else if(this.pendingFinish && motion[0] == 4)
            {
                setAction((short)9);
                return;
            }
            if(this.isAnimDone())
            {
                // Dropping the stored key mask stops the held attack key from starting a new
                // attack on the next tick.
                Fonts.clearKeys();
                setAction((short)0);
            }
        }
        return;
    }

    public final void stagger()
    {
        knockBack();
        if(!this.isAnimDone())
        {
            return;
        }
        // Phase 1 at the end of the knock-back leads to state 11, and any other phase to state 0.
        // Phase is reset either way.
        if(this.phase == 1)
        {
            setAction((short)11);
        }
        else
        {
            setAction((short)0);
        }
        this.phase = 0;
    }

    public final void comboAttack()
    {
        // Phase 0 keeps getAttackPower at the plain stats[8] value for this combo hit.
        this.age += 1;
        this.phase = 0;
        if(isReady())
        {
            moveStep();
            if(this.isHitFrame() && !strikesAny())
            {
                motion[1] += moveAmount();
            }
        }
        if(info[3] != 9)
        {
            return;
        }
        else if(this.isAnimDone())
        {
            Fonts.clearKeys();
            setAction((short)0);
        }
    }

    public final void spawnEffect()
    {
        this.age += 1;
        // GameUnit's spawnEffect runs only once the animation has finished.
        if(this.isAnimDone())
        {
        	super.spawnEffect();
        }
    }

    public final void skillAttack()
    {
        this.age += 1;
        // Phase 1 makes getAttackPower return 1.5 times stats[8] during the skill.
        this.phase = 1;
        if(isReady())
        {
            moveStep();
            if(this.isHitFrame() && !strikesAny())
            {
                motion[1] += moveAmount();
            }
        }
        if(info[3] != 10)
        {
            return;
        }
        else if(this.isAnimDone())
        {
            Fonts.clearKeys();
            setAction((short)0);
        }
    }

    public final void stepBack()
    {
        int hold_action_frames = 0;
        // While paused the animation does not advance, so age and position stay still.
        if(GameScreen.isPaused())
        {
            return;
        }
        this.age += 1;
        hold_action_frames = stats[2];
        // stats[2] is swapped for the sheet's per-frame step so that moveDirection moves by the
        // animation's own distance. The original value is restored right after.
        stats[2] = (short)GameUnit.sheets[info[6]].getFrameStep(info[7], this.motion[0]);
        moveDirection(info[14]);
        stats[2] = (short)hold_action_frames;
        if(this.isAnimDone())
        {
            // Calls backDirection() again, as setAction(12) did when the step began, before
            // returning to state 0.
            setDirection(this.backDirection());
            setAction((short)0);
        }
    }

    /**升级*/
    public final int checkLevelUp()
    {
        // Stays -1 when no level is gained. Otherwise it holds the last level set.
        short level = -1;
        // One pass runs per threshold crossed. For example, level 1 with threshold 55 and 60
        // experience leaves 5 and reaches level 2, whose threshold is 2*2*5+50 = 70. A threshold
        // of 0 or less stops the loop.
        while(stats[10] >= stats[24] && stats[24] > 0)
        {
        	stats[10] -= stats[24];
            if((level = stats[0]) < 45)
            {
                level += 1;
                this.showText(0, "升至" + level + "级");
            }
            else
            {
                // At level 45 the surplus experience is still spent and setLevel reapplies level
                // 45.
                this.showText(0, "已升至最高45等级");
            }
        	setLevel(level, false);
        }
        return level;
    }

    /**设置等级*/
    public final void setLevel(short level, boolean is_initialize)
    {
    	if(is_initialize == false)
    	{
    		// removeReply reads stats[7] before removeLevelCost lowers it. This mirrors addReply,
    		// which runs after addLevelCost raises it, so each level's bonuses come off exactly as
    		// they went on.
    		this.removeReply(stats[7]);
            this.removeLevelCost(stats[0]);
    	}

    	stats[0] = level;
        this.addLevelCost(level);
    	// Refills stats[4] and stats[6] to the new totals. stats[6] is the pool that chooseAction
    	// charges 10 from for a skill.
    	stats[4] = stats[5];
    	stats[6] = stats[7];
        this.addReply(stats[7]);
        
        // Experience needed for the next level, e.g. level 3 needs 3*3*5+50 = 95.
        stats[24] = (short)(level * level * 5 + 50);
		// Counts every setLevel call, including the initial one.
		stats[25]++;
        stats[0] = level;
    }

    public final void removeLevelCost(short level)
    {
        // For level 5 this takes 250 from stats[5] and 30 from stats[7], the same amounts
        // addLevelCost adds.
        stats[5] -= (short)(level * 40 + 50);
        stats[7] -= (short)(level * 2 + 20);
    }

    public final void addLevelCost(short level)
    {
        stats[5] += (short)(level * 40 + 50);
        stats[7] += (short)(level * 2 + 20);
    }

    public final void removeReply(short level)
    {
        // Two times and one and a half times the argument, rounded down, e.g. 25 gives 50 and 37.
        stats[8] -= level * 2;
        stats[9] -= level * 3 / 2;
    }

    public final void addReply(short level)
    {
    	// While paused no bonus is added.
    	if(GameScreen.isPaused() == true)
    	{
    		return;
    	}
        stats[8] += (short)(level * 2);
        stats[9] += (short)(level * 3 / 2);
    }

    public final boolean strikesAny()
    {
        GameUnit npc = null;
        boolean out_of_range = false;
        short aabb[] = this.attackBox();
        // Units are visited in unitOrder. Only units with flag 8, whose type has bit 1 set and
        // which lack flags 128 and 256, are tested.
        for(int i = 0; i < GameScreen.unitCount; i += 1)
        {
            if((npc = GameScreen.units[GameScreen.unitOrder[i]]) == null)
            {
                continue;
            }
            if(!npc.hasFlag(8))
            {
                continue;
            }
            if((GameScreen.typeFlags[npc.info[0]] & 1) == 1)
            {
                if((npc.hasFlag(128) || npc.hasFlag(256)) == false)
                {
                    // tryHit runs only on overlap, and the loop goes on, so every overlapping unit
                    // is tried. The result is true if any of them accepts.
                    if(MathUtil.overlaps(aabb, npc.bodyBox()) && npc.tryHit(this))
                    {
                        out_of_range = true;
                    }
                }
            }
        }
        return out_of_range;
    }

    public final void chooseAction()
    {
        // Both requests restart at -1 each tick, so a tick without a matching key asks for
        // nothing.
        this.pendingAction = -1;
        this.direction = -1;
        short action = motion[0];
        switch(info[3])
        {
        case 0:
            // isKey needs the exact mask, so only one key held alone is recognised. Masks 1, 2, 4
            // and 8 map to directions 2, 3, 0 and 1.
            if(Fonts.isKey(16384))
            {
                this.pendingAction = 6;
                this.direction = info[14];
            }
            else if(Fonts.isKey(1))
            {
                this.pendingAction = 0;
                this.direction = 2;
            }
            else if(Fonts.isKey(2))
            {
                this.pendingAction = 0;
                this.direction = 3;
            }
            else if(Fonts.isKey(4))
            {
                this.pendingAction = 0;
                this.direction = 0;
            }
            else if(Fonts.isKey(8))
            {
                this.pendingAction = 0;
                this.direction = 1;
            }
            else if(Fonts.isKey(1))
            {
                this.direction = 2;
            }
            else if(Fonts.isKey(2))
            {
                this.direction = 3;
            }
            else if(Fonts.isKey(4))
            {
                this.direction = 0;
            }
            else if(Fonts.isKey(8))
            {
                this.direction = 1;
            }
            else if(Fonts.isKey(512))
            {
                // The skill is requested only with flag 4096 clear and at least 10 in stats[6],
                // and those 10 are spent at once, before the state changes.
                if(!hasFlag(4096) && stats[6] >= 10)
                {
                    this.pendingAction = 12;
                    this.direction = info[14];
                    stats[6] -= 10;
                }
            }
            else
            {
            }
        break;
        case 1:
            if(Fonts.isKey(128) || Fonts.isKey(16384))
            {
                this.pendingAction = 6;
                this.direction = info[14];
            }
            else if(Fonts.isKey(1))
            {
                this.pendingAction = 0;
                this.direction = 2;
            }
            else if(Fonts.isKey(2))
            {
                this.pendingAction = 0;
                this.direction = 3;
            }
            else if(Fonts.isKey(4))
            {
                this.pendingAction = 0;
                this.direction = 0;
            }
            else if(Fonts.isKey(8))
            {
                this.pendingAction = 0;
                this.direction = 1;
            }
            else
            {
            }
        break;
        case 5:
            // While in state 5 the combo key counts only on motion frames 3 and 4.
            if(Fonts.isKey(16384) && action >= 3 && action <= 4)
            {
                this.pendingAction = 7;
                this.direction = info[14];
            }
            else
            {
            }
        }
    }

    public final void absorbExperience(GameUnit npc)
    {
        // Adds the defeated unit's params[10] to experience. Several levels may follow in one
        // call.
        stats[10] += npc.params[10];
        checkLevelUp();
    }

	public final int getAttackPower()
	{
		// For example, stats[8] = 40 gives 40 in phase 0 and 60 otherwise.
		if(this.phase == 0)
		{
			return stats[8];
		}
		return stats[8] * 3 / 2;
	}

    public final byte[][] getSpriteData()
    {
        return null;
    }

    private void clearEffects()
    {
        for(int i = 0; i < this.effectBuffer.length; i += 1)
        {
            this.effectBuffer[i] = -1;
        }
    }
    
    public final boolean canMove()
    {
    	// States 0, 1, 3 and 4 allow movement.
    	switch(info[3])
    	{
    		case 0:
    		case 1:
    		case 3:
    		case 4:
    			return true;
    	}
    	return false;
    }
}
