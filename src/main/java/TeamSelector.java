/*
 * Modal picker that cycles through BattleScene's unit names plus one extra entry after the last
 * name. Each name is shown with an animated sprite from "attack.mbi", recoloured with that unit's
 * colour table. onRun blocks in a 60 ms loop that calls moveSelection, repaints and advances the
 * sprite frame until a confirm key sets finished. onKeyPressed and onKeyReleased set the flags
 * that moveSelection reads. expand and collapse animate the box open and shut the same way
 * ScrollList does, and getSelectedIndex returns the choice, where unitNames.length means the extra
 * entry.
 */
import javax.microedition.lcdui.Graphics;

public final class TeamSelector extends GameComponent {

    /**
     * Pixel offsets per tile code, added to the sprite position so each frame lines up.
     */
    private static final int[] spriteOffsetX = { -8, 0, 0, 2, 5, 3, 1 };
    private static final int[] spriteOffsetY = { 0, 0, 0, 0, 0, -3, -3 };

    private int state;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private boolean animated;
    private boolean collapsible;
    private int animWidth;
    private int animHeight;
    private boolean expanded;
    private int selectedIndex;
    private int moveDirection;
    private GlyphSet frames;
    private String font;
    private boolean finished;
    private int frameIndex;
    private boolean moved;
    private boolean moving;
    /**
     * Frame counter that sets the repeat delay while a step key is held; 0 means the next call
     * takes a step.
     */
    private int idleTicks;
    private boolean leftHover;
    private boolean rightHover;

    TeamSelector(String font, int x, int y, int w, int h, boolean anim, boolean collapsible) throws Exception {
        this.font = font;
        this.width = w;
        this.height = h;
        this.originX = x;
        this.originY = y;
        this.animated = anim;
        this.collapsible = collapsible;
        BitmapFont.selectFont(this.font);
        // frames is left null if the sprite resource fails to load.
        try { this.frames = new GlyphSet("attack.mbi"); }
        catch (Exception e) { this.frames = null; }
        this.expanded = false;
        this.state = 1;
    }

    public final void dispose() { this.frames.release(); }

    public final void onRun() {
        if (this.state != 1) return;
        this.active = true;
        this.selectedIndex = 0;
        // The palette for entry 0 is set before the box is first drawn.
        this.frames.setPalette(BattleScene.colorTable[this.selectedIndex]);
        if (!this.expanded) this.expand();
        this.state = 4;
        this.finished = false;
        int timerId = DeviceUtil.allocateTimer();
        this.frameIndex = 0;
        this.finished = false;
        this.moveDirection = 0;
        do {
            DeviceUtil.startTimer(timerId);
            this.moveSelection();
            this.flushRepaint();
            // The frame counter cycles through the length of tileCodesA[0].
            this.frameIndex = (this.frameIndex + 1) % BattleScene.tileCodesA[0].length;
            DeviceUtil.waitTimerUntil(timerId, 60L);
        } while (!this.finished);
        DeviceUtil.freeTimer(timerId);
        if (this.expanded) this.collapse();
        this.active = false;
        this.state = 1;
    }

    /**
     * Called both by onRun's loop and by onKeyReleased; synchronized so those calls do not run at
     * the same time.
     */
    public final synchronized void moveSelection() {
        // short delay between repeated steps while a direction is held
        if (this.idleTicks > 0) {
            // Trace: a tick with idleTicks 0 steps and sets it to 1; the next ticks count it up to
            // 10, which resets it to 0. A held key therefore steps on the first tick and then
            // every tenth tick, about 600 ms apart.
            this.idleTicks++;
            if (this.idleTicks >= 10) this.idleTicks = 0;
            return;
        }
        if (this.idleTicks == 0) this.idleTicks++;
        if (!this.moving) return;
        if (this.moveDirection < 0) {
            this.moved = true;
            this.selectedIndex--;
            if (this.selectedIndex < 0)
                this.selectedIndex += BattleScene.unitNames.length + 1;
        } else if (this.moveDirection > 0) {
            this.moved = true;
            this.selectedIndex = (this.selectedIndex + 1)
                % (BattleScene.unitNames.length + 1);
        }
        // The extra entry has no colour table, so the palette stays as it was.
        if (this.selectedIndex < BattleScene.unitNames.length)
            this.frames.setPalette(BattleScene.colorTable[this.selectedIndex]);
    }

    public final int getSelectedIndex() { return this.selectedIndex; }

    /**
     * Grows the box by halving the gap each 75 ms frame from 4x4, as in ScrollList, and only when
     * animated is set.
     */
    public final void expand() {
        this.active = true;
        if (this.animated) {
            this.state = 2;
            int timerId = DeviceUtil.allocateTimer();
            this.animWidth = 4;
            this.animHeight = 4;
            do {
                DeviceUtil.startTimer(timerId);
                this.animWidth += (this.width - this.animWidth) / 2;
                this.animHeight += (this.height - this.animHeight) / 2;
                this.flushRepaint();
                DeviceUtil.waitTimerUntil(timerId, 75L);
            } while (this.width - this.animWidth > 2
                     && this.height - this.animHeight > 2);
            DeviceUtil.freeTimer(timerId);
        }
        this.expanded = true;
        this.state = 4;
    }

