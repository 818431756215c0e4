/*
 * Drives one monster unit. initStats copies selected stats into an attribute array, and then each
 * tick dispatchState counts the cooldown down and sends the state in stats[3] to a handler. The
 * handlers move the unit and choose the next action through setAction, mostly by testing whether
 * the player stands inside facing areas sized from attribute pairs. tryHit can turn an incoming
 * hit into a counter, and updateFrame maps the state and direction onto frameTable.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends GameUnit
{

	// frame indices per state; each block of four holds one entry per direction
    public static final short[][] frameTable = {
		{0,0,1,2,},
		{3,3,4,5,},
		{0,0,1,2,},
		{0,0,1,2,},
		{3,3,4,5,},
		{6,6,7,8,},
		{12,12,13,14,15,15,16,17,18,18,19,20,},
		{9,9,10,11,},
		{21,21,22,23,},
		{3,3,4,5,},
		{27,27,28,29,},
		{24,24,25,26,},
		{33,33,34,35,},
		{30,30,31,32,},
		{30,30,31,32,},
		{3,3,4,5,},
	};

	/**
	 * Set from attributes[27] when an attack ends and lowered by one per dispatchState; charge
	 * only switches to action 5 once it reaches zero.
	 */
	private int cooldown;
	/**
	 * Number of ticks pursue waits; set to 10 before falling back to action 0.
	 */
	private int pauseTimer;
	/**
	 * Filled by initStats, which must run before any handler reads it; params refers to the same
	 * array.
	 */
	private short[] attributes;

	public final void initStats()
	{
		attributes = new short[38];
		params = attributes;
		attributes[2] = stats[16];
		attributes[5] = stats[15];
		attributes[4] = stats[15];
		attributes[8] = stats[24];

		attributes[27] = stats[39];

		// AI-related attrs
		attributes[24] = stats[23];
		attributes[25] = stats[22];
		attributes[22] = stats[19];
		attributes[23] = stats[18];
		attributes[28] = stats[40];
		attributes[9] = stats[25];
		attributes[29] = stats[28];
		attributes[21] = stats[33];
		attributes[26] = stats[26];
		attributes[36] = stats[21];
		attributes[35] = stats[20];

		attributes[37] = stats[41];

		attributes[11] = stats[31];
		attributes[10] = stats[32];

		attributes[19] = stats[42];
		attributes[20] = stats[43];
	}

	/**
	 * The cooldown ticks even when the superclass handles the state; states 9 and 15 count as
	 * handled without doing anything, and unknown states return false.
	 */
	public final boolean dispatchState()
	{
		if ( cooldown > 0 )
			--cooldown;

		if ( super.dispatchState() )
			return true;

		switch ( stats[3] )
		{
			case 9:
				return true;

			case 10:
				idle();
				return true;

			case 11:
				flee();
				return true;

			case 12:
				charge();
				return true;

			case 13:
				dash();
				return true;

			case 14:
				handleHit();
				return true;

			case 15:
				return true;

			default:
				return false;
		}
	}

	/**
	 * The frame index is row * 4 + direction, so state 6 in phase 2 facing direction 1 reads
	 * frameTable[6][9], which is 18.
	 */
	public final void updateFrame()
	{
		if ( stats[3] == 2 )
		{
			counters[1] = 0;
			counters[0] = 0;
			return;
		}

		// state 5 picks the frame block by variant, state 6 by phase
		byte row = 0;

		switch ( stats[3] )
		{
			case 5:
				row = variant;
				break;

			case 6:
				row = phase;
				break;

			default:
				break;
		}

		super.setFrame( frameTable[ stats[3] ][ (row << 2) + stats[14] ] );
	}

	/**
	 * Waits out pauseTimer, then picks action 15 when stats[17] is not -1, otherwise action 1.
	 */
	public final void pursue()
	{
		if (pauseTimer > 0 )
		{
			--pauseTimer;
			return;
		}

		if ( stats[17] != -1 )
		{
			setAction((short)15);
			return;
		}

		setAction((short)1);
	}

	/**
	 * Walks every tick; when the player is near, it switches to 12, otherwise at the end of the
	 * animation it turns one of 4 random ways and pauses 10 ticks.
	 */
	public final void act()
	{
        moveDirection(stats[14]);

		if ( this.isNearAttackZone() )
		{
			setAction((short)12);
			return;
		}

		if ( isAnimDone() )
		{
			setDirection((short)MathUtil.random(4));
			pauseTimer = 10;
			setAction((short)0);
		}
	}

	/**
	 * Ends once age is past 1 and the animation is done; in phase 2 a release roll can end it
	 * earlier. Phase 2 leads to action 11, other phases to action 0, and phase is reset.
	 */
	public final void stagger()
	{
		++age;

		boolean was_released = false;

		switch ( phase )
		{
			case 0:
				knockBack();
				break;

			case 1:
				knockBackFar();
				break;

			case 2:
				knockBackFar();

				// Release needs the last frame of the current animation, counters[1] above 20, and
				// a chanceOf(1, 100) roll.
				if ( counters[0] + 1 >= sheets[ stats[6] ].frameCounts[stats[7]] && counters[1] > 20 )
					if ( MathUtil.chanceOf(1, 100) )
						was_released = true;

				break;

			default:
				break;
		}

		if ( !was_released &&
				( age <= 1 ||  !isAnimDone() ) )
		{
			return;
		}

		if ( phase == 2 )
		{
			setAction((short)11);
		}
		else
		{
			pauseTimer = 10;
			setAction((short)0);
		}

		phase = 0;
	}

	public final void handleHit()
	{
		if ( isAnimDone() )
		{
			setAction((short)11);
		}
	}

	public final void attack()
	{
		if ( isReady() )
		{
			moveStep();

			// counters[1] only grows on a hit frame where no party member accepted the hit.
			if ( isHitFrame() && !strikesAny() )
				counters[1] += moveAmount();
		}

		if ( isAnimDone() )
		{
			cooldown = attributes[27];
			setAction((short)0);
		}
	}

	public final void block()
	{
		// Slot 2 is swapped for the sheet's step for the current frame and restored after the
		// move, so the change lasts only for this call.
		final short current_backup = attributes[2];

		// movement per frame comes from the sprite sheet while pushed back
		attributes[2] = (short) sheets[ stats[6] ].getFrameStep(stats[7], counters[0] );

		super.moveDirection( backDirection() );

		attributes[2] = current_backup;

		if ( isAnimDone() )
		{
			if ( MathUtil.chance(attributes[29]) )
				setAction((short)5);
			else
				setAction((short)0);
		}
	}

	public final void spawnEffect()
	{
		// Integer division snaps to the tile corner, e.g. x 37 with width 16 gives 32 + 1 = 33.
		if ( isAnimDone() && TileMap.getTile(stats[8], stats[9]) == 0 )
		{
			// snap to the tile's top-left corner
			final int tc_x = stats[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
			final int tc_y = stats[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;

			// An effect also needs a successful stats[29] roll and a non-negative type in
			// stats[30].
			if ( MathUtil.chance( stats[29] ) && stats[30] >= 0 )
			{
				final Effect fx = Effect.create( stats[30], stats[31] );

				fx.moveTo( (short) tc_x, (short) tc_y );
			}
		}

		super.spawnEffect();
	}

	public final void dash()
	{
		++age;

		// Re-aims at the player on the first tick or at the end of an animation, but only once
		// pending has reached zero, and then reloads pending from attributes[37].
		if (
			age == 1
			|| isAnimDone()
		)
		{
			if ( pending == 0 )
			{
				setDirection( directionTo( GameScreen.player ) );
				pending = (byte) attributes[37];
			}
		}

		final short current_backup = attributes[2];
		// Dash moves at half speed, e.g. 5 >> 1 = 2.
		attributes[2] = (short) ( current_backup >> 1);
		super.moveDirection( super.stats[14] );
		attributes[2] = current_backup;

		if ( !isInBackZone() )
			setAction((short)0);
		else if ( isInFrontZone() )
			setAction((short)5);
	}

	public final void charge()
	{
		++age;

		if (
			age == 1
			|| isAnimDone()
		)
		{
			if ( pending == 0 )
			{
				setDirection( directionTo( GameScreen.player ) );
				pending = (byte) attributes[37];
			}
		}

        final short current_backup = attributes[2];
        // Charge moves at one and a half times speed, e.g. 5 * 3 / 2 = 7.
        attributes[2] = (short) ( current_backup * 3 / 2 );
        super.moveDirection( super.stats[14] );
        attributes[2] = current_backup;

		// Checked in order: losing the player goes back to 1, the front zone with no cooldown
		// attacks, the back zone dashes.
		if ( !isNearAttackZone() )
			setAction((short)1);
		else if ( isInFrontZone() && cooldown == 0 )
			setAction((short)5);
		else if ( isInBackZone() )
			setAction((short)13);
	}

	public final void flee()
	{
		if ( isAnimDone() )
			setAction((short)10);
	}

	public final void idle()
	{
		if ( isAnimDone() )
			setAction((short)0);
	}

	// utilities

	public final boolean isNearAttackZone()
	{
		return MathUtil.inFacingArea(
				GameUnit.facingOffset( stats[14] ), stats[8], stats[9],
				attributes[22], attributes[23], GameScreen.player.stats[8], GameScreen.player.stats[9]
			);
	}

	public final boolean isInBackZone()
	{
		return MathUtil.inFacingArea(
				GameUnit.facingOffset( stats[14] ), stats[8], stats[9],
				attributes[36], attributes[35], GameScreen.player.stats[8], GameScreen.player.stats[9]
			);
	}

	public final boolean isInFrontZone()
	{
		return MathUtil.inFacingArea(
				GameUnit.facingOffset( stats[14] ), stats[8], stats[9],
				attributes[24], attributes[25], GameScreen.player.stats[8], GameScreen.player.stats[9]
			);
	}

	public final boolean strikesAny()
	{
		boolean result = false;

		for ( int i = 0; i < GameScreen.party.length; ++i )
		{
			// There is no early exit, so every overlapping party member gets its tryHit call.
			if ( MathUtil.overlaps( attackBox(),  GameScreen.party[i].bodyBox() ) && GameScreen.party[i].tryHit( this ) )
			{
				result = true;
			}
		}

		if ( result == true )
			return true;

		return false;
	}

	public final boolean tryHit( final GameUnit target )
	{
		// These states never counter and report no hit.
		if ( stats[3] == 7
				|| stats[3] == 2
				|| ( stats[3] == 6 && blockTimer > 0 )
				|| stats[3] == 11
		)
			return false;

		int a_chance;

		// Full chance when facing the player, a third when the player is behind, two thirds
		// otherwise; e.g. 10 gives 3 or 6.
		if ( directionTo( GameScreen.player ) == stats[14] )
		{
			a_chance = attributes[28];
		}
		else
		{
			if ( backDirection() == directionTo( GameScreen.player ) )
				a_chance = (attributes[28] / 3);
			else
				a_chance = (attributes[28] / 3) * 2;
		}

		if (
			MathUtil.chance(a_chance)
			&& stats[3] != 11
		)
		{
			// The counter faces the attacker and forces a variant-0 target into state 12, and
			// returns false so the hit is not taken.
			setDirection( directionTo( target ) );
			setAction((short)7);

			if ( target.variant == 0 && target.stats[3] != 12 )
				target.setAction((short)12);

			return false;
		}

		return super.tryHit( target );
	}

	public final byte[][] getSpriteData()
	{
		// Allocates a new pair on each call: the unit's sheet data and an empty array.
		return new byte[][] {sheetData, new byte[0] };
	}

	public final void paint( Graphics g, int cx, int cy )
	{
		super.paint( g, cx, cy );
	}
}
