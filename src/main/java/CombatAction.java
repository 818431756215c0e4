/**
 * Drives a game unit whose behaviour is fixed by the mode given at construction. updateFrame picks
 * an animation frame from one of seven tables, one per mode 0 to 6, indexed first by the unit's
 * state attrs[3] and then by a variant block and the facing attrs[14]. pursue waits out cooldown
 * and starts action 1. act then moves the unit: it wanders, chases the player or climbs diagonally
 * until it leaves the map, and most branches set action 0 and a fresh cooldown when their
 * animation ends. Player proximity is tested against GameScreen.player's position by isInRange,
 * isAttackRangeOk and isPathClear.
 */
public final class CombatAction extends GameUnit {
    /**
     * The outer index is the state attrs[3] and the inner index is (block << 2) + facing; each
     * value goes to setFrame. A zero-length row holds no frames for that state, and damageTable
     * has one more state row than the others.
     */
    public static final short[][] damageTable;
    public static final short[][] stunTable;
    public static final short[][] slowTable;
    public static final short[][] poisonTable;
    public static final short[][] healTable;
    public static final short[][] buffTable;
    public static final short[][] splashTable;
    /**
     * The number of pursue calls still skipped before the next action starts; act sets it to 15 or
     * 10 when a wander ends.
     */
    private int cooldown;
    /**
     * Picks the frame table in updateFrame and the branch in pursue and act; a value outside 0 to
     * 6 makes all three do nothing.
     */
    private int mode;
    
    static {
        damageTable = new short[][] {
                {0, 0, 1, 2},
                {3, 3, 4, 5},
                {3, 3, 1, 2},
                {0, 0, 1, 2},
                {0, 0, 1, 2},
                new short[0],
                {6, 6, 6, 6},
                new short[0],
                new short[0]
            };
        stunTable = new short[][] {
                {0, 0, 0, 0},
                {0, 0, 0, 0},
                new short[0],
                {0, 0, 0, 0},
                new short[0],
                new short[0],
                new short[0],
                new short[0]
            };
        slowTable = new short[][] {
                {0, 0, 0, 0},
                {1, 1, 1, 1},
                new short[0],
                {0, 0, 0, 0},
                {1, 1, 1, 1},
                new short[0],
                new short[0],
                new short[0]
            };
        poisonTable = new short[][] {
                {0, 0, 0, 0},
                {0, 0, 0, 0},
                new short[0],
                {0, 0, 0, 0},
                {0, 0, 0, 0},
                new short[0],
                new short[0],
                new short[0]
            };
        healTable = new short[][] {
                {0, 0, 0, 0},
                {2, 2, 2, 2},
                {1, 1, 1, 1},
                {0, 0, 0, 0},
                {2, 2, 2, 2},
                {1, 1, 1, 1},
                new short[0],
                new short[0]
            };
        buffTable = new short[][] {
                {0, 0, 0, 0},
                {1, 1, 1, 1},
                {0, 0, 0, 0},
                {0, 0, 0, 0},
                {1, 1, 1, 1},
                new short[0],
                new short[0],
                new short[0]
            };
        splashTable = new short[][] {
                {0, 0, 1, 2},
                {0, 0, 1, 2},
                {0, 0, 1, 2},
                {0, 0, 1, 2},
                {0, 0, 1, 2},
                {0, 0, 1, 2},
                {0, 0, 1, 2},
                {3, 3, 3, 3}
            };
    }
    
    public CombatAction(final int mode) {
        this.mode = mode;
    }
    
    @Override
    public final void initStats() {
        // params[2] is the speed slot: mode 5 adds it to both coordinates each step, and mode 4
        // raises it around a single moveDirection call.
        super.params = new short[26];
    super.params[2] = super.attrs[15];
    // params[22] and params[23] give the 50 by 50 sight area for isInRange; params[24] and
    // params[25] give the 30 by 30 area for isAttackRangeOk.
    super.params[22] = 50;
    super.params[23] = 50;
    super.params[24] = 30;
    super.params[25] = 30;
    super.params[19] = super.attrs[22];
    super.params[20] = super.attrs[23];
  }
    