    /**
     * Shrinks from 2 pixels under full size with a gap that doubles each frame, and only when
     * collapsible is set.
     */
    public final void collapse() {
        if (this.collapsible) {
            this.state = 3;
            int timerId = DeviceUtil.allocateTimer();
            this.animWidth = this.width - 2;
            this.animHeight = this.height - 2;
            do {
                DeviceUtil.startTimer(timerId);
                this.animWidth -= (this.width - this.animWidth) / 2;
                this.animHeight -= (this.height - this.animHeight) / 2;
                this.flushRepaint();
                DeviceUtil.waitTimerUntil(timerId, 75L);
            } while (this.animWidth > 2 && this.animHeight > 2);
            DeviceUtil.freeTimer(timerId);
        }
        this.active = false;
        this.expanded = false;
    }

    /**
     * selected is true only once the box is fully open; it adds the hatched background, the border
     * and the two step triangles around the content.
     */
    private void paintBox(Graphics g, boolean selected) {
        if (selected) {
            g.setClip(this.originX, this.originY, this.width, this.height);
            g.setColor(65793);
            for (int i = 0; i < this.width + this.height; i += 2) {
                g.drawLine(this.originX, this.originY + i,
                           this.originX + i, this.originY);
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.setColor(21760);
            g.drawRect(this.originX, this.originY, this.width, this.height);
        }
        if (this.selectedIndex < BattleScene.unitNames.length) {
            BitmapFont.selectFont(this.font);
            // The name is centred both ways on this point.
            BitmapFont.drawText(g, this.originX + this.width / 3,
                this.originY + this.height / 2, Graphics.HCENTER | Graphics.VCENTER,
                BattleScene.unitNames[this.selectedIndex]);
            // Sprite frame is the tile code plus 1, anchored bottom-centre at three quarters of
            // the box across and down, shifted by that code's offsets.
            this.frames.drawFrame(g,
                BattleScene.tileCodesA[0][this.frameIndex] + 1,
                this.originX + this.width * 3 / 4
                    + spriteOffsetX[BattleScene.tileCodesA[0][this.frameIndex]],
                this.originY + this.height * 3 / 4
                    + spriteOffsetY[BattleScene.tileCodesA[0][this.frameIndex]],
                Graphics.HCENTER | Graphics.BOTTOM, 0);
        } else {
            BitmapFont.selectFont(this.font);
            BitmapFont.drawTextById(g, this.originX + this.width / 2,
                this.originY + this.height / 2, Graphics.HCENTER | Graphics.VCENTER, 10);
        }
        if (selected) {
            if (this.leftHover) g.setColor(4194111);
            else g.setColor(5872653);
            // Each triangle is built from five 1-pixel-wide bars of height i * 2; its colour
            // changes while its key is held.
            for (int i = 0; i < 5; i++) {
                g.fillRect(this.originX + 2 + i,
                           this.originY + this.height / 2 - i, 1, i * 2);
            }
            if (this.rightHover) g.setColor(4194111);
            else g.setColor(5872653);
            for (int i = 0; i < 5; i++) {
                g.fillRect(this.originX - 2 - 4 + this.width + i,
                           this.originY + this.height / 2 - (4 - i), 1, (4 - i) * 2);
            }
        }
        // String 11 is always drawn centred on the screen, just above the box.
        BitmapFont.drawTextById(g, GameScreen.centerX, this.originY - 7, Graphics.HCENTER | Graphics.BOTTOM, 11);
    }

    /**
     * During animation, the box contents are clipped to the animated rectangle through
     * BitmapFont's clip, and then the clip is reset to the full screen.
     */
    public final void render(Graphics g, boolean flag) {
        try {
            if (this.state == 2 || this.state == 3) {
                int boxX = this.originX + this.width / 2 - this.animWidth / 2;
                int boxY = this.originY + this.height / 2 - this.animHeight / 2;
                g.setClip(boxX, boxY, this.animWidth,
                    this.animHeight > 0 ? this.animHeight : 0);
                g.setColor(65793);
                for (int i = 0; i < this.animHeight + this.animWidth; i += 2) {
                    g.drawLine(boxX, boxY + i, boxX + i, boxY);
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.animHeight > 0) {
                    g.setColor(4194111);
                    g.drawRect(boxX, boxY, this.animWidth, this.animHeight);
                }
                BitmapFont.setClip(boxX, boxY, this.animWidth, this.animHeight);
                this.paintBox(g, false);
                BitmapFont.resetClip();
            } else if (this.state == 4) {
                this.paintBox(g, true);
            }
        } catch (Exception e) {}
    }

    /**
     * A press sets idleTicks to 0 so the next frame steps at once; moved records whether that step
     * has happened yet.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (gameAction == 2) {
            this.leftHover = true;
            this.moveDirection = -1;
            this.moving = true;
            this.moved = false;
            this.idleTicks = 0;
        } else if (gameAction == 3) {
            this.rightHover = true;
            this.moveDirection = 1;
            this.moving = true;
            this.moved = false;
            this.idleTicks = 0;
        }
        if (keyCode == -1 || gameAction == 8 || keyCode == -5) this.finished = true;
        if (keyCode == -7) this.finished = true;
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        if (gameAction == 2 || gameAction == 3) {
            // A tap released before any frame stepped still moves the selection once, here.
            if (!this.moved) this.moveSelection();
            this.leftHover = false;
            this.rightHover = false;
            this.moveDirection = 0;
            this.moving = false;
        }
    }
}
