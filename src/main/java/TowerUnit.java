/*
 * Runs an enemy unit that wanders, spots the player and attacks party members. dispatchState ticks
 * the recoil and burn timers on every call, lets the base class handle states first, then sends
 * state 9 to chase and state 10 to idle. pursue and act wander until isTargetInRange sees the
 * player, then switch to action 9. chase steers toward the player and starts action 5 when a party
 * member is inside its reach box and recoilTimer is zero. tryHit can turn an incoming hit into a
 * block (action 7), and block and stagger choose the next action when their animation ends.
 */
import javax.microedition.lcdui.Graphics;

public final class TowerUnit extends GameUnit {
    /**
     * The outer index is the state attrs[3] and the inner index is (row << 2) + facing. States 5
     * and 6 hold eight entries, that is, two blocks of four.
     */
    public static final short[][] rangeTable;
    /**
     * The number of calls before chase may start another attack; it is set from params[27] when an
     * attack animation ends.
     */
    private int recoilTimer;
    /**
     * The number of calls pursue skips; it is set to 15 after a wander or a lost target and to 10
     * after a stagger.
     */
    private int reloadTimer;
    /**
     * Counts down once per dispatchState. The halving uses integer division, so an odd value such
     * as 15 becomes 7.
     */
    private short burnTimer;
    
    static {
        rangeTable = new short[][] {
                {0, 0, 1, 2},
                {3, 3, 4, 5},
                {0, 0, 1, 2},
                {0, 0, 1, 2},
                {3, 3, 4, 5},
                {6, 6, 7, 8, 21, 21, 21, 21},
                {9, 9, 10, 11, 12, 12, 13, 14},
                {15, 15, 16, 17},
                {18, 18, 19, 20},
                {3, 3, 4, 5},
                {24, 24, 24, 24}
            };
    }
    
    @Override
    public void initStats() {
        // The params used here are: 22 and 23 for the sight area, 24 and 25 for the width and
        // depth of the reach box, 26 for the chance of variant 1, 27 for recoil, 28 for block
        // chance, 29 for counterattack chance, and 35 for the value written to pending.
        super.params = new short[36];
    super.params[2] = super.attrs[16];
    super.params[5] = super.attrs[15];
    super.params[4] = super.attrs[15];
    super.params[8] = super.attrs[24];
    super.params[27] = super.attrs[39];
    super.params[24] = super.attrs[23];
    super.params[25] = super.attrs[22];
    super.params[22] = super.attrs[19];
    super.params[23] = super.attrs[18];
    super.params[28] = super.attrs[40];
    super.params[9] = super.attrs[25];
    super.params[29] = super.attrs[28];
    super.params[26] = super.attrs[26];
    super.params[21] = super.attrs[33];
    super.params[35] = super.attrs[41];
    super.params[19] = super.attrs[42];
    super.params[11] = super.attrs[31];
    super.params[10] = super.attrs[32];
    super.params[20] = super.attrs[43];
  }
    
    @Override
    public final boolean dispatchState() {
        // The timers tick before the base dispatch, so they keep running even on calls where the
        // base class handles the state.
        if (this.recoilTimer > 0) {
            --this.recoilTimer;
        }
        if (this.burnTimer > 0) {
            --this.burnTimer;
            // the boost has run out: halve the boosted stats again
            if (this.burnTimer == 0) {
                this.params[8] /= 2;
                this.params[9] /= 2;
                this.params[2] /= 2;
            }
        }
           if (super.dispatchState()) {
               return true;
           }
        switch (super.attrs[3]) {
            case 9: {
                this.chase();
                return true;
            }
            case 10: {
                this.idle();
                return true;
            }
            default: {
                return false;
            }
        }
    }
    
    @Override
    public final void updateFrame() {
        // State 2 holds both animation counters at zero and sets no frame.
        if (super.attrs[3] == 2) {
            super.counters[1] = 0;
            super.counters[0] = 0;
            return;
        }
        byte row = 0;
        switch (super.attrs[3]) {
            case 5: {
                // Example: state 5 with variant 1 and facing 0 reads index 4, frame 21.
                row = this.variant;
                break;
            }
            case 6: {
                // rangeTable[6] has only two blocks, so phase 2 is lowered to 1. The change is
                // stored, so later reads of phase also see 1. Example: phase 1 with facing 2 reads
                // index 6, frame 13.
                if (this.phase == 2) {
                    this.phase = 1;
                }
                row = this.phase;
                break;
            }
            default: {}
        }
        super.setFrame(TowerUnit.rangeTable[super.attrs[3]][(row << 2) + super.attrs[14]]);
    }
    