    /**
     * This class adds no states of its own, so the result is whatever the base dispatch returns.
     */
    @Override
    public final boolean dispatchState() {
        if (super.dispatchState()) {
            return true;
        }
        return false;
    }
    
    @Override
    public final void updateFrame() {
        // each table row holds four facings per variant
        byte row = 0;
        // Only state 5 uses the variant to choose a block of four entries; every other state reads
        // the first block.
        switch (super.attrs[3]) {
            case 5: {
                row = this.variant;
                break;
            }
            default: {
                break;
            }
        }
        // Example: mode 6 in state 7 with facing 1 reads splashTable[7][1], frame 3; mode 1 in
        // state 1 with facing 3 reads stunTable[1][3], frame 0.
        switch (this.mode) {
            case 0: {
                super.setFrame(CombatAction.damageTable[super.attrs[3]][(row << 2) + super.attrs[14]]);
                break;
            }
            case 1: {
                super.setFrame(CombatAction.stunTable[super.attrs[3]][(row << 2) + super.attrs[14]]);
                break;
            }
            case 2: {
                super.setFrame(CombatAction.slowTable[super.attrs[3]][(row << 2) + super.attrs[14]]);
                break;
            }
            case 3: {
                super.setFrame(CombatAction.poisonTable[super.attrs[3]][(row << 2) + super.attrs[14]]);
                break;
            }
            case 4: {
                super.setFrame(CombatAction.healTable[super.attrs[3]][(row << 2) + super.attrs[14]]);
                break;
            }
            case 5: {
                super.setFrame(CombatAction.buffTable[super.attrs[3]][(row << 2) + super.attrs[14]]);
                break;
            }
            case 6: {
                super.setFrame(CombatAction.splashTable[super.attrs[3]][(row << 2) + super.attrs[14]]);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    @Override
    public final void pursue() {
        // While cooldown is positive, each call only decrements it, so a cooldown of 15 delays the
        // next action by 15 calls.
        if (this.cooldown > 0) {
            --this.cooldown;
            return;
        }
        // Modes 0, 2 and 4 start action 1 at once; modes 1, 3 and 6 take no action here.
        switch (this.mode) {
            case 0: {
                this.setAction((short)1);
                break;
            }
            case 2: {
                this.setAction((short)1);
                break;
            }
            case 4: {
                this.setAction((short)1);
                break;
            }
            case 5: {
                // Mode 5 waits until the player's position is inside this unit's body box. It then
                // faces 0 when the player's attrs[8] is at least its own and 1 otherwise, and
                // starts action 1.
                if (this.isPathClear()) {
                    if (GameScreen.player.attrs[8] >= super.attrs[8]) {
                        this.setDirection((short)0);
                    }
                    else {
                        this.setDirection((short)1);
                    }
                    this.setAction((short)1);
                    break;
                }
                break;
            }
            default: {}
        }
    }
    
    @Override
    public final void act() {
        switch (this.mode) {
            case 0: {
                // Mode 0 walks along its facing every call. When the animation ends it takes a
                // facing from MathUtil.random(4), a cooldown of 15 and action 0.
                this.moveDirection(super.attrs[14]);
                if (this.isAnimDone()) {
                    this.setDirection((short) MathUtil.random(4));
                    this.cooldown = 15;
                    this.setAction((short)0);
                    break;
                }
                break;
            }
            case 1: {
                // Mode 1 only waits for its animation to end.
                if (this.isAnimDone()) {
                    this.setAction((short)0);
                    break;
                }
                break;
            }
            case 2: {
                // This works like mode 0, but the new facing comes from MathUtil.random(2) and the
                // cooldown is 10.
                this.moveDirection(super.attrs[14]);
                if (this.isAnimDone()) {
                    this.setDirection((short)MathUtil.random(2));
                    this.cooldown = 10;
                    this.setAction((short)0);
                    break;
                }
                break;
            }
            case 4: {
                // While the player is in the sight area, mode 4 re-aims only on age 1 or at the
                // end of an animation, so it does not turn on every call.
                if (this.isInRange()) {
                      if (this.age == 1 || this.isAnimDone()) {
                        this.setDirection(this.directionTo(GameScreen.player));
                      }
                    // move faster while chasing, then restore the normal speed
                    final short savedSpeed = super.params[2];
                    super.params[2] = (short)(savedSpeed + 5);
                    this.moveDirection(super.attrs[14]);
                    // Restoring the speed right after the move stops the +5 from building up. With
                    // speed 3 the chase step uses 8 and the stored value stays 3.
                    super.params[2] = savedSpeed;
                    // Inside the nearer 30 by 30 area, it switches to action 2 after that step.
                    if (this.isAttackRangeOk()) {
                        this.setAction((short)2);
                      }
                    break;
                }
                    // Out of sight, mode 4 wanders like mode 2, with a random(2) facing and a
                    // cooldown of 10.
                    this.moveDirection(super.attrs[14]);
                if (this.isAnimDone()) {
                    this.setDirection((short)MathUtil.random(2));
                    this.cooldown = 10;
                    this.setAction((short)0);
                }
                break;
            }
            case 5: {
                // Mode 5 moves diagonally toward lower y: facing 1 targets (x + speed, y - speed)
                // and facing 0 targets (x - speed, y - speed). Example: at (40, 60) with speed 4
                // and facing 0, the target is (36, 56).
                int nextX = 0;
                int nextY = 0;
                if (super.attrs[14] == 1) {
                    nextX = super.attrs[8] + super.params[2];
                    nextY = super.attrs[9] - super.params[2];
                }
                else if (super.attrs[14] == 0) {
                    nextX = super.attrs[8] - super.params[2];
                    nextY = super.attrs[9] - super.params[2];
                }
                // The bounds test uses the position before moving, so one step may cross the edge.
                // The next call catches it and sets flag 16 and action 2 instead of moving.
                if (super.attrs[8] < 0 || super.attrs[8] >= TileMap.mapWidth() || super.attrs[9] < 0 || super.attrs[9] >= TileMap.mapHeight()) {
                    this.setFlag(16);
                    this.setAction((short)2);
                    break;
                }
                this.moveTo((short)nextX, (short)nextY);
                break;
            }
            default: {}
        }
    }
    
    /**
     * Tests only GameScreen.player against the params[22] by params[23] area placed by the facing
     * offset; isAttackRangeOk does the same with params[24] and params[25].
     */
    public final boolean isInRange() {
        return MathUtil.inFacingArea(GameUnit.facingOffset(super.attrs[14]), super.attrs[8], super.attrs[9], super.params[22], super.params[23], GameScreen.player.attrs[8], GameScreen.player.attrs[9]);
    }
    
    /**
     * Checks only whether the player's position lies inside this unit's current body box, passing
     * the box's four values in the order inRect takes them.
     */
    public final boolean isPathClear() {
        final short[] hitBox = this.bodyBox();
        return MathUtil.inRect(GameScreen.player.attrs[8], GameScreen.player.attrs[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
    }
    
    /**
     * Builds a new pair on each call: the shared GameUnit.sheetData and an empty second entry.
     */
    @Override
    public final byte[][] getSpriteData() {
        return new byte[][] { GameUnit.sheetData, new byte[0] };
    }
    
    public final boolean isAttackRangeOk() {
        return MathUtil.inFacingArea(GameUnit.facingOffset(super.attrs[14]), super.attrs[8], super.attrs[9], super.params[24], super.params[25], GameScreen.player.attrs[8], GameScreen.player.attrs[9]);
    }
}
