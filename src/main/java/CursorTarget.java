public final class CursorTarget extends GameUnit {
    public int type;
    public boolean selected;
    
    public CursorTarget(final int type) {
        this.selected = false;
        this.type = type;
    }
    
    @Override
    public final boolean canAct() {
        if (this.type == 0 && super.isHovering()) {
            return false;
        }
        if (this.type == 1 && GameScreen.activeTarget != this) {
            final GameUnit player = GameScreen.player;
            final short[] hitBox = this.hitBox();
            if (this.selected || MathUtil.inRect(player.attrs[8], player.attrs[9], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                if (GameScreen.activeTarget != null && GameScreen.activeTarget != this) {
                    GameScreen.activeTarget.selectionState = -1;
                    super.setPriority(256);
                }
                GameScreen.activeTargetInfo = GameScreen.targetInfo(super.attrs[1]);
                GameScreen.activeTarget = this;
                GameScreen.targetCursor = -1;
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
    public final void applyEffect() {
    }
    
    @Override
    public final byte[][] getFrames() {
        if (this.type == 1) {
            return new byte[][] { GameUnit.spriteBytes, new byte[0] };
        }
        return null;
    }
}