    @Override
    public final void pursue() {
        // While the reload is positive, the player is not checked here at all.
        if (this.reloadTimer > 0) {
            --this.reloadTimer;
            return;
        }
        if (this.isTargetInRange()) {
            this.setAction((short)9);
            return;
        }
        this.setAction((short)1);
    }
    
    @Override
    public final void act() {
        // Walks along its facing on every call and breaks into action 9 as soon as the player is
        // in sight. Otherwise, at the end of the animation, it takes a facing from random(4) and a
        // reload of 15.
        this.moveDirection(super.attrs[14]);
        if (this.isTargetInRange()) {
            this.setAction((short)9);
            return;
        }
        if (this.isAnimDone()) {
            this.setDirection((short)MathUtil.random(4));
            this.reloadTimer = 15;
            this.setAction((short)0);
        }
    }
    
    public final void chase() {
        ++this.age;
        // Re-aiming happens on the first call or at the end of an animation, and only while
        // pending is zero.
        if ((this.age == 1 || this.isAnimDone()) && this.pending == 0) {
            this.setDirection(this.directionTo(GameScreen.player));
            this.pending = (byte)super.params[35];
        }
        this.moveDirection(super.attrs[14]);
        // Losing sight ends the chase with a reload of 15, even if a party member is still within
        // reach.
        if (!this.isTargetInRange()) {
            this.reloadTimer = 15;
            this.setAction((short)0);
            return;
        }
        // chance(params[26]) selects variant 1, otherwise variant 0; both start action 5.
        if (this.hasEnemyInReach() && this.recoilTimer == 0) {
            if (MathUtil.chance(super.params[26])) {
                this.variant = 1;
                this.setAction((short)5);
                return;
            }
            this.variant = 0;
            this.setAction((short)5);
        }
    }
    
    public final void attack() {
        if (this.isReady()) {
            this.moveStep();
            if (this.isHitFrame()) {
                // On a hit frame where no party member accepted the hit, counters[1] grows by
                // moveAmount(). Variant 1 vibrates on every hit frame, whether or not it struck.
                if (!this.strikesAny()) {
                    this.counters[1] += this.moveAmount();
                }
                if (this.variant == 1) {
                    GameScreen.vibrate(10, 500);
                }
            }
        }
        if (this.isAnimDone()) {
            this.recoilTimer = super.params[27];
            this.setAction((short)0);
        }
    }
    
    public final boolean strikesAny() {
        int hit = 0;
        // There is no early exit: every overlapping party member gets tryHit, so one swing can hit
        // several, and the result is true if any accepted.
        for (int i = 0; i < GameScreen.party.length; ++i) {
            if (MathUtil.overlaps(this.attackBox(), GameScreen.party[i].bodyBox()) && GameScreen.party[i].tryHit(this)) {
                hit = 1;
            }
        }
        if (hit == 1) {
            return true;
        }
        return false;
    }
    
    @Override
    public final boolean tryHit(final GameUnit gameUnit) {
        // States 7, 2 and 5 refuse all hits, and state 6 refuses them while blockTimer is
        // positive.
        if (super.attrs[3] == 7 || super.attrs[3] == 2 || super.attrs[3] == 5) {
            return false;
        }
        if (super.attrs[3] == 6 && super.blockTimer > 0) {
            return false;
        }
        // block chance depends on where the player stands relative to this unit
        int blockChance = 0;
        // The side is judged from the player's position, not the attacker's. Example with
        // params[28] = 30: the front gives 30, behind gives 10 and the sides give 20; with 31 the
        // sides give 31 / 3 * 2 = 20.
        if (this.directionTo(GameScreen.player) == super.attrs[14]) {
            blockChance = super.params[28];
        }
        else if (this.backDirection() == this.directionTo(GameScreen.player)) {
            blockChance = super.params[28] / 3;
        }
        else {
            blockChance = super.params[28] / 3 * 2;
        }
        // State 10 never blocks. A block faces the attacker and pushes a variant 0 attacker into
        // action 12 unless it is already in state 12. Returning false means strikesAny counts no
        // hit from this unit.
        if (MathUtil.chance(blockChance) && super.attrs[3] != 10) {
            this.setDirection(this.directionTo(gameUnit));
            this.setAction((short)7);
            if (gameUnit.variant == 0 && gameUnit.attrs[3] != 12) {
                gameUnit.setAction((short)12);
            }
            return false;
        }
        return super.tryHit(gameUnit);
    }
    
