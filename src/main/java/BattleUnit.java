import javax.microedition.lcdui.Graphics;

/**
 * View of one Genome unit. The table behind setFrameSet follows the sprite, and the offset tables
 * follow the side.
 */
public final class BattleUnit extends SpriteUnit {

    private final BattleScene owner;
    public boolean isSideA;
    public boolean facingRight;
    public int pieceId;


    /**
     * Creates a unit view for the given piece, starting on its idle animation.
     */
    public BattleUnit(BattleScene scene, int pieceIndex) throws Exception {

        super(scene, null);
        this.owner = scene;
        facingRight = true;

        try {


            pieceId = pieceIndex;


            // tileCodesA must be loaded before any view is built.
            setFrames(BattleScene.tileCodesA[0], true, true);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sets the movement frame animation based on the display position index.
     */
    public final void setFrameSet(int moveIndex, boolean loop, boolean reset) {

        frameIndex = 0;
        // Chooses by sprite identity: the attack sprite uses tileCodesA and the defense sprite
        // tileCodesB. Any other sprite plays defaultSequence and ignores moveIndex.
        if (sprite == BattleScene.getAttackSprite(owner))
            setFrames(BattleScene.tileCodesA[moveIndex], loop, reset);
        else if (sprite == BattleScene.getDefenseSprite(owner))
            setFrames(BattleScene.tileCodesB[moveIndex], loop, reset);
        else

            setFrames(BattleScene.defaultSequence, loop, reset);


    }


    /**
     * Sets raw animation byte codes directly for the current phase.
     */
    public final void setFrameBytes(byte[] sequence, boolean loop, boolean reset) {

        frameIndex = 0;
        setFrames(sequence, loop, reset);
    }


    /**
     * Sets the unit's side and the matching frame offset tables.
     */
    public final void setSide(boolean side) {

        isSideA = side;
        if (isSideA) {
            frameXs = BattleScene.sideAXs;
            frameYs = BattleScene.sideAYs;
        } else {

            frameXs = BattleScene.sideBXs;
            frameYs = BattleScene.sideBYs;
        }
    }


    /**
     * Switches to the rotation offsets and sequence, reversed for side B.
     */
    public final void resetFrames() {

        frameXs = BattleScene.rotationXs;
        frameYs = BattleScene.rotationYs;
        if (isSideA)


            setFrames(BattleScene.defaultSequence, true, false);


        else {


            // A reversed copy, so the shared defaultSequence is left unchanged.
            byte[] reversed = new byte[BattleScene.defaultSequence.length];


            for (int i = 0; i < BattleScene.defaultSequence.length; i++)


                reversed[i] = BattleScene.defaultSequence[BattleScene.defaultSequence.length - 1 - i];


            setFrames(reversed, true, false);


        }
    }


    /**
     * Advances the display animation by one frame.
     */
    public final void advanceFrame() {

        super.advanceFrame();
    }


    /**
     * Toggles the unit's facing direction.
     */
    public final void toggleFacing() {

        // transform alternates between 0 and 2, and facingRight is true exactly for 0.
        transform = (transform == 2) ? 0 : 2;
        facingRight = transform == 0;
    }


    /**
     * Positions the unit for its facing and draws the current frame.
     */
    public final void drawFrame(Graphics g) {


        if (facingRight) {
            // Offset tables are indexed by |code|, while the glyph uses |code + 1|. Facing left, x
            // is measured from the stage's right edge with anchor RIGHT | TOP instead of
            // LEFT | TOP.
            posX = BattleScene.offsetX + frameXs[Math.abs(frames[frameIndex])];


            posY = BattleScene.offsetY + frameYs[Math.abs(frames[frameIndex])];


            anchor = Graphics.LEFT | Graphics.TOP;


        } else {

            posX = BattleScene.offsetX + BattleScene.stageWidth -


                    frameXs[Math.abs(frames[frameIndex])];


            posY = BattleScene.offsetY + frameYs[Math.abs(frames[frameIndex])];


            anchor = Graphics.RIGHT | Graphics.TOP;


        }
        super.drawFrame(g);
    }


}
