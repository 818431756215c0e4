/**
 * Marks a spot the player can claim by standing inside its body box, or at once if selected is
 * set. A type 1 target that is not already active becomes GameScreen.activeTarget, loads its info
 * from attrs[1] and resets the target cursor. Any previously active target gets selectionState -1.
 */
public final class CursorTarget extends GameUnit {
    public int type;
    public boolean selected;
    public int selectionState;
    
    public CursorTarget(final int type) {
        this.selected = false;
        this.type = type;
    }
    
    @Override
    public final boolean dispatchState() {
        // The only path that returns false is a hovering type 0; every other path returns true.
        if (this.type == 0 && super.isHovering()) {
            return false;
        }
        if (this.type == 1 && GameScreen.activeTarget != this) {
            final GameUnit player = GameScreen.player;
            final short[] hitBox = this.bodyBox();
            if (this.selected || MathUtil.inRect(player.attrs[8], player.attrs[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                if (GameScreen.activeTarget != null && GameScreen.activeTarget != this) {
                    GameScreen.activeTarget.selectionState = -1;
                    // The flag goes on this unit, not on the target being replaced.
                    super.setFlag(256);
                }
                GameScreen.activeTargetInfo = GameScreen.targetInfo(super.attrs[1]);
                GameScreen.activeTarget = this;
                GameScreen.targetCursor = -1;
                // The loop covers only party[0]: if it is in state 8 it is put back to action 0,
                // and then Fonts.clearKeys runs.
                for (int i = 0; i < 1; i++) {
                    if (GameScreen.party[i].hasState(8)) {
                        GameScreen.party[i].setAction((short)0);
                    }
                }
                Fonts.clearKeys();
            }
        }
        return true;
    }
    
    @Override
    public final void initStats() {
    }
    
    @Override
    public final void updateFrame() {
    }
    
    @Override
    public final byte[][] getSpriteData() {
        if (this.type == 1) {
            return new byte[][] { GameUnit.sheetData, new byte[0] };
        }
        return null;
    }
}
