import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite stepping through a byte frame sequence; frameIndex at or past frames.length
 * means finished.
 */
public class SpriteUnit {

    protected byte[] frames;
    public byte[] frameXs;
    public byte[] frameYs;
    public boolean restartOnLoop;
    public boolean looping;
    public int frameIndex;
    public int posX;
    public int posY;
    public int anchor;
    public GlyphSet sprite;
    public int transform;


    private SpriteUnit(BattleScene scene) throws Exception {
        anchor = Graphics.LEFT | Graphics.TOP;


    }


    SpriteUnit(BattleScene scene, Token marker) throws Exception {
        this(scene);
    }


    /**
     * Sets the frame sequence and looping flags, restarting at the first frame.
     */
    public final void setFrames(byte[] moveSequence, boolean loop, boolean reset) {


        // The array is stored by reference, so the caller and this unit share it.
        frames = moveSequence;
        looping = loop;


        restartOnLoop = reset;


        frameIndex = 0;
    }


    /**
     * Checks whether the move animation has reached its final frame.
     */
    public final boolean isFinished() {


        if (frameIndex >= frames.length) return true;
        return false;
    }


    /**
     * Advances the animation by one frame, wrapping around when restarting is enabled.
     */
    protected void advanceFrame() {


        // Non-looping sequences never advance. Without restartOnLoop, the index keeps rising past
        // frames.length.
        if (looping) {
            frameIndex++;
            if (isFinished() && restartOnLoop)
                frameIndex = 0;
        }
    }


    /**
     * Draws the current animation frame.
     */
    protected void drawFrame(Graphics g) {

        // Frame code c draws glyph |c + 1|, so -3 draws 2 and 2 draws 3.
        sprite.drawFrame(g, Math.abs(frames[frameIndex] + 1), posX, posY, anchor, transform);

    }
}