    public final void block() {
        final short savedSpeed = super.params[2];
        // The speed is swapped for the sheet's step at the current animation frame, so the
        // backward slide follows the animation; the real speed is then restored.
        super.params[2] = (short)GameUnit.sheets[super.attrs[6]].getFrameStep(super.attrs[7], super.counters[0]);
        this.moveDirection(this.backDirection());
        super.params[2] = savedSpeed;
        if (this.isAnimDone()) {
            // After the block animation ends, chance(params[29]) counterattacks with variant 0.
            if (MathUtil.chance(super.params[29])) {
                this.variant = 0;
                this.setAction((short)5);
                return;
            }
            this.setAction((short)0);
        }
    }
    
    public final void stagger() {
    ++this.age;
    int finished = 0;
    // Phase 0 calls knockBack; phases 1 and 2 call knockBackFar.
    switch (this.phase) {
      case 0: {
        this.knockBack();
        break;
      }
      case 1: {
        this.knockBackFar();
        break;
      }
      case 2: {
        this.knockBackFar();
        // Phase 2 ends early only on the last animation frame, with counters[1] above 20 and a
        // passing chanceOf(1, 100) roll. Example: with 6 frames, counters[0] must be at least 5.
        if (1 + super.counters[0] >= GameUnit.sheets[super.attrs[6]].frameCounts[super.attrs[7]] && super.counters[1] > 20 && MathUtil.chanceOf(1, 100)) {
          finished = 1;
        }
        break;
      }
    }
    // The age > 1 test ignores isAnimDone on the first call. Phase 1 moves to action 10, which
    // dispatchState routes to idle; the other phases get a reload of 10.
    if (finished != 0 || (this.age > 1 && this.isAnimDone())) {
      if (this.phase == 1) {
        this.setAction((short)10);
      }
      else {
        this.reloadTimer = 10;
        this.setAction((short)0);
      }
    }
  }
    
    public final void idle() {
        if (this.isAnimDone()) {
            this.setAction((short)0);
        }
    }
    
    public final void spawnEffect() {
        if (this.isAnimDone()) {
            // Snaps to the tile's corner plus one: with tileWidth 16, x = 37 gives 37 / 16 * 16 +
            // 1 = 33.
            final int cellX = super.attrs[8] / TileMap.tileWidth() * TileMap.tileWidth() + 1;
            final int cellY = super.attrs[9] / TileMap.tileHeight() * TileMap.tileHeight() + 1;
            // A negative attrs[30] disables the effect. The super call below runs on every call
            // either way.
            if (MathUtil.chance(super.attrs[29]) && super.attrs[30] >= 0) {
                final Effect effect = Effect.create(super.attrs[30], super.attrs[31]);
                effect.moveTo((short)cellX, (short)cellY);
            }
        }
      super.spawnEffect();
    }
    
    public final boolean hasEnemyInReach() {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // The box is params[25] deep in front and params[24] wide, centred across the facing.
        // Facings 0 to 3 extend it toward lower x, higher x, lower y and higher y. Example: at
        // (100, 50) with depth 20, width 10 and facing 0, the box is left 80, top 45, right 100,
        // bottom 55.
        switch (super.attrs[14]) {
          case 0: {
            left = super.attrs[8] - super.params[25];
            top = super.attrs[9] - (super.params[24] >> 1);
            right = left + super.params[25];
            bottom = top + super.params[24];
            break;
          }
          case 1: {
            left = super.attrs[8];
            top = super.attrs[9] - (super.params[24] >> 1);
            right = left + super.params[25];
            bottom = top + super.params[24];
            break;
          }
          case 2: {
            left = super.attrs[8] - (super.params[24] >> 1);
            top = super.attrs[9] - super.params[25];
            right = left + super.params[24];
            bottom = top + super.params[25];
            break;
          }
          case 3: {
            left = super.attrs[8] - (super.params[24] >> 1);
            top = super.attrs[9];
            right = left + super.params[24];
            bottom = top + super.params[25];
            break;
          }
        }
        // Tests each party member's position point rather than its box, and returns true on the
        // first one inside.
        for (int i = 0; i < GameScreen.party.length; ++i) {
          if (MathUtil.inRect(GameScreen.party[i].attrs[8], GameScreen.party[i].attrs[9], left, top, right, bottom)) {
            return true;
          }
        }
        return false;
    }
    
    /**
     * This sight test checks the player only, using the params[22] by params[23] area placed by
     * the facing offset.
     */
    public final boolean isTargetInRange() {
        return MathUtil.inFacingArea(GameUnit.facingOffset(super.attrs[14]), super.attrs[8], super.attrs[9], super.params[22], super.params[23], GameScreen.player.attrs[8], GameScreen.player.attrs[9]);
    }
    
    public final byte[][] getSpriteData() {
        return new byte[][] { GameUnit.sheetData, new byte[0] };
    }
    
    public final void paint(final Graphics g, final int x, final int y) {
      super.paint(g, x, y);
    }
}
