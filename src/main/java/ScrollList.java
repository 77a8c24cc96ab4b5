/*
 * Modal list box whose strings come from a run of consecutive entries in BitmapFont's string
 * table; it is sized when built and centred across the screen. onRun blocks in a 75 ms loop that
 * animates the box open, moves the selection by steps recorded by onKeyPressed, and asks the
 * listener through accepts whether a confirmed choice ends the loop, then animates the box closed.
 * The key handlers only set flags that the loop reads. render draws the growing or shrinking frame
 * in state 2 or 3 and the full list with highlight and scroll bar in state 4; state 1 means idle
 * and ready to run.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends GameComponent {

    private int state;
    private int x;
    private int y;
    private int width;
    private int height;
    private Stage listener;
    public String[] items;
    private int itemHeight;
    /**
     * Table index of items[0]; reload fetches the strings again from here.
     */
    private int baseIndex;
    private int count;
    private int visibleRows;
    private int topRow;
    private int selectedIndex;
    private boolean pendingMove;
    /**
     * Lowest selectable row and the starting selection; stepping below it wraps to the last row.
     */
    private int firstIndex;
    private int pendingDelta;
    private boolean scrollable;
    /**
     * Thumb length in pixels, proportional to the share of rows that are visible.
     */
    private int scrollThumbHeight;
    private boolean expandable;
    private boolean collapsible;
    private int animWidth;
    private int animHeight;
    private boolean dirty;
    private boolean done;
    private String font;
    private boolean expanded;
    /**
     * Milliseconds without a redraw before the listener's enter is called; forced to 0 when there
     * is no listener.
     */
    private int timeoutMs;

    public ScrollList(Stage listener, int baseIndex, int itemCount, int visibleRows,
                      int startIndex, String font,
                      int x, int y, int minWidth, int height,
                      boolean expandable, boolean collapsible) {
        this(listener, baseIndex, itemCount, visibleRows, startIndex, font,
             x, y, minWidth, height, expandable, collapsible, 0);
    }

    public ScrollList(Stage listener, int baseIndex, int itemCount, int visibleRows,
                      int startIndex, String font,
                      int x, int y, int minWidth, int height,
                      boolean expandable, boolean collapsible, int timeoutMs) {
        this.listener = listener;
        this.firstIndex = startIndex;
        this.font = font;
        this.expandable = expandable;
        this.collapsible = collapsible;
        this.timeoutMs = this.listener == null ? 0 : timeoutMs;
        this.baseIndex = baseIndex;
        // The font is selected before measuring so widths and line height come from it.
        BitmapFont.selectFont(this.font);
        this.count = itemCount;
        this.items = new String[this.count];
        for (int i = 0; i < this.count; i++) {
            this.items[i] = BitmapFont.getString(baseIndex + i);
        }
        // Widths are measured with spacing 2 but drawn with 1, which leaves a margin of one pixel
        // per character.
        BitmapFont.setCharSpacing(2);
        int maxW = 0;
        for (int i = 0; i < this.count; i++) {
            int w = BitmapFont.measureWidth(this.items[i]);
            if (w > maxW) maxW = w;
        }
        this.itemHeight = BitmapFont.getLineHeight() + 2;
        // Rows that fit in the given height, at least one and at most the number requested.
        this.visibleRows = height / this.itemHeight;
        if (this.visibleRows == 0) this.visibleRows = 1;
        if (this.visibleRows > visibleRows) this.visibleRows = visibleRows;
        if (visibleRows == this.count
                && this.visibleRows + 1 == this.count
                && (this.visibleRows + 1) * this.itemHeight <= height) {
            this.visibleRows++;
        }
        // The height is snapped to a whole number of rows.
        this.height = this.visibleRows * this.itemHeight;
        // Widest item plus two space widths, plus 4 pixels for the scroll bar when not every row
        // fits, and never less than minWidth.
        this.width = maxW
            + BitmapFont.getCharWidth(' ') * 2
            + (this.count > this.visibleRows ? 4 : 0);
        this.width = this.width > minWidth ? this.width : minWidth;
        this.x = x;
        this.y = y;
        BitmapFont.setCharSpacing(1);
        if (this.count > this.visibleRows) {
            this.scrollable = true;
            // With a height of 40, row height 10 and 8 items, the thumb is 40 * 40 / 80 = 20
            // pixels.
            this.scrollThumbHeight =
                this.height * this.height / (this.count * this.itemHeight);
        }
        this.expanded = false;
        // The x argument is replaced, so the box is always centred horizontally.
        this.x = (GameScreen.screenWidth - this.width) / 2;
        this.state = 1;
    }

    public final void dispose() {
        this.items = null;
        this.listener = null;
    }

    public final int getSelectedOffset() {
        return this.selectedIndex - this.firstIndex;
    }

    /**
     * Returns at once unless idle. The listener's exit is called with this list before it opens.
     */
    public final void onRun() throws Exception {
        if (this.state != 1) return;
        this.active = true;
        if (this.listener != null) this.listener.exit(this);
        this.dirty = true;
        this.pendingMove = false;
        this.topRow = 0;
        this.pendingDelta = 0;
        this.done = false;
        int timerId = DeviceUtil.allocateTimer();
        this.selectedIndex = this.firstIndex;
        int idleTimeout = 0;
        if (!this.expanded) this.expand();
        this.state = 4;
        do {
            DeviceUtil.startTimer(timerId);
            // Scrolls one row per frame until the selection is visible. A pending step is applied
            // only once the selection is on screen, so a key pressed mid-scroll waits.
            if (this.selectedIndex < this.topRow) {
                this.topRow--;
                this.dirty = true;
            } else if (this.selectedIndex >= this.topRow + this.visibleRows) {
                this.topRow++;
                this.dirty = true;
            } else if (this.pendingDelta != 0) {
                this.selectedIndex += this.pendingDelta;
                this.pendingDelta = 0;
                this.dirty = true;
            }
            // With firstIndex 1 and 5 items, stepping to 0 jumps to 4 and stepping to 5 jumps back
            // to 1.
            if (this.selectedIndex < this.firstIndex) this.selectedIndex = this.count - 1;
            if (this.selectedIndex == this.count) this.selectedIndex = this.firstIndex;
            if (this.pendingMove) {
                // With no listener, any confirm ends the loop; otherwise accepts decides.
                this.done = this.listener != null
                    ? this.listener.accepts(this, this.selectedIndex)
                    : true;
                this.pendingMove = false;
                this.dirty = true;
            }
            if (this.dirty) {
                idleTimeout = 0;
                this.flushRepaint();
                this.dirty = false;
            }
            DeviceUtil.waitTimerUntil(timerId, 75L);
            // notify the listener after a period without redraws
            if (this.timeoutMs > 0) {
                // Each frame adds 75 ms, so a timeoutMs of 3000 calls enter after 40 frames
                // without a redraw; setting dirty then forces a redraw and starts the count again.
                idleTimeout += 75;
                if (idleTimeout >= this.timeoutMs) {
                    idleTimeout = 0;
                    this.listener.enter(this);
                    this.dirty = true;
                }
            }
        } while (!this.done);
        DeviceUtil.freeTimer(timerId);
        if (this.expanded) this.collapse();
        this.active = false;
        this.state = 1;
    }

    /**
     * Fetches the strings again, for example after the string table has been reloaded; the width
     * is not recomputed.
     */
    public final void reload() throws Exception {
        for (int i = 0; i < this.count; i++) {
            this.items[i] = BitmapFont.getString(this.baseIndex + i);
        }
        if (this.listener != null) this.listener.exit(this);
    }

    /**
     * Each 75 ms frame halves the gap to full size, starting from 4x4. For a width of 100 it goes
     * 52, 76, 88, 94, 97, 98 and stops once either dimension is within 2. When the list is not
     * expandable, it is just marked open.
     */
    public final void expand() {
        this.active = true;
        if (this.expandable) {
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
     * Starts 2 pixels short of full size, and the shrink doubles each frame (width 100: 98, 97,
     * 96, 94, 91, 87, ...) until either dimension is 2 or less.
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

    private void paintList(Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height);
        g.setColor(65793);
        for (int i = 0; i <= this.width + this.height; i += 2) {
            g.drawLine(this.x, this.y + i, this.x + i, this.y);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        BitmapFont.setClip(this.x, this.y, this.width, this.height);
        BitmapFont.selectFont(this.font);
        BitmapFont.setCharSpacing(1);
        // Rows below the box are still passed to drawText, which stops once a line starts below
        // the font clip.
        for (int row = this.topRow; row < this.count; row++) {
            int textY = this.y + 1 + (row - this.topRow) * this.itemHeight;
            int textX = this.x + this.width / 2
                - (this.scrollable ? 2 : 0);
            // The highlight bar is drawn before its row's text, so the text lies on top of it.
            if (row == this.selectedIndex) {
                g.setClip(this.x, this.y, this.width, this.height);
                g.setColor(3644672);
                g.fillRect(this.x + 1, textY,
                    this.width - (this.scrollable ? 4 : 0),
                    BitmapFont.getLineHeight());
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            // Each row is centred on textX.
            BitmapFont.drawText(g, textX, textY, Graphics.HCENTER | Graphics.TOP, this.items[row]);
        }
        BitmapFont.resetClip();
        g.setColor(21760);
        g.drawRect(this.x, this.y - 1, this.width, this.height + 1);
        if (this.scrollable) {
            int trackX = this.x + this.width - 4;
            // Maps topRow onto the free track length. With height 40, row height 10, 8 items and a
            // 20-pixel thumb, the denominator is 40, so topRow 4 puts the thumb at 4 * 10 * 20 /
            // 40 = 20, the bottom of the track.
            int thumbY = this.y + this.topRow * this.itemHeight
                * (this.height - this.scrollThumbHeight)
                / (this.count * this.itemHeight
                   - this.height + this.height % this.itemHeight);
            g.setColor(5872653);
            g.fillRect(trackX, this.y + 1, 4, this.height - 2);
            g.setColor(16769875);
            g.fillRect(trackX, thumbY + 1, 4, this.scrollThumbHeight - 2);
        }
    }

    /**
     * Exceptions during drawing are swallowed, so a failed frame just draws less.
     */
    public final void render(Graphics g, boolean flag) {
        try {
            if (this.state == 2 || this.state == 3) {
                int boxX = this.x + this.width / 2 - this.animWidth / 2;
                int boxY = this.y + this.height / 2 - this.animHeight / 2;
                if (this.animHeight <= 0) return;
                g.setClip(boxX, boxY, this.animWidth,
                    this.animHeight > 0 ? this.animHeight : 0);
                g.setColor(65793);
                for (int i = 0; i < this.animHeight + this.animWidth; i += 2) {
                    g.drawLine(boxX, boxY + i, boxX + i, boxY);
                }
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                BitmapFont.setClip(boxX, boxY, this.animWidth, this.animHeight);
                BitmapFont.selectFont(this.font);
                // Rows are drawn at their final positions and clipped to the animated box, so the
                // growing frame uncovers them.
                for (int row = this.topRow; row < this.count; row++) {
                    int textY = this.y + 1 + (row - this.topRow) * this.itemHeight;
                    BitmapFont.drawText(g,
                        this.x + this.width / 2
                            - (this.scrollable ? 2 : 0),
                        textY, Graphics.HCENTER | Graphics.TOP, this.items[row]);
                    BitmapFont.setCharSpacing(1);
                }
                BitmapFont.resetClip();
                if (this.animHeight > 0) {
                    g.setColor(4194111);
                    g.drawRect(boxX, boxY - 1, this.animWidth, this.animHeight + 1);
                }
            } else if (this.state == 4) {
                this.paintList(g);
            }
        } catch (Exception e) {}
    }

    /**
     * Only records a step or a confirm for onRun's loop to pick up; a second step key before the
     * next frame replaces the first.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if (gameAction == 0) this.pendingDelta = -1;
        if (gameAction == 1) this.pendingDelta = 1;
        if (keyCode == -1 || gameAction == 8 || keyCode == -5) this.pendingMove = true;
        if (keyCode == -7) this.pendingMove = true;
    }

    public final void onKeyReleased(int keyCode, int gameAction) {}
}
