/*
 * Runs one fight between two units. onRun calls init to load the sprites, build the two Genome
 * strategies and their BattleUnit views, and then loops until battleOver is set: each pass calls
 * updateRound and updateTutorial, repaints, and waits on frameTimer for 80 or 150 ms. Two byte
 * fields steer the scene. state picks what the loop and render do: 0 loading, 1 playing, 2 result,
 * 3 pause menu, 4 round intro, 5 hint box, 6 disposed. phase picks the round step: 2 choosing
 * codes, 1 playing a turn's animation, 4 entering a combo, 3 rotating the sides. Key presses only
 * set pendingInput, which the next updateRound hands to both strategies through setNext. The
 * static tables, above all tileCodesA, tileCodesB and the offset tables, must be filled before
 * init, because each view reads tileCodesA[0] as soon as it is built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as the ScrollList handler for the pause menu, which is built with this scene. exit writes
 * the music and effects labels into items 2 and 3 of the list it gets, and accepts toggles those
 * settings.
 */
public final class BattleScene extends GameComponent implements Stage {


    /**
     * HUD layout slots read by paintHud and paintScene. Slots 0 and 2 are the left and right limit
     * bars, and 1 and 3 the left and right streak bars. Slots 4 to 7 place interfaceSprite frames
     * 0 to 3 over those bars, 8 places interface frame 4, and 9 is the center of the move-name
     * banner. The right-hand bars grow leftward from their slot x plus 60.
     */
    public static final int[] barXs = {10, 5, 169, 174, 3, 1, 165, 171, 90 + 22, 90 + 27};
    /**
     * The y value for each barXs slot, slot for slot. Both arrays must keep the same length and
     * order.
     */
    public static final int[] barYs = {10, 320 - 20 + 10, 10, 320 - 20 + 10, 4, 294, 4, 294, 4, 50 - 6};

    /**
     * Crowd anchor for each stage, indexed by stageId / 2; paintCrowd draws preStageSprite at this
     * point.
     */
    public static final int[] crowdXs = {41, 145 + 26, 145 + 31, 145, 0};
    public static final int[] crowdYs = {127, 133, 203, 77, 0};
    /**
     * Crowd animation for each stage, indexed by stageId / 2. Each entry is a preStageSprite frame
     * number, and animIndex walks through one row. Stage 2 only ever draws frame 0, and stage 4
     * reads no row.
     */
    private static final int[] frameSequences[] = {
            {0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0},
            {0, 1, 1, 1, 1, 0},
            {0, 0, 0},
            {0, 1, 2, 3, 3, 3, 3, 2, 1, 0},
            {0}};


    /**
     * Hint mark positions relative to offsetX and offsetY. hintMarks is built with the same
     * length, and paintScene mirrors the marks from index length / 2 onward, which here is 3 to 5.
     */
    public static final int[] letterXs = {0 + 20, 20 + 18, 40 + 18, 53 + 20, 72 + 20, 88 + 20};
    public static final int[] letterYs = {72, 67, 67, 67, 67, 72};
    /**
     * Indexed by pieceId. render takes the result banner's name from this table, for the unit with
     * more remaining limit.
     */
    public static String[] unitNames = null;
    /**
     * Read at index code - 1 in onTurn and at comboIndex + tileShift in resolveRound. The move
     * list shown from the pause menu and the tutorial uses only the last moveCodes.length entries.
     */
    public static String[] moveNames = null;

    /**
     * Swapped onto a type 0 unit's sprite on blink frames during states 4 and 5, so that unit
     * flashes while the intro runs or a hint box is open.
     */
    private static int[] blankIndexes = {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Built only when mode is 0. -1 hides a mark; any other value is a base rodaSprite frame, to
     * which paintScene adds 4 in alternating 250 ms halves of phaseTimer.
     */
    private static byte[] hintMarks = null;
    /**
     * One palette per piece id. A row is the whole sprite palette for that unit, and its entries 3
     * and 2 also fill palette slots 2 and 3 of the arrow font when that unit's codes are drawn.
     */
    public static int[][] colorTable = null;
    /**
     * One named combo per row, each row a sequence of codes. findMatch tests a unit's genes
     * against the rows in order, and the move list prints each row's codes as digits after its
     * name.
     */
    public static byte[][] moveCodes = null;
    // hit effect offset
    public static byte iconX;
    /**
     * Vertical partner of iconX. paintHit adds both to the stage origin; init sets them to 72 and
     * 45.
     */
    public static byte iconY;
    // move animation sequences
    public static byte[][] tileCodesA = null;
    /**
     * Each row must hold at least as many entries as tileCodesA's row of the same index.
     * resolveRound copies both rows with one index k, and k is bounded by tileCodesA's length.
     */
    public static byte[][] tileCodesB = null;
    /**
     * Rotation loop played while the sides swap; resetFrames plays it reversed for the side B
     * view. setFrameSet also falls back to it for a view whose sprite is neither the attack nor
     * the defence sprite.
     */
    public static byte[] defaultSequence = null;
    /**
     * Per-frame x offsets for a side A view, indexed by the absolute frame code. setSide installs
     * either these tables or the side B tables.
     */
    public static byte[] sideAXs = null;
    public static byte[] sideAYs = null;
    public static byte[] sideBXs = null;
    public static byte[] sideBYs = null;
    /**
     * Installed by resetFrames for the rotation animation. They replace the side tables until
     * setSide runs again.
     */
    public static byte[] rotationXs = null;
    public static byte[] rotationYs = null;
    /**
     * Frame codes that resolveRound counts in each chained move's frame set. That many frames are
     * cut from the end of the set before the next move's frames are appended.
     */
    public static byte[] blockedCodes = null;
    // arrow indicator offsets
    public static byte[] tileOffsetXs = null;
    /**
     * Indexed by code - 1 for codes 1 to 9 and added to offsetX and offsetY wherever paintHud
     * draws a code digit.
     */
    public static byte[] tileOffsetYs = null;
    /**
     * String id of the first tutorial hint. triggeredEvents is indexed by messageId - firstHintId,
     * so hints run from firstHintId to firstHintId + 8.
     */
    public static byte firstHintId;
    /**
     * Static, so its value carries over from frame to frame. paintBackground adds 10 per gradient
     * row and resets it to 0 once it passes 128.
     */
    public static int scrollOffset;
    /**
     * Added to comboIndex to reach a named move's name and frame sets. startRound also uses it as
     * the top of the random range when unlocking codes.
     */
    public static byte tileShift;
    /**
     * Frame code that starts the hit effect, vibration and sound in phase 1 when it shows on the
     * view of the unit not flagged human.
     */
    public static byte threatTile;
    /**
     * Same trigger as threatTile, but checked on the view of the unit flagged human.
     */
    public static byte goalTile;
    /**
     * DeviceUtil timer handle. It measures the choosing window, the combo entry window, the intro,
     * the tutorial gate and the blink of the hint marks, and is restarted whenever one of these
     * begins.
     */
    private static int phaseTimer;
    /**
     * DeviceUtil timer handle, restarted alongside phaseTimer at each phase change and freed in
     * dispose.
     */
    private static int pauseTimer;
    /**
     * Origin of the fight area on screen; unit positions, code digits, hint marks and the hit
     * effect are all drawn relative to it. init sets 55 and 130.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Width used to mirror x positions when a view faces left, both in BattleUnit.drawFrame and in
     * paintHit.
     */
    public static int stageWidth;
    // screen frame delay
    public static int frameTimer;
    /**
     * Drawn for the unit flagged human. BattleUnit.setFrameSet chooses tileCodesA rows by
     * comparing a view's sprite with this one.
     */
    private GlyphSet attackSprite;
    /**
     * Drawn for the other unit and paired with the tileCodesB rows.
     */
    private GlyphSet defenseSprite;
    /**
     * Shared by both views during the side swap in phase 3; switchTurnSprites also uses it as a
     * once-per-rotation guard.
     */
    private GlyphSet rotationSprite;
    /**
     * Stage art chosen by stageId / 2. Its frames are stacked vertically, and their total height
     * sets the clip in paintStage and paintSky.
     */
    private GlyphSet backgroundSprite;
    /**
     * Frames 0 to 4 decorate the HUD bars and header.
     */
    private GlyphSet interfaceSprite;
    /**
     * Source of the hint mark frames drawn in paintScene.
     */
    private GlyphSet rodaSprite;
    /**
     * Marker drawn under a bar for each win that mode records.
     */
    private GlyphSet winSprite;
    /**
     * Effect frames played by paintHit, indexed by hitFrames.
     */
    private GlyphSet hitSprite;
    // background image
    private GlyphSet preStageSprite;
    /**
     * Records wins as two bits. A value of 2 or 3 draws a win marker on the left and 1 or 3 on the
     * right. The intro shows round 1 for 0, round 2 for 1 or 2, and round 3 otherwise. Only mode 0
     * builds hintMarks.
     */
    private byte mode;
    /**
     * Piece id of view 0; view 1 takes stageId as its piece id instead.
     */
    private byte teamA;
    /**
     * stageId / 2 selects the stage art, music, crowd and sky, so ids 0 and 1 share stage 0.
     */
    private byte stageId;
    /**
     * A value of 1 gives unit 0 an AdaptiveStrategy and any other value a FixedStrategy. A value
     * of 0 also makes the unit blink in states 4 and 5, shows its unlocked codes, and enables
     * tutorial hints 3 and 4.
     */
    private byte typeA;
    /**
     * Same meaning as typeA, but for unit 1.
     */
    private byte typeB;
    /**
     * Level passed to AdaptiveStrategy when typeB is 1.
     */
    private byte levelB;
    /**
     * Level passed to AdaptiveStrategy when typeA is 1.
     */
    private byte levelA;
    /**
     * In gameModes 1 and 2, digit keys are read and two key codes open the pause menu. With any
     * other value, 0 included, the listed keys end the battle. gameMode 0 also draws a blinking
     * prompt, and gameMode 2 runs the tutorial.
     */
    private byte gameMode;

    /**
     * When true, hit.ws is cached and played on each hit; when false, the looping stage music
     * plays instead. accepts changes it together with the music setting.
     */
    private boolean soundOn;

    /**
     * Strategy and score state of the two sides; index 0 pairs with unitViews[0]. The two human
     * flags start opposite and phase 3 swaps both, so they always differ. The side flagged human
     * attacks and is drawn with attackSprite.
     */
    private Genome[] units;
    private BattleUnit[] unitViews;
    /**
     * Set when a turn ends without a landed hit. After the animation, updateRound then rotates the
     * sides instead of starting a new round with the same attacker.
     */
    private boolean pendingRestart;
    /**
     * Ends the onRun loop. It is set by checkBattleEnd, by quitting from the pause menu, or by a
     * listed key in gameModes other than 1 and 2.
     */
    private boolean battleOver;
    /**
     * True while a combo result from resolveRound is playing. Together with phase 1 and state 1,
     * it switches paintScene to the combo drawing.
     */
    private boolean moveReady;
    /**
     * True when the combo matched no named move, so its frames were built from the chained codes.
     * paintScene then keeps the stage behind the afterimages instead of the striped background,
     * and onRun keeps the 80 ms pace.
     */
    private boolean captured;
    /**
     * Flipped on every render call, so blinking items alternate from frame to frame.
     */
    private boolean blink;
    /**
     * Indexed by code, 1 to 9. startRound refills it each round, and only unlocked codes count as
     * attacks.
     */
    private boolean[] unlockedCodes;
    private boolean[] triggeredEvents;
    /**
     * Marks the code pressed by the attacking unit during one tick. It is cleared at the start of
     * every updateRound and drawn by paintHud.
     */
    private boolean[] hitsA;
    /**
     * Marks the defender's code for one tick; paintHud draws it 2 px lower and further right than
     * hitsA.
     */
    private boolean[] hitsB;
    /**
     * Ends the choosing window early; startRound clears it.
     */
    private boolean wrongPress;
    private byte phase;
    /**
     * Last digit key pressed, 0 to 9 (never 5), or -1 when there is none. onKeyPressed writes it,
     * and updateRound clears it once used.
     */
    private byte pendingInput;
    private byte state;
    /**
     * Tint corner passed to tintColors for the single-view afterimage: 0 tints red and 1 tints
     * blue.
     */
    private byte sideAIndex;
    /**
     * View drawn with afterimages during the combo animation; a value of 2, set for a counter,
     * draws both views.
     */
    private byte sideBIndex;
    /**
     * Each step shortens timeLimitA by 200 ms and timeLimitB by 800 ms.
     */
    private byte difficulty;
    /**
     * 1 when unit 0 ran out of limit, 0 when unit 1 did, and -1 when neither has.
     */
    private byte winner;
    /**
     * Position in the stage's frameSequences row. It idles at -1 on stages 0 and 1 and at 0 on
     * stage 3.
     */
    private byte animIndex;
    /**
     * Length of the combo entry window in ms; the units fill their genes against two thirds of it.
     */
    private int timeLimitA;
    /**
     * Length of the choosing window in ms; the strategies choose against two thirds of it.
     */
    private int timeLimitB;
    /**
     * Next hit effect frame to draw. Any value at or above the frame count hides the effect.
     */
    private int hitFrames;
    /**
     * On stages 2 and 3, the sideways sway of the background layers; on stage 4, the y of the
     * first cloud row.
     */
    private int scrollY;
    /**
     * y of the second cloud row on stage 4.
     */
    private int scrollY2;
    /**
     * Sway step for stages 2 and 3, turned to 1 or -1 when scrollY reaches -4 or 4.
     */
    private int scrollDir;
    /**
     * Move name shown in the banner. Each phase 2, 3 and 4 tick clears it.
     */
    private String message;


    /**
     * Creates a battle between two units on the given stage.
     */
    public BattleScene(byte teamA, byte typeA, byte levelA, byte stageId, byte typeB, byte levelB, byte mode, byte gameMode, byte difficulty, boolean soundOn)
            throws Exception {
        // Only stores the settings. Sprites, sounds and units are created in init, which onRun
        // calls.
        super();
        scrollDir = 1;
        // Stays false until onRun has finished init.
        active = false;


        this.teamA = teamA;
        this.stageId = stageId;
        this.typeA = typeA;
        this.typeB = typeB;
        this.levelA = levelA;
        this.levelB = levelB;
        this.mode = mode;
        this.gameMode = gameMode;
        this.difficulty = difficulty;
        this.soundOn = soundOn;
    }


    /**
     * Three DeviceUtil timer handles, all freed again in dispose.
     */
    public final void init() {
        frameTimer = DeviceUtil.allocateTimer();
        phaseTimer = DeviceUtil.allocateTimer();
        pauseTimer = DeviceUtil.allocateTimer();

        try {


            // Origin of the fight area and the hit effect's offset from that origin.
            offsetX = 55;
            offsetY = 130;
            iconX = 72;
            iconY = 45;

            wrongPress = false;
            triggeredEvents = new boolean[10];
            // Difficulty 0 gives 5000 and 4200 ms; difficulty 2 gives 4600 and 2600 ms.
            timeLimitA = 5000 - 200 * difficulty;
            timeLimitB = 4200 - 800 * difficulty;

            pendingRestart = false;
            pendingInput = -1;

            // Each battle opens in the choosing phase.
            phase = 2;


            // Art file chosen by stageId / 2, so stage ids 4 and 5 both load stage2.mbi.
            backgroundSprite = new GlyphSet("stage" + (stageId / 2) + ".mbi", 0);

            rotationSprite = new GlyphSet("rotation.mbi", 2);
            defenseSprite = new GlyphSet("defense.mbi", 2);
            attackSprite = new GlyphSet("attack.mbi", 2);
            interfaceSprite = new GlyphSet("interface.mbi", 0);
            rodaSprite = new GlyphSet("roda.mbi", 0);
            winSprite = new GlyphSet("win.mbi", 0);
            hitSprite = new GlyphSet("hit.mbi", 2);


            // Only mode 0 builds hint marks. Their values come from randomInt, and -1 leaves a
            // slot empty.
            if (mode == 0) {

                hintMarks = new byte[letterXs.length];
                for (int i = 0; i < letterXs.length; i++) {
                    // A slot stays empty when randomInt(0, 3) returns 0.
                    if (DeviceUtil.randomInt(0, 3) > 0) {
                        // Inner slots (2 and 3 of 6) redraw until the value is neither 1 nor 2.
                        // Outer slots take randomInt(1, 2).
                        if (i > 1 && i < letterXs.length - 2)
                            do
                                hintMarks[i] = (byte) DeviceUtil.randomInt(0, 3);
                            while (hintMarks[i] >= 1 && hintMarks[i] <= 2);
                        else
                            hintMarks[i] = (byte) DeviceUtil.randomInt(1, 2);

                    } else
                        hintMarks[i] = -1;

                }
            }


            // A stageId / 2 above 4 loads no preStageSprite.
            switch (stageId / 2) {

                case 0:

                    preStageSprite = new GlyphSet("preStage0.mbi", 0);

                    scrollDir = 1;
                    break;
                case 1:

                    preStageSprite = new GlyphSet("preStage1.mbi", 0);

                    scrollDir = 1;
                    break;
                case 2:

                    preStageSprite = new GlyphSet("preStage2.mbi", 0);
                    scrollDir = 1;
                    break;
                case 3:

                    preStageSprite = new GlyphSet("preStage3.mbi", 0);
                    scrollDir = 1;
                    break;
                case 4:
                    // Stage 4 starts its second cloud row half of centerY down. Since paintSky
                    // moves both rows at the same speed and wraps each past centerY, the rows stay
                    // spaced apart.
                    scrollY2 = GameScreen.centerY / 2;
                    scrollDir = 4;

                    preStageSprite = new GlyphSet("preStage4.mbi", 0);
                    break;
                default:
                    break;
            }


            // Starts past the last frame, so paintHit draws nothing until a hit resets it to 0.
            hitFrames = hitSprite.getFrameCount();


            // soundOn true means sound effects, so hit.ws is cached for hits; false plays the
            // stage music in a loop instead.
            if (soundOn)
                DeviceUtil.cacheSound("hit.ws");
            else
                DeviceUtil.playSound("stage" + (stageId / 2) + ".ms", true);

            hitsA = new boolean[10];
            hitsB = new boolean[10];
            unlockedCodes = new boolean[10];


            units = new Genome[2];

            // typeA 1 gives unit 0 the adaptive strategy at levelA.
            if (typeA == 1) units[0] = new AdaptiveStrategy(levelA);
            else units[0] = new FixedStrategy();
            // A random draw picks which unit attacks first; unit 1 always takes the opposite flag.
            units[0].human = DeviceUtil.randomInt(0, 1) == 1;
            units[0].clearGenes();


            if (typeB == 1) units[1] = new AdaptiveStrategy(levelB);
            else units[1] = new FixedStrategy();
            units[1].human = !units[0].human;
            units[1].clearGenes();


            unitViews = new BattleUnit[2];
            // View 0 takes teamA as its piece id and view 1 takes stageId; pieceId indexes
            // colorTable and unitNames.
            unitViews[0] = new BattleUnit(this, teamA);
            unitViews[1] = new BattleUnit(this, stageId);
            // setSide picks the side A or side B offset tables from the human flag, and the sprite
            // choice below follows the same flag.
            unitViews[0].setSide(units[0].human);
            unitViews[1].setSide(units[1].human);
            unitViews[0].sprite = units[0].human ? attackSprite : defenseSprite;
            unitViews[1].sprite = units[1].human ? attackSprite : defenseSprite;


            // Must come after the sprite assignment, because setFrameSet chooses tileCodesA or
            // tileCodesB by comparing the view's sprite.
            unitViews[0].setFrameSet(0, true, true);
            unitViews[1].setFrameSet(0, true, true);

            // Unlocks this round's codes and puts both views back on idle set 0.
            startRound();


            pendingInput = -1;

        } catch (Exception ex) {
            // A failed load is only printed; onRun still sets active and enters its loop.
            ex.printStackTrace();
        }
    }


    /**
     * Releases all resources including sprites, strategies and animation data.
     */
    public final void dispose() {
        // render has no case for state 6, so nothing more is drawn after this.
        state = 6;
        active = false;

        triggeredEvents = null;

        // Releases every sprite, assuming init loaded each one.
        backgroundSprite.release();
        backgroundSprite = null;
        rotationSprite.release();
        rotationSprite = null;
        defenseSprite.release();
        defenseSprite = null;
        attackSprite.release();
        attackSprite = null;
        interfaceSprite.release();
        interfaceSprite = null;
        preStageSprite.release();
        preStageSprite = null;
        rodaSprite.release();
        rodaSprite = null;
        winSprite.release();
        winSprite = null;
        hitSprite.release();
        hitSprite = null;
        unlockedCodes = null;
        hitsA = null;
        hitsB = null;
        units[0] = null;
        units[1] = null;
        units = null;
        unitViews[0] = null;
        unitViews[1] = null;
        unitViews = null;
        // Hands the three timer handles back to DeviceUtil.
        DeviceUtil.freeTimer(frameTimer);
        DeviceUtil.freeTimer(phaseTimer);
        DeviceUtil.freeTimer(pauseTimer);


        System.gc();
    }


    public final void enter(ScrollList window) throws Exception {

    }


    /**
     * Item 2's label is string 14 joined with string 77 when music and expert mode are both on, 78
     * when only music is on, and 76 when music is off. Item 3's label is string 15 joined with 26
     * or 27, depending on effects.
     */
    public final void exit(ScrollList dialog) throws Exception {
        dialog.items[2] = BitmapFont.getString(14) + BitmapFont.getString(
                LeagueGame.musicOn ? (LeagueGame.expertMode ? 77 : 78) : 76);
        dialog.items[3] = BitmapFont.getString(15) + BitmapFont.getString(LeagueGame.effectsOn ? 26 : 27);
    }


    /**
     * Item 2 cycles three sound settings. From off, it turns on music and expert mode with soundOn
     * true. From expert mode, it moves to plain music, plays the stage track and sets soundOn
     * false. From plain music, it turns music off and sets soundOn true. Returns false after
     * handling item 2 or 3, and true for any other item.
     */
    public final boolean accepts(ScrollList dialog, int selected) throws Exception {
        if (selected == 2) {
            if (LeagueGame.musicOn) {
                if (LeagueGame.expertMode) {
                    LeagueGame.expertMode = false;
                    soundOn = false;
                    DeviceUtil.playSound("stage" + (stageId / 2) + ".ms", true);
                } else {
                    LeagueGame.musicOn = false;
                    soundOn = true;

                    DeviceUtil.stopSound();
                    DeviceUtil.setMusicEnabled(false);
                }
            } else {
                LeagueGame.expertMode = true;
                LeagueGame.musicOn = true;
                soundOn = true;
                DeviceUtil.stopSound();

                DeviceUtil.setMusicEnabled(true);
            }


            // Uses the same label rule as exit, so the text reflects the new setting.
            dialog.items[2] = BitmapFont.getString(14) + BitmapFont.getString(
                    LeagueGame.musicOn ? (LeagueGame.expertMode ? 77 : 78) : 76);
        } else if (selected == 3) {
            // Toggling effects also switches vibration in DeviceUtil.
            LeagueGame.effectsOn = !LeagueGame.effectsOn;
            dialog.items[3] = BitmapFont.getString(15) + BitmapFont.getString(LeagueGame.effectsOn ? 26 : 27);
            DeviceUtil.setVibrationEnabled(LeagueGame.effectsOn);
        } else return true;
        return false;
    }


    /**
     * Shows the text in a centered box three quarters of the screen in size, using the given font.
     * Afterwards it restarts all three timers, so time spent reading is not counted against the
     * running phase.
     */
    public final void showText(String text, String fontId) {


        BitmapFont.selectFont(fontId);
        try {

            OptionSelector menu;
            // Wraps the text to the box width: on a 240 px wide screen, that is 180 px.
            menu = new OptionSelector(BitmapFont.wrapText(text, GameScreen.screenWidth * 3 / 4), false,
                    39, 1, (GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2),
                    (GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2), (GameScreen.screenWidth *
                    3 / 4), (GameScreen.screenHeight * 3 / 4), fontId, 0, 1, 0, false, false);
            menu.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        DeviceUtil.startTimer(frameTimer);
        DeviceUtil.startTimer(phaseTimer);
        DeviceUtil.startTimer(pauseTimer);


    }


    /**
     * Opens the tutorial hint for messageId and marks that hint as seen.
     */
    public final void showHint(byte messageId) {


        // State 5 is set and the frame drawn before the box opens; in state 5 the type 0 units
        // blink.
        state = 5;
        flushRepaint();
        // messageId must lie between firstHintId and firstHintId + 9.
        triggeredEvents[messageId - firstHintId] = true;


        try {


            BitmapFont.selectFont("fontSmall");
            OptionSelector menu;
            // The hint text is BitmapFont string messageId.
            menu = new OptionSelector(BitmapFont.getString(messageId), false, 18,
                    2, (GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2),
                    (GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2), (GameScreen.screenWidth *
                    3 / 4), (GameScreen.screenHeight * 3 / 4), "fontSmall", 0, 1, 0, false, false);
            menu.execute();


            // Choosing option 1 marks every event as seen, so no later hint opens.
            if (menu.getSelected() == 1) for (int i = 0; i < triggeredEvents.length; i++)
                triggeredEvents[i] = true;

            menu.clearOptions();
        } catch (Exception ex) {
        }
        // Always returns to state 1, even when called during the intro; after the first hint,
        // updateTutorial sets state 4 again.
        state = 1;
    }


    /**
     * Main animation thread loop: updates and renders until the match ends.
     */
    public final void onRun() {

        // State 0 draws the loading banner while init runs.
        state = 0;
        init();
        active = true;
        // State 4 is the round intro; the loop leaves it once phaseTimer passes 2000 ms.
        state = 4;
        DeviceUtil.startTimer(frameTimer);
        DeviceUtil.startTimer(phaseTimer);
        DeviceUtil.startTimer(pauseTimer);
        do {
            DeviceUtil.startTimer(frameTimer);

            // Playing: one update step, then the tutorial checks, which may open a hint box that
            // waits for the player.
            if (state == 1) {

                updateRound();
                updateTutorial();


            } else if (state == 4) {

                updateTutorial();
                // Restarting the timers at this switch gives the first choosing window its full
                // timeLimitB.
                if (DeviceUtil.timerElapsed(phaseTimer) > 2000) {
                    state = 1;
                    DeviceUtil.startTimer(frameTimer);
                    DeviceUtil.startTimer(phaseTimer);
                    DeviceUtil.startTimer(pauseTimer);
                }
            } else if (state == 3) {
                // Pause: the current frame is drawn first so that the menu opens over it.
                flushRepaint();


                BitmapFont.selectFont("fontBig");
                // Pause menu; execute blocks until a choice is made.
                ScrollList menu = new ScrollList(this, 42, 5, 5, 0, "fontBig", 13, (
                        GameScreen.centerY - 3 * BitmapFont.getLineHeight()), 150, (6 *
                        BitmapFont.getLineHeight()), true, true);
                try {
                    menu.execute();


                    // Offset 1 builds the move list. i runs from moveCodes.length down to 1, so
                    // the moveCodes rows go from 0 upward while the names come from the tail of
                    // moveNames. With 20 names and 5 rows, names 15 to 19 are used.
                    switch (menu.getSelectedOffset()) {
                        case 1: {
                            BitmapFont.selectFont("fontBig");
                            String str = BitmapFont.getString(50) + "~~";
                            for (int i = moveCodes.length; i > 0; i--) {
                                str += moveNames[moveNames.length - i] + ":~";
                                for (int j = 0; j < moveCodes[moveCodes.length -
                                        i].length; j++)
                                    str += moveCodes[moveCodes.length - i][j];
                                str += "~~";
                            }
                            showText(str, "fontBig");
                            break;
                        }

                        // Any other offset, including 1 after its text box closes, leaves state at
                        // 3, so the menu opens again on the next pass.
                        default:
                            break;
                        // Quit: marks the battle over and falls through to case 0, which resumes
                        // play so the loop can end.
                        case 4:
                            battleOver = true;
                            checkBattleEnd();
                        case 0:
                            state = 1;
                            DeviceUtil.startTimer(frameTimer);
                            DeviceUtil.startTimer(phaseTimer);
                            DeviceUtil.startTimer(pauseTimer);
                    }

                    menu.dispose();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The timers restart after every menu choice, so paused time is not counted.
                DeviceUtil.startTimer(frameTimer);
                DeviceUtil.startTimer(phaseTimer);
                DeviceUtil.startTimer(pauseTimer);
            }

            // One repaint per pass, after the update.
            flushRepaint();


            DeviceUtil.timerElapsed(frameTimer);
            // A named combo animating in phase 1 runs at 150 ms per pass; every other pass waits
            // until 80 ms.
            if (moveReady && !captured && phase == 1) {
                DeviceUtil.waitTimerUntil(frameTimer, 150);


            } else {

                DeviceUtil.waitTimerUntil(frameTimer, 80);

            }

        } while (!battleOver);


        // After the loop, checkBattleEnd sets winner for the result banner, including after a
        // quit.
        flushRepaint();
        checkBattleEnd();

        // State 2 shows the result for two seconds before active goes false.
        state = 2;
        flushRepaint();
        DeviceUtil.sleep(2000);
        active = false;
    }


    /**
     * Checks whether either unit has reached zero limit and sets the winner.
     */
    public final void checkBattleEnd() {
        // Unit 0 is checked first, so when both limits are at or below zero, unit 1 wins. When
        // neither is, winner goes back to -1 but battleOver is left unchanged.
        if (units[0].currentLimit <= 0) {
            battleOver = true;


            winner = 1;

        } else if (units[1].currentLimit <= 0) {
            battleOver = true;


            winner = 0;
        } else winner = -1;


    }


    /**
     * -1 means neither side ran out of limit.
     */
    public final byte getWinner() {
        return winner;
    }


    /**
     * Returns the index of the move code list matching the gene, or -1.
     */
    public final byte findMatch(byte[] gene) {
        // Each row starts as a match and loses it at the first position where the gene differs or
        // holds -1, so the gene must cover the whole row with real codes. For example, genes {3,
        // 1, -1} match the row {3, 1} but not {3, 1, 2}. The first matching row is returned, and
        // the gene must be at least as long as every row.
        byte match;

        if (gene != null) {
            match = -1;
            for (byte i = 0; i < moveCodes.length; i++) {
                match = i;
                for (int j = 0; j < moveCodes[i].length; j++)
                    if (gene[j] != moveCodes[i][j] || gene[j] == -1)
                        match = -1;


                if (match > -1) return match;
            }
            return match;
        } else return -1;
    }


    /**
     * Reverses the used part of the move sequence, padding the rest with -1.
     */
    public final byte[] padReversed(byte[] gene) {
        // The result has the same length as gene and starts out as all -1.
        byte[] reversed = new byte[gene.length];
        for (int i = 0; i < reversed.length; i++)
            reversed[i] = -1;


        // count walks back from the end past trailing -1 entries, stopping at index 0, so it ends
        // on the last used slot.
        int count = gene.length - 1;

        while (count > 0 && gene[count] == -1) count--;

        // Copies the first count + 1 entries in reverse, so {2, 5, 7, -1, -1} becomes {7, 5, 2,
        // -1, -1}. A gene made only of -1 stays all -1.
        for (int i = 0; i < (count + 1); i++)
            reversed[i] = gene[(count + 1) - i - 1];

        return reversed;
    }


    /**
     * Checks whether the prefix sequence appears at the base of the gene.
     */
    public final boolean isPrefix(byte[] prefix, byte[] gene) {
        // Compares position by position up to the shorter length and stops at the first -1 in
        // prefix. So {1, 2, -1} is a prefix of {1, 2, 9}, and a prefix that starts with -1 matches
        // any gene.
        int i = 0;
        for (; i < prefix.length && i < gene.length; i++)
            if (prefix[i] != -1) {
                if (prefix[i] != gene[i]) return false;
            } else break;
        return true;
    }


    /**
     * Checks whether the given move code is unlocked this round.
     */

    public final boolean isUnlocked(byte code) {


        // Code 0 and negative codes are never unlocked; codes must stay below 10, the length of
        // unlockedCodes.
        return code > 0 ? unlockedCodes[code] : false;


    }


    /**
     * Manages the tutorial hint sequence and trigger events across rounds.
     */
    public final void updateTutorial() {
        // Tutorial only (gameMode 2). Events 0 to 8 are the hints firstHintId to firstHintId + 8.
        // Event 9 is a gate set once phaseTimer passes 2000 after the first hint, and every later
        // hint waits for it.
        if (gameMode == 2) {

            // The first hint opens once; then state 4 and a restarted phaseTimer give a fresh
            // two-second intro.
            if (!triggeredEvents[0]) {

                showHint(firstHintId);
                DeviceUtil.startTimer(phaseTimer);
                state = 4;
            }
            if (!triggeredEvents[9] && DeviceUtil.timerElapsed(phaseTimer) > 2000) triggeredEvents[9] = true;


            if (triggeredEvents[9]) {
                // Hint 1 covers attacking and hint 2 covers defending; each opens the first time
                // unit 0 takes that role.
                if (units[0].human && !triggeredEvents[1]) {

                    showHint((byte) (firstHintId + 1));
                    DeviceUtil.startTimer(phaseTimer);
                }
                if (!units[0].human && !triggeredEvents[2]) {

                    showHint((byte) (firstHintId + 2));
                    DeviceUtil.startTimer(phaseTimer);
                }
                // Once unit 0, as a type 0 unit, reaches a streak of 10, hint 3 opens, and hint 4
                // also opens while it attacks.
                if (units[0].streak >= 10 && typeA == 0) {

                    if (!triggeredEvents[3]) showHint((byte) (firstHintId + 3));
                    if (units[0].human && !triggeredEvents[4]) showHint(
                            (byte) (firstHintId + 4));
                }
                // During combo entry: hint 5 when unit 0 attacks, the move list once as event 6,
                // and hint 7 when unit 0 defends.
                if (phase == 4) {


                    if (!triggeredEvents[5] && units[0].human) {
                        showHint((byte) (firstHintId + 5));
                        DeviceUtil.startTimer(phaseTimer);
                    }
                    if (!triggeredEvents[6]) {

                        if (units[0].human) {
                            // Event 6 is the move list text rather than a hint box, and it is only
                            // marked when unit 0 attacks.
                            triggeredEvents[6] = true;

                            BitmapFont.selectFont("fontBig");
                            String str = BitmapFont.getString(50) + "~~";
                            for (int i = moveCodes.length; i > 0; i--) {
                                str += moveNames[moveNames.length - i] + ":~";
                                for (int j = 0; j < moveCodes[moveCodes.length -
                                        i].length; j++)
                                    str += moveCodes[moveCodes.length - i][j];
                                str += "~~";
                            }
                            showText(str, "fontBig");
                        }
                    }


                    if (!triggeredEvents[7] && !units[0].human) {
                        showHint((byte) (firstHintId + 7));
                        DeviceUtil.startTimer(phaseTimer);
                    }
                }

                // The closing hint waits until hints 2 to 7 have all been seen and play is back in
                // the choosing phase; hint 1 is not required.
                if (!triggeredEvents[8] && triggeredEvents[7] && triggeredEvents[6] && triggeredEvents[5] && triggeredEvents[4] && triggeredEvents[3] && triggeredEvents[2] && phase == 2)
                    showHint((byte) (firstHintId + 8));
            }


        }
    }


    /**
     * Records both sides' chosen codes and enters the combo phase when requested.
     */
    public final void onPress(int codeA, int codeB) {

        // Unit 0 attacks here: codeA is its code and codeB is the defender's.
        if (units[0].human) {


            // -1 means no code has been chosen yet; only pauseTimer restarts.
            if (codeA == -1)
                DeviceUtil.startTimer(pauseTimer);
            else if (codeA == 0)
                if (units[0].streak >= 10) {

                    // Combo entry needs a streak of 10. A 0 press below that sets wrongPress, which
                    // ends the choosing phase in updateRound.
                    DeviceUtil.startTimer(phaseTimer);

                    DeviceUtil.startTimer(pauseTimer);
                    // Code 0 with enough streak switches to combo entry, and the restarted
                    // phaseTimer gives it the full timeLimitA.
                    phase = 4;

                } else
                    wrongPress = true;

            // A locked code also sets wrongPress and ends the choosing phase at once.
            if (codeA > 0) if (isUnlocked((byte) codeA))
                hitsA[codeA] = true;
            else wrongPress = true;


            // The defender's code is marked whether or not it is unlocked.
            if (codeB > 0) {

                hitsB[codeB] = true;


            }
        } else {


            // Unit 1 attacks here: codeB is its code. In this branch, a 0 press below streak 10
            // sets no flag.
            if (codeB == -1)
                DeviceUtil.startTimer(pauseTimer);
            else if (codeB == 0)
                if (units[1].streak >= 10) {

                    DeviceUtil.startTimer(phaseTimer);

                    DeviceUtil.startTimer(pauseTimer);
                    phase = 4;

                }

            if (codeB > 0) {

                // In both branches the attacker's code goes to hitsA, so paintHud colours hitsA
                // with the attacker's piece.
                if (isUnlocked((byte) codeB)) hitsA[codeB] = true;
                else  wrongPress = true;
            }


            if (codeA > 0)

                hitsB[codeA] = true;

        }


    }


    /**
     * Plays the outcome of a normal turn for the chosen codes.
     */
    public final void onTurn(int codeA, int codeB) {

        // Equal codes mean the defender guessed the attack: the turn is blocked, and the sides
        // rotate afterwards.
        pendingRestart = codeA == codeB;

        if (units[0].human) {


            // No code: miss set 45 plays, the defender gains 1 streak and the sides rotate.
            if (codeA == -1) {

                phase = 1;
                unitViews[0].setFrameSet(45, true, false);
                unitViews[1].setFrameSet(45, true, false);


                pendingRestart = true;

                units[1].streak++;
            } else if (isUnlocked((byte) codeA)) {


                phase = 1;

                // Blocked: both views play set codeA, the attacker gains 1 streak and the defender
                // gains 3.
                if (pendingRestart) {


                    unitViews[0].setFrameSet(codeA - 1 + 1, true, false);
                    unitViews[1].setFrameSet(codeA - 1 + 1, true, false);


                    units[0].streak++;
                    units[1].streak += 3;
                    message = moveNames[codeA - 1];


                } else {


                    // Landed: the defender loses 2 limit and gains 1 streak, and the attacker
                    // gains 3. pendingRestart stays false, so the same unit attacks again. For
                    // codeA 4 this plays set 32, or set 49 once the defender's limit is at or
                    // below zero.
                    units[1].defaultLimit -= 2;
                    units[0].streak += 3;
                    units[1].streak++;

                    // The finishing set is chosen from defaultLimit. checkBattleEnd reads
                    // currentLimit and only runs after updateRound calls applyLimit on both units.
                    if (units[1].defaultLimit > 0) {

                        unitViews[0].setFrameSet(codeA - 1 + 29, true, false);
                        unitViews[1].setFrameSet(codeA - 1 + 29, true, false);
                    } else {
                        unitViews[0].setFrameSet(codeA - 1 + 46, true, false);
                        unitViews[1].setFrameSet(codeA - 1 + 46, true, false);
                    }
                    message = moveNames[codeA - 1];

                }

            } else {

                // A locked code counts the same as no code.
                phase = 1;
                unitViews[0].setFrameSet(45, true, false);
                unitViews[1].setFrameSet(45, true, false);


                units[1].streak++;
                pendingRestart = true;
            }


        } else {

            // Mirrors the branch above, with unit 1 attacking and codeB as the attack.
            if (codeB == -1) {

                phase = 1;
                unitViews[0].setFrameSet(45, true, false);
                unitViews[1].setFrameSet(45, true, false);


                pendingRestart = true;

                units[0].streak++;


            } else if (isUnlocked((byte) codeB)) {
                phase = 1;

                if (pendingRestart) {
                    unitViews[0].setFrameSet(codeB - 1 + 1, true, false);
                    unitViews[1].setFrameSet(codeB - 1 + 1, true, false);


                    units[0].streak += 3;
                    units[1].streak++;
                    message = moveNames[codeB - 1];


                } else

                {


                    units[0].defaultLimit -= 2;
                    units[1].streak += 3;
                    units[0].streak++;
                    message = moveNames[codeB - 1];

                    if (units[0].defaultLimit > 0) {

                        unitViews[0].setFrameSet(codeB - 1 + 29, true, false);
                        unitViews[1].setFrameSet(codeB - 1 + 29, true, false);
                    } else {
                        unitViews[0].setFrameSet(codeB - 1 + 46, true, false);
                        unitViews[1].setFrameSet(codeB - 1 + 46, true, false);
                    }
                }

            } else {

                phase = 1;
                unitViews[0].setFrameSet(45, true, false);
                unitViews[1].setFrameSet(45, true, false);


                pendingRestart = true;
                units[0].streak++;
            }

        }


    }


    /**
     * Resolves the combo phase: compares the entered sequences and queues the resulting animations.
     */
    public final void resolveRound() {

        byte comboIndex;


        // Each combo starts out as a named result that will rotate the sides; the branches below
        // change these flags.
        captured = false;
        moveReady = true;


        // Stays true unless a hit lands, so the sides rotate after a block or a counter.
        pendingRestart = true;


        if (units[0].human) {


            // Entering the combo costs the 10 streak that onPress required.
            units[0].streak -= 10;


            // comboIndex + tileShift gives the name of the matched move.
            if ((comboIndex = findMatch(units[0].genes)) >= 0)


                message = moveNames[comboIndex + tileShift];


            // No named match: the attacker's chained codes play one after another.
            if (comboIndex == -1) {


                captured = true;

                int moveCount = 0;
                int sequenceLength = 0;
                int setOffset;
                int[] blockedCounts = new int[units[0].genes.length];

                // The defender entered the same codes from the start: a block, and the defender
                // gains 3 streak.
                if (isPrefix(units[0].genes, units[1].genes)) {
                    // setOffset is the frame-set offset for each gene: 1 for a block, 15 for a
                    // counter, 29 for a hit. Code g plays set g + setOffset - 1, and set g + 45
                    // as the finishing move.
                    setOffset = 1;
                    // Tint corner 1, with view 0 drawn with afterimages.
                    sideAIndex = 1;

                    sideBIndex = 0;

                    units[1].streak += 3;


                } else if (isPrefix(units[0].genes, padReversed(units[1].genes))) {
                    if (units[1].streak >= 10) {
                        setOffset = 15;
                        sideAIndex = 0;
                        sideBIndex = 2;
                        units[0].defaultLimit -=
                                10;


                        units[1].streak -=

                                10;
                    } else {
                        setOffset = 1;
                        units[1].streak += 3;


                    }
                } else {

                    // Neither test matched: the chain lands, each code costs the defender 2 limit,
                    // and the attacker keeps the turn.
                    setOffset = 29;
                    sideAIndex = 1;

                    sideBIndex = 0;

                    pendingRestart = false;


                }


                // A counter plays only genes[0]. Positive genes must sit together starting at
                // index 0, because the copy loop below reads genes 0 to moveCount - 1.
                for (int j = 0; (setOffset == 15) ? j < 1 : j < units[0].genes.length; j++) {
                    if (units[0].genes[j] > 0) {
                        // Before gene j is added, gene j - 1's set is shortened by the number of
                        // its entries found in blockedCodes.
                        if (j > 0) {
                            for (int k = 0; k < tileCodesA[(units[0].genes[j - 1] + setOffset) -
                                    1].length; k++) {

                                for (int x = 0; x < blockedCodes.length; x++)

                                    if (tileCodesA[(units[0].genes[j - 1] +

                                            setOffset) -
                                            1][k] == blockedCodes[x])

                                        blockedCounts[j - 1]++;
                            }


                            sequenceLength -= blockedCounts[j - 1];
                        }


                        moveCount++;

                        if (setOffset == 29)
                            units[1].defaultLimit -= 2;
                        // Once the defender's limit is at or below zero, gene j's finishing set
                        // (offset 46) replaces its normal set and the chain stops.
                        if (units[1].defaultLimit <= 0) {
                            sequenceLength += tileCodesA[(units[0].genes[j] + 46) - 1].length;

                            break;
                        }


                        // sequenceLength ends as the exact number of frames the copy loop
                        // writes. For example, sets of 6 and 5 frames where the first holds 2
                        // blocked codes give 6 - 2 + 5 = 9.
                        sequenceLength += tileCodesA[
                                (units[0].genes[j] + setOffset) - 1].length;
                    }
                }

                // Both views get arrays of the same length, filled with one shared index.
                byte[] attackFrames = new byte[sequenceLength];

                byte[] defenseFrames = new byte[sequenceLength];

                int seqIndex = 0;

                if (moveCount > 0) {
                    for (int j = 0; j < moveCount; j++) {
                        // The last move runs its full finishing set when the defender's limit is
                        // at or below zero. Every other move runs its set minus its blockedCounts
                        // entry, which is still 0 for the last move of the chain.
                        for (int k = 0; (units[1].defaultLimit <= 0 && (j == (moveCount - 1))) ? k < tileCodesA[(
                                units[0].genes[j] + 46) -
                                1].length : k < (tileCodesA[(
                                units[0].genes[j] + setOffset) - 1].length - blockedCounts[j]); k++) {

                            // This test reduces to: the defender's limit is at or below zero and
                            // this is the last move.
                            if ((units[1].defaultLimit <= 0) && (
                                    (units[1].defaultLimit > 0) || (
                                            j == (moveCount - 1)))) {

                                attackFrames[seqIndex] = tileCodesA[(
                                        units[0].genes[j] + 46) -
                                        1][k];


                                defenseFrames[seqIndex] =

                                        tileCodesB[(units[0].genes[j] + 46) -
                                                1][k];


                            } else {

                                attackFrames[seqIndex] =

                                        tileCodesA[(units[0].genes[j] + setOffset) -
                                                1][k];


                                defenseFrames[seqIndex] =

                                        tileCodesB[(units[0].genes[j] + setOffset) -
                                                1][k];


                            }

                            seqIndex++;

                        }
                    }


                    // The attacker's view gets the tileCodesA frames and the defender's view the
                    // tileCodesB frames, each played once without wrapping.
                    unitViews[0].setFrameBytes(attackFrames,
                            true, false);
                    unitViews[1].setFrameBytes(defenseFrames,
                            true, false);


                } else {
                    // No positive code was entered, so play skips straight to the rotation.
                    phase = 3;


                    switchTurnSprites();


                    moveReady = false;


                }

            } else if (isPrefix(units[0].genes, units[1].genes)) {


                // Named combo blocked: set comboIndex + tileShift + 1 plays and the defender gains
                // 2 streak.
                unitViews[0].setFrameSet(comboIndex + tileShift + 1, true, false);
                unitViews[1].setFrameSet(comboIndex + tileShift + 1, true, false);

                sideAIndex = 1;
                sideBIndex = 0;
                units[1].streak += 2;

            } else if (isPrefix(units[0].genes, padReversed(units[1].genes))) {
                // A counter plays set comboIndex + tileShift + 15.
                if (units[1].streak >= 10) {

                    unitViews[0].setFrameSet(comboIndex + 14 + tileShift + 1, true, false);


                    unitViews[1].setFrameSet(comboIndex + 14 + tileShift + 1, true, false);


                    units[1].streak -= 10;

                    units[0].defaultLimit -= 10;

                    sideAIndex = 0;
                    sideBIndex = 2;
                } else {
                    unitViews[0].setFrameSet(comboIndex +

                            tileShift + 1, true, false);
                    unitViews[1].setFrameSet(comboIndex +
                            tileShift + 1, true, false);
                    sideAIndex = 1;
                    sideBIndex = 0;

                    units[1].streak += 3;


                }
            } else {


                // Named combo lands for 11 + comboIndex damage, so match 2 costs 13.
                sideAIndex = 1;
                sideBIndex = 0;

                pendingRestart = false;



                units[1].defaultLimit -= 11 + comboIndex;


                // A landed named combo plays set comboIndex + tileShift + 29.
                unitViews[0].setFrameSet(comboIndex + tileShift + 29, true, false);


                unitViews[1].setFrameSet(comboIndex + tileShift + 29, true, false);


            }


        } else {


            // Unit 1 attacks: mirrors the branch above, with sideBIndex 1 so that view 1 gets the
            // afterimages.
            units[1].streak -= 10;

            if ((comboIndex = findMatch(units[1].genes)) >= 0)
                message = moveNames[comboIndex + tileShift];


            if (comboIndex == -1) {


                captured = true;
                int moveCount = 0;

                int sequenceLength = 0;
                int setOffset;
                int[] blockedCounts = new int[units[1].genes.length];

                if (isPrefix(units[1].genes, units[0].genes)) {
                    setOffset = 1;
                    sideAIndex = 1;

                    sideBIndex = 1;

                    units[0].streak += 3;
                } else if (isPrefix(units[1].genes,
                        padReversed(units[0].genes))) {

                    if (units[0].streak >= 10) {
                        setOffset = 15;
                        units[0].streak -= 10;
                        sideAIndex = 0;
                        sideBIndex = 2;
                        units[1].defaultLimit -= 10;
                    } else {

                        setOffset = 1;

                        units[0].streak += 3;
                    }
                } else {

                    setOffset = 29;
                    pendingRestart = false;
                    sideAIndex = 1;

                    sideBIndex = 1;
                }


                for (int j = 0; (setOffset == 15) ? j < 1 :
                        j < units[1].genes.length; j++) {
                    if (units[1].genes[j] > 0) {

                        if (j > 0) {
                            for (int k = 0; k < tileCodesA[(units[1].genes[j - 1] +
                                    setOffset) - 1].length; k++) {

                                for (int x = 0; x < blockedCodes.length; x++)

                                    if (tileCodesA[(units[1].genes[j - 1] +


                                            setOffset) -
                                            1][k] == blockedCodes[x])

                                        blockedCounts[j - 1]++;
                            }


                            sequenceLength -= blockedCounts[j - 1];
                        }


                        moveCount++;

                        if (setOffset == 29)

                            units[0].defaultLimit -= 2;

                        if (units[0].defaultLimit <= 0) {
                            sequenceLength += tileCodesA[(units[1].genes[j] + 46) - 1].length;

                            break;
                        }


                        sequenceLength += tileCodesA[(units[1].genes[j] + setOffset) - 1].length;
                    }
                }

                byte[] attackFrames = new byte[sequenceLength];

                byte[] defenseFrames = new byte[sequenceLength];

                int seqIndex = 0;
                if (moveCount > 0) {
                    for (int j = 0; j < moveCount; j++) {
                        for (int k = 0; (units[0].defaultLimit <= 0 && (j == (moveCount - 1))) ? k < tileCodesA[(
                                units[1].genes[j] + 46) -

                                1].length : k < (tileCodesA[(

                                units[1].genes[j] + setOffset) -

                                1].length - blockedCounts[j]); k++) {

                            if ((units[0].defaultLimit <= 0) && (
                                    (units[0].defaultLimit > 0) || (
                                            j == (moveCount - 1)))) {

                                attackFrames[seqIndex] = tileCodesA[(units[1].genes[j] + 46) - 1][k];

                                defenseFrames[seqIndex] = tileCodesB[(units[1].genes[j] + 46) - 1][k];

                            } else {

                                attackFrames[seqIndex] = tileCodesA[(units[1].genes[j] + setOffset) - 1][k];

                                defenseFrames[seqIndex] = tileCodesB[(units[1].genes[j] + setOffset) - 1][k];
                            }
                            seqIndex++;
                        }
                    }


                    // Here view 1 attacks, so it gets the tileCodesA frames.
                    unitViews[1].setFrameBytes(attackFrames, true, false);


                    unitViews[0].setFrameBytes(defenseFrames, true, false);


                } else {
                    phase = 3;

                    switchTurnSprites();


                    moveReady = false;


                }

            } else if (isPrefix(units[1].genes, units[0].genes)) {

                unitViews[0].setFrameSet(comboIndex + tileShift + 1, true, false);


                unitViews[1].setFrameSet(comboIndex + tileShift + 1, true, false);


                sideAIndex = 1;
                sideBIndex = 1;

                units[0].streak += 2;


            } else if (isPrefix(units[1].genes, padReversed(units[0].genes))) {
                if (units[0].streak >= 10) {

                    unitViews[0].setFrameSet(comboIndex + 14 + tileShift + 1, true, false);


                    unitViews[1].setFrameSet(comboIndex + 14 + tileShift + 1, true, false);


                    units[0].streak -= 10;

                    units[1].defaultLimit -= 10;


                    sideAIndex = 0;
                    sideBIndex = 2;


                } else {


                    unitViews[0].setFrameSet(comboIndex + tileShift + 1, true, false);


                    unitViews[1].setFrameSet(comboIndex + tileShift + 1, true, false);


                    sideAIndex = 1;
                    sideBIndex = 1;

                    units[0].streak += 3;


                }
            } else {


                sideAIndex = 1;

                sideBIndex = 1;


                pendingRestart = false;



                units[0].defaultLimit -= 11 + comboIndex;


                unitViews[0].setFrameSet(comboIndex + tileShift + 29, true, false);


                unitViews[1].setFrameSet(comboIndex + tileShift + 29, true, false);


            }
        }


        // Phase 1 plays the result; when there is nothing to play, phase 3 rotates the sides.
        if (moveReady) phase = 1;
        else phase = 3;


    }


    /**
     * Initializes a new round's animation and unlocked move sequence.
     */
    public final void startRound() {
        // Clears wrongPress and calls reset on both units for the new round.
        wrongPress = false;

        for (int i = 0; i < 2; i++)
            units[i].reset();


        // Chooses how many codes to unlock, within randomInt(3, 8).
        int unlockCount = DeviceUtil.randomInt(3, 8);


        // A fresh array, so last round's codes are locked again.
        unlockedCodes = new boolean[10];


        // unlock random move codes, never code 5
        for (int i = 0; i < unlockCount; i++) {
            int code;
            // Code 5 is never unlocked, and '5' has no key in onKeyPressed. The values
            // randomInt(1, tileShift) can return, less 5, must number at least unlockCount or this
            // retry never ends, and all must be below 10.
            do code = DeviceUtil.randomInt(1, tileShift);


            while (code == 5 || unlockedCodes[code]);

            unlockedCodes[code] = true;
        }


        // Both views go back to idle set 0, which loops.
        unitViews[0].setFrameSet(0, true, true);
        unitViews[1].setFrameSet(0, true, true);

        // Restarts the choosing window.
        DeviceUtil.startTimer(phaseTimer);
        DeviceUtil.startTimer(pauseTimer);


    }


    /**
     * Advances the current round by one update step and handles input/AI.
     */
    public final void updateRound() {


        if (!battleOver) {

            // Code markers last one tick: they are cleared here and set again by onPress in phase
            // 2. hitsB must be at least as long as hitsA.
            for (int i = 0; i < hitsA.length; i++) {
                hitsA[i] = false;
                hitsB[i] = false;
            }


            switch (phase) {


                // Phase 1: advances the turn's animation by one frame on both views.
                case 1:
                    if (!battleOver) {
                        unitViews[0].advanceFrame();
                        unitViews[1].advanceFrame();
                    }


                    // When either view runs out of frames, the turn is scored: applyLimit runs on
                    // both units, then the end check.
                    if (unitViews[0].isFinished() || unitViews[1].isFinished()) {


                        units[0].applyLimit();
                        units[1].applyLimit();


                        checkBattleEnd();


                        if (!battleOver) {


                            // Once an animation has finished, frameIndex equals frames.length, so
                            // frameIndex - 1 is the last frame played.
                            byte lastFrame0 = unitViews[0].frames[unitViews[0].frameIndex - 1];
                            byte lastFrame1 = unitViews[1].frames[unitViews[1].frameIndex - 1];

                            // A last frame of 33 or 15 on view 0 chains set 43 on view 0 and set
                            // 44 on view 1; the same frames on view 1 swap the pair. phase stays
                            // 1, so the chained sets play before the turn ends.
                            if (!(lastFrame0 ==
                                    33)

                                    && !(lastFrame0 == 15)) {
                                if (!(lastFrame1 == 33)
                                        && !(lastFrame1 == 15)) {


                                    // No hit landed and both units have limit left, so the sides
                                    // rotate.
                                    if (pendingRestart && (units[0].currentLimit > 0) && (
                                            units[1].currentLimit > 0)) {
                                        phase = 3;


                                        switchTurnSprites();


                                        pendingRestart = false;
                                        moveReady = false;
                                    } else {


                                        // A hit landed and the attacker keeps the turn: both views
                                        // flip their facing and park on their last frame, and a
                                        // new round starts in phase 2.
                                        unitViews[0].toggleFacing();


                                        unitViews[1].toggleFacing();


                                        unitViews[0].frameIndex = unitViews[0].frames.length - 1;

                                        unitViews[1].frameIndex = unitViews[1].frames.length - 1;


                                        pendingInput = -1;

                                        DeviceUtil
                                                .startTimer(phaseTimer);

                                        DeviceUtil
                                                .startTimer(pauseTimer);


                                        moveReady = false;


                                        phase = 2;


                                        startRound();
                                    }
                                } else {

                                    unitViews[1].setFrameSet(
                                            43, true, false);

                                    unitViews[0].setFrameSet(
                                            44, true, false);


                                    moveReady = false;
                                }
                            } else {

                                unitViews[0].setFrameSet(
                                        43, true, false);


                                unitViews[1].setFrameSet(
                                        44, true, false);


                                moveReady = false;
                            }
                        } else {


                            // Battle over: each view parks on its last frame so drawFrame keeps a
                            // valid index while the result shows.
                            unitViews[0].frameIndex = unitViews[0].frames.length - 1;


                            unitViews[1].frameIndex = unitViews[1].frames.length - 1;


                        }
                    }


                    // goalTile on the human-flagged unit's view, or threatTile on the other view,
                    // starts the hit effect and vibration, plus the hit sound when soundOn is set.
                    if ((units[0].human && unitViews[0].frames[unitViews[0].frameIndex] == goalTile) ||

                            (units[1].human && unitViews[1].frames[unitViews[1].frameIndex] == goalTile) ||

                            (units[0].human && unitViews[1].frames[unitViews[1].frameIndex] == (threatTile)) ||

                            (units[1].human && unitViews[0].frames[unitViews[0].frameIndex] == (threatTile))) {


                        DeviceUtil.vibrate(300);

                        if (soundOn)
                            DeviceUtil.playSound("hit.ws", false);

                        // paintHit then plays the effect from frame 0 over the following paints.
                        hitFrames = 0;
                        return;
                    }


                    break;
                // Phase 2: both strategies receive the pending key and then choose their codes.
                case 2: {

                    message = "";


                    units[0].setNext(pendingInput);

                    units[1].setNext(pendingInput);


                    // The attacker chooses first, against the defender's current code. The
                    // defender only chooses once the attacker holds an unlocked positive code.
                    // Both get two thirds of timeLimitB, which is 2800 ms for 4200.
                    if (units[0].human) {

                        units[0].choose(units[1].gene,


                                unlockedCodes, (int) DeviceUtil.timerElapsed(phaseTimer),


                                timeLimitB * 2 / 3);


                        if (isUnlocked(units[0].gene) &&

                                (units[0].gene > 0))
                            units[1].choose(

                                    units[0].gene, unlockedCodes, (int) DeviceUtil.timerElapsed(phaseTimer),


                                    timeLimitB * 2 / 3);


                    } else if (units[1].human) {
                        units[1].choose(

                                units[0].gene, unlockedCodes, (int) DeviceUtil.timerElapsed(phaseTimer),


                                timeLimitB * 2 / 3);


                        if (isUnlocked(units[1].gene) &&

                                (units[1].gene > 0))
                            units[0].choose(

                                    units[1].gene, unlockedCodes, (int) DeviceUtil.timerElapsed(phaseTimer),


                                    timeLimitB * 2 / 3);


                    }


                    // Marks both codes for paintHud and handles code 0 and locked codes.
                    onPress(units[0].gene, units[1].gene);
                    // The turn resolves when timeLimitB passes, when the defender has chosen, or
                    // when a wrong press set wrongPress. Until then the idle animation runs.
                    if ((DeviceUtil.timerElapsed(phaseTimer) > timeLimitB) || (
                            units[0].human && (units[1].gene != -1)) || (
                            units[1].human && (units[0].gene != -1)) || wrongPress) {

                        // The current frame is drawn before onTurn swaps in new animation sets.
                        flushRepaint();

                        onTurn(units[0].gene,

                                units[1].gene);


                    } else {

                        // Still waiting, so both views keep playing their idle loop.
                        unitViews[0].advanceFrame();


                        unitViews[1].advanceFrame();


                    }


                    // This tick has consumed the key.
                    pendingInput = -1;

                }


                break;
                // Phase 3: the rotation plays, and when view 0 finishes, the attacking and
                // defending roles swap.
                case 3: {

                    message = "";

                    unitViews[0].advanceFrame();


                    unitViews[1].advanceFrame();


                    if (unitViews[0].isFinished()) {
                        pendingRestart = false;


                        // Side, sprite and human flag swap together, because setFrameSet, drawing
                        // and the strategies all read them.
                        if (unitViews[0].isSideA) {
                            unitViews[0].setSide(false);

                            unitViews[0].sprite =

                                    defenseSprite;

                            units[0].human = false;

                            unitViews[1].setSide(true);

                            unitViews[1].sprite =

                                    attackSprite;

                            units[1].human = true;


                        } else {

                            unitViews[0].setSide(true);

                            unitViews[0].sprite =

                                    attackSprite;

                            units[0].human = true;

                            unitViews[1].setSide(false);

                            unitViews[1].sprite =

                                    defenseSprite;

                            units[1].human = false;


                        }


                        // The idle set is chosen after the sprite swap, so each view reads the
                        // correct table.
                        unitViews[0].setFrameSet(0, true, true);


                        unitViews[1].setFrameSet(0, true, true);


                        units[0].reset();

                        units[1].reset();


                        pendingInput = -1;


                        // Both views face the same way after the swap. They face right with
                        // transform 0 when view 0's facingRight equals isSideA, otherwise left
                        // with transform 2.
                        if (unitViews[0].facingRight) {
                            if (unitViews[0].isSideA) {
                                unitViews[0].facingRight = true;

                                unitViews[1].facingRight = true;

                                unitViews[0].transform = 0;


                                unitViews[1].transform = 0;


                            } else {

                                unitViews[0].facingRight = false;


                                unitViews[1].facingRight = false;


                                unitViews[0].transform = 2;


                                unitViews[1].transform = 2;


                            }
                        } else if (unitViews[0].isSideA) {

                            unitViews[0].facingRight = false;


                            unitViews[1].facingRight = false;


                            unitViews[0].transform = 2;


                            unitViews[1].transform = 2;


                        } else {

                            unitViews[0].facingRight = true;


                            unitViews[1].facingRight = true;


                            unitViews[0].transform = 0;


                            unitViews[1].transform = 0;


                        }


                        // A new round begins with the swapped roles.
                        phase = 2;


                        startRound();
                    }
                }


                break;
                // Phase 4: combo entry continues until timeLimitA passes.
                case 4:

                    message = "";


                    // Key 0 opened the combo, so it is not passed on as a code.
                    if (pendingInput != 0) {

                        units[0].setNext(pendingInput);



                        units[1].setNext(pendingInput);

                    }


                    pendingInput = -1;


                    // After two thirds of timeLimitA (3333 ms for 5000), only the non-human unit
                    // keeps filling, against the human unit's genes. Before that, both units fill
                    // against each other.
                    if (DeviceUtil.timerElapsed(phaseTimer) > ((timeLimitA * 2) / 3)) {

                        if (units[0].human) {


                            units[1].fill(
                                    units[0].genes, units[0].countPositive(), (int) DeviceUtil.timerElapsed(phaseTimer),


                                    timeLimitA * 2 / 3);


                        } else {
                            units[0].fill(
                                    units[1].genes, units[1].countPositive(), (int) DeviceUtil.timerElapsed(phaseTimer),


                                    timeLimitA * 2 / 3);


                        }
                    } else {


                        units[0].fill(
                                units[1].genes, units[1].countPositive(), (int) DeviceUtil.timerElapsed(phaseTimer),


                                timeLimitA * 2 / 3);


                        units[1].fill(
                                units[0].genes, units[0].countPositive(), (int) DeviceUtil.timerElapsed(phaseTimer),


                                timeLimitA * 2 / 3);


                    }
                    // resolveRound sets phase to 1 or 3, so it runs once per combo.
                    if (DeviceUtil.timerElapsed(phaseTimer) > timeLimitA) {
                        resolveRound();

                    }


                    break;
            }
        }
    }


    /**
     * Switches both units to the rotation animation and swaps their facing.
     */
    public final void switchTurnSprites() {


        // Runs once per rotation: after the first call, the sprite stays rotationSprite until
        // phase 3 swaps it back.
        if (unitViews[0].sprite != rotationSprite) {
            // Derives facingRight from transform, then flips it.
            unitViews[0].facingRight = unitViews[0].transform !=
                    2;

            // Flips view 0; view 1's facing is set from view 0 below.
            unitViews[0].toggleFacing();


            unitViews[0].sprite =

                    rotationSprite;


            unitViews[1].sprite =

                    rotationSprite;


            // resetFrames then replaces these frames with the rotation offsets, reversing the
            // sequence for the side B view.
            unitViews[0].setFrameBytes(defaultSequence, true, false);


            unitViews[1].setFrameBytes(defaultSequence, true, false);

            unitViews[0].resetFrames();

            unitViews[1].resetFrames();


            // The views end up facing each other. The side A view faces right with transform 0
            // when view 0 faced right after the flip; otherwise side A faces left.
            if (unitViews[0].facingRight) {
                if (unitViews[0].isSideA) {
                    unitViews[0].transform = 0;
                    unitViews[0].facingRight = true;

                    unitViews[1].transform = 2;
                    unitViews[1].facingRight = false;

                } else {

                    unitViews[1].transform = 0;
                    unitViews[1].facingRight = true;

                    unitViews[0].transform = 2;
                    unitViews[0].facingRight = false;

                }
            } else if (unitViews[0].isSideA) {

                unitViews[0].transform = 2;
                unitViews[1].transform = 0;

                unitViews[0].facingRight = false;
                unitViews[1].facingRight = true;

            } else {

                unitViews[0].transform = 0;
                unitViews[1].transform = 2;

                unitViews[0].facingRight = true;
                unitViews[1].facingRight = false;

            }
        }
    }


    /**
     * Draws the scoreboard and remaining limits for both sides per frame.
     */
    public final void paintHud(Graphics g) {


        // Clamps before drawing: limits to at least 0, and streaks to between 0 and 20. These
        // writes change the units' own values, not just the drawing.
        units[0].currentLimit = (units[0].currentLimit < 0) ? 0 : units[0].currentLimit;


        units[1].currentLimit = (units[1].currentLimit < 0) ? 0 : units[1].currentLimit;

        units[0].streak = (units[0].streak < 0) ? 0 : units[0].streak;

        units[1].streak = (units[1].streak < 0) ? 0 : units[1].streak;


        units[0].streak = (units[0].streak > 20) ? 20 : units[0].streak;

        units[1].streak = (units[1].streak > 20) ? 20 : units[1].streak;


        // left power bar
        g.setColor(units[0].streak * 3, units[0].streak * 5, 0x64 + units[0].streak);


        // Turns white on blink frames once the streak reaches 10, the amount a combo needs.
        if ((units[0].streak >= 10) && blink)
            g.setColor(0xFFFFFF);


        // Bars are 3 px per point, so a full streak of 20 is 60 px, the span the right-hand bars
        // count back from. The inner 3 px bar is inset by 1 px; at streak 0 its width is -2 and
        // fillRect draws nothing.
        g.fillRect(barXs[1], barYs[1], units[0].streak * 3, 5);


        // Inner colour: a streak of 10 gives (60, 100, 255).
        g.setColor(units[0].streak * 6, units[0].streak * 10, 0xFF);


        if ((units[0].streak >= 10) && blink)
            g.setColor(0xFFFFFF);


        g.fillRect(barXs[1] + 1, barYs[1] + 1, units[0].streak * 3 - 2, 3);


        interfaceSprite.drawFrame(g, 1, barXs[5], barYs[5], 0, 0);
        // right power bar


        g.setColor(units[1].streak * 3, units[1].streak * 5,

                0x64 + units[1].streak);

        if ((units[1].streak >= 10) && blink)
            g.setColor(0xFFFFFF);


        // Grows leftward from barXs[3] + 60: a streak of 12 gives x = 174 + 60 - 36 = 198 and a
        // width of 36.
        g.fillRect(((barXs[3] + 60) - (units[1].streak * 3)), barYs[3], units[1].streak * 3, 5);


        g.setColor(units[1].streak * 6, units[1].streak * 10, 0xFF);


        if ((units[1].streak >= 10) && blink)
            g.setColor(0xFFFFFF);


        g.fillRect(((barXs[3] + 60) - (units[1].streak * 3)) + 1, barYs[3] + 1, units[1].streak * 3 - 2, 3);


        interfaceSprite.drawFrame(g, 3, barXs[7], barYs[7], 0, 0);


        // left limit bar
        g.setColor(units[0].currentLimit > 10 ? 0xAA00 : 0xAA0000);


        // Green above 10 limit, red at 10 or less, and white on blink frames at 5 or less.
        if (blink && units[0].currentLimit <= 5)
            g.setColor(0xFFFFFF);


        g.fillRect(barXs[0], barYs[0], units[0].currentLimit * 3, 5);


        g.setColor(units[0].currentLimit > 10 ? 0xFF00 : 0xFF0000);


        if (blink && units[0].currentLimit <= 5)
            g.setColor(0xFFFFFF);


        g.fillRect(barXs[0] + 1, barYs[0] + 1, units[0].currentLimit * 3 - 2, 3);


        interfaceSprite.drawFrame(g, 0, barXs[4], barYs[4], 0, 0);


        // right limit bar
        g.setColor(units[1].currentLimit > 10 ? 0xAA00 : 0xAA0000);


        if (blink && units[1].currentLimit <= 5)
            g.setColor(0xFFFFFF);


        // Uses the same leftward rule as the streak bar, counting from barXs[2] + 60.
        g.fillRect(((barXs[2] + 60) - (units[1].currentLimit * 3)), barYs[2], units[1].currentLimit * 3, 5);


        g.setColor(units[1].currentLimit > 10 ? 0xFF00 : 0xFF0000);


        if (blink && units[1].currentLimit <= 5)
            g.setColor(0xFFFFFF);


        g.fillRect(((barXs[2] + 60) - (units[1].currentLimit * 3)) + 1, barYs[2] + 1, units[1].currentLimit * 3 - 2, 3);


        interfaceSprite.drawFrame(g, 2, barXs[6], barYs[6], 0, 0);


        // Win markers from mode: 2 or 3 on the left, 1 or 3 on the right.
        if ((mode == 2) || (mode == 3))
            winSprite.drawFrame(g, barXs[0], barYs[0] + 13, 0, 0);
        if ((mode == 1) || (mode == 3))
            winSprite.drawFrame(g, barXs[2] + interfaceSprite.getWidth(2) -
                    winSprite.getWidth() - 10, barYs[2] + 13, 0, 0);
        interfaceSprite.drawFrame(g, 4, barXs[8], barYs[8], 0, 0);
        switch (phase) {


            default:
                break;
            case 1:
                g.setColor(0xFF, 0, 0);
                break;
            case 3:
                g.setColor(0xFF, 0, 0);

                break;
        }


        // Code digits are drawn only during the choosing phase while playing.
        if ((phase == 2) && (state == 1)) {


            // While a type 0 attacker has no code yet, every unlocked code blinks in its colours.
            // Palette slots 2 and 3 take the piece's colorTable entries 3 and 2, or -1 on blink
            // frames.
            if ((units[0].human && ((typeA == 0) &&


                    (units[0].gene == -1))) ||


                    ((units[1].human) && ((typeB == 0) && (units[1].gene == -1)))) {


                BitmapFont.selectFont("fontArrow");
                int colorsB[];
                (colorsB =
                        BitmapFont.getPalette())[2] =

                        blink ? -1 :

                                colorTable[units[0].human ? unitViews[0].pieceId : unitViews[1].pieceId][3];


                colorsB[3] = blink ? -1 :


                        colorTable[units[0].human ? unitViews[0].pieceId :
                                unitViews[1].pieceId][2];

                BitmapFont.setPalette(colorsB);

                for (int i = 1; i < unlockedCodes.length; i++) {
                    if (unlockedCodes[i])


                        BitmapFont.drawText(g, tileOffsetXs[i -
                                1] + offsetX, tileOffsetYs[i - 1] + offsetY, 0,

                                "" + i);
                }
            }
            // The attacker's pressed code in steady colours; it is drawn again below with the
            // blinking palette.
            BitmapFont.selectFont("fontArrow");
            int colors[];
            (colors = BitmapFont.getPalette())[2] =

                    colorTable[units[0].human ? unitViews[0].pieceId :

                            unitViews[1].pieceId][3];


            colors[3] = colorTable[units[0].human ? unitViews[0].pieceId :

                    unitViews[1].pieceId][2];

            BitmapFont.setPalette(colors);

            for (int i = 1; i < hitsA.length; i++) {
                if (hitsA[i])


                    BitmapFont.drawText(g, tileOffsetXs[i - 1] +
                            offsetX, tileOffsetYs[i - 1] + offsetY, 0, "" + i);
            }

            BitmapFont.selectFont("fontArrow");


            int blinkColors[];
            (blinkColors =

                    BitmapFont.getPalette())[2] =

                    blink ? -1 :

                            colorTable[units[0].human ? unitViews[0].pieceId :
                                    unitViews[1].pieceId][3];


            blinkColors[3] = blink ? -1 :


                    colorTable[units[0].human ? unitViews[0].pieceId :
                            unitViews[1].pieceId][2];


            BitmapFont.setPalette(blinkColors);


            for (int i = 1; i < hitsA.length; i++) {
                if (hitsA[i])


                    BitmapFont.drawText(g, tileOffsetXs[i -
                            1] + offsetX, tileOffsetYs[i - 1] + offsetY, 0, "" + i);
            }


            // The defender's code in the defender's piece colours, shifted 2 px right and 2 px
            // down.
            BitmapFont.selectFont("fontArrow");
            int colorsA[];
            (colorsA =


                    BitmapFont.getPalette())[2] =

                    colorTable[units[1].human ? unitViews[0].pieceId :

                            unitViews[1].pieceId][3];


            colorsA[3] = colorTable[units[1].human ? unitViews[0].pieceId :

                    unitViews[1].pieceId][2];

            BitmapFont.setPalette(colorsA);

            for (int i = 1; i < hitsB.length; i++) {
                if (hitsB[i])

                    BitmapFont.drawText(g, tileOffsetXs[i - 1] +
                            offsetX + 2, tileOffsetYs[i - 1] + offsetY + 2, 0,

                            "" + i);
            }
        }

    }


    /**
     * Background for a named combo: a blue gradient mirrored from top and bottom, followed by 30
     * random light streaks.
     */
    public final void paintBackground(Graphics g) {


        int row;


        g.setColor(0xFFFFFF);

        g.fillRect(0, 0, GameScreen.screenHeight, GameScreen.screenWidth);

        // Rows run from screenHeight / 4 down to 1. scrollOffset grows by 10 per row and wraps
        // past 128, so the bands shift from frame to frame.
        for (row = GameScreen.screenHeight / 4; row > 0; row--) {
            scrollOffset += 10;
            if (scrollOffset > 128)
                scrollOffset = 0;

            int z;
            // z above 255 wraps with %; row 20 with scrollOffset 100 gives 260 % 255 = 5.
            if ((z = row * 8 + scrollOffset) > 0xFF)
                z %= 0xff;
            else if (z < 0)
                z = 0;
            // Row 5 with scrollOffset 60 gives z = 100, so the colour is (100, 100, 255).
            g.setColor(z, z, 0xFF);
            g.fillRect(0, row, GameScreen.screenWidth, 1);
            g.fillRect(0, GameScreen.screenHeight - row, GameScreen.screenWidth, 1);
        }


        // Each streak takes a random light shade, y position and height.
        for (int i = 0; i < 30; i++) {
            int c = DeviceUtil.randomInt(225, 255);

            g.setColor(c, c, 0xFF);


            g.fillRect(0, DeviceUtil.randomInt(0, GameScreen.screenHeight), GameScreen.screenWidth, DeviceUtil.randomInt(1, 3));
        }
    }


    /**
     * Clips to the background's stacked frames and draws the sky, the stage frames and the crowd
     * in that order, then restores the full screen clip.
     */
    public final void paintStage(Graphics g) {
        int bh;


        g.setClip(

                0, 0, backgroundSprite.getWidth(), (bh = (backgroundSprite.getFrameCount() *


                backgroundSprite.getHeight())));
        paintSky(g);


        for (int i = 0; i < backgroundSprite.getFrameCount(); i++)


            backgroundSprite.drawFrame(g, i, 0, i *

                    backgroundSprite.getHeight(), 0, 0);

        paintCrowd(g);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }


    /**
     * Stages 2 and 3 sway background frames 1 and 2 sideways. Stage 4 fills a light colour and
     * scrolls two rows of preStage tiles. Other stages draw nothing here.
     */
    public final void paintSky(Graphics g) {

        g.setClip(0, 0, backgroundSprite.getWidth(), backgroundSprite.getHeight() * backgroundSprite.getFrameCount());


        if ((stageId / 2 != 3)
                && (stageId / 2 !=

                2)) {

            if (stageId / 2 == 4) {
                g.setColor(0xC8FDFF);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);


                // Both cloud rows move down 1 px per frame and wrap to 0 once past centerY.
                scrollY++;
                scrollY2++;

                if (scrollY > GameScreen.centerY)
                    scrollY = 0;

                if (scrollY2 > GameScreen.centerY)
                    scrollY2 = 0;

                // Tiles preStageSprite across the screen width at the height of each row.
                for (int i = 0; i < GameScreen.screenWidth; i +=
                        preStageSprite.getWidth()) {
                    preStageSprite.drawFrame(g, i, scrollY, 0, 0);


                    preStageSprite.drawFrame(g, i, scrollY2, 0, 0);
                }
            }
        } else {


            g.setColor(0x5FC5FF);

            // scrollY steps by 1 between -4 and 4. The bounce tests use ==, so the step must be 1
            // to land exactly on them.
            scrollY += scrollDir;


            if (scrollY == -4)
                scrollDir = 1;
            else if (scrollY == 4)
                scrollDir = -1;


            for (int i = 1; i < 3; i++) {


                // Frames 1 and 2 are drawn at x = scrollY and stacked by frame height, starting 1
                // px down.
                backgroundSprite.drawFrame(g, i, scrollY,


                        (1 + i * backgroundSprite.getHeight()), 0, 0);
            }
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }


    public final void paintCrowd(Graphics g) {
        switch (stageId / 2) {
            case 0:

                // Stage 0 plays its row once, then idles at -1 until randomInt(0, 100) returns 1
                // or less; stage 1 uses the same scheme with a threshold of 20.
                if (animIndex > -1) {
                    preStageSprite.drawFrame(g, frameSequences[stageId / 2][animIndex], crowdXs[stageId / 2], crowdYs[stageId / 2], 0, 0);

                    if ((++animIndex) >= frameSequences[stageId / 2].length)
                        animIndex = -1;

                } else if (DeviceUtil.randomInt(0, 100) <= 1)
                    animIndex++;

                break;
            case 1:

                if (animIndex > -1) {
                    preStageSprite.drawFrame(g, frameSequences[stageId / 2][animIndex], crowdXs[stageId / 2], crowdYs[stageId / 2], 0, 0);

                    if ((++animIndex) >= frameSequences[stageId / 2].length)
                        animIndex = -1;
                } else
                if (DeviceUtil.randomInt(0, 100) <= 20) {
                    animIndex = 0;
                }


                break;
            case 2:

                // Stage 2 flickers frame 0, drawing it only when randomInt(0, 100) is at most 30.
                if (DeviceUtil.randomInt(0, 100) <= 30)
                    preStageSprite.drawFrame(g, 0, crowdXs[stageId / 2], crowdYs[stageId / 2], 0, 0);

                break;
            case 3:

                // Stage 3 always draws. animIndex 0 idles on the row's first frame; once nudged to
                // 1, it runs to the end of the row and wraps back to 0.
                if (animIndex > 0) {
                    if ((++animIndex) >= frameSequences[stageId / 2].length)
                        animIndex = 0;
                } else if (DeviceUtil.randomInt(0, 100) <= 1)
                    animIndex++;
                preStageSprite.drawFrame(g, frameSequences[stageId / 2][animIndex], crowdXs[stageId / 2], crowdYs[stageId / 2], 0, 0);
                break;
        }
    }


    /**
     * Draws the backdrop, any combo afterimages, and both views with the hit effect between them,
     * then the combo entry screen and the move banner.
     */
    public final void paintScene(Graphics g) {


        // A combo result is playing.
        if ((moveReady && ((phase == 1) && (state == 1)))) {

            if (!captured)

                paintBackground(g);
            else {

                paintStage(g);


                // Marks from index hintMarks.length / 2 onward are mirrored with transform 2, and
                // each mark alternates between its base frame and base + 4 every 250 ms.
                for (int i = 0; i < hintMarks.length; i++) {
                    if (hintMarks[i] > -1) {
                        if (i > (hintMarks.length / 2) - 1)


                            rodaSprite.drawFrame(g, hintMarks[i] + ((DeviceUtil.timerElapsed(phaseTimer) % 500 > 250) ? 0 : 4), letterXs[i] + offsetX, letterYs[i] + offsetY, Graphics.HCENTER | Graphics.BOTTOM,

                                    2);
                        else

                            rodaSprite.drawFrame(g, hintMarks[i] + ((DeviceUtil.timerElapsed(phaseTimer) % 500 > 250) ? 0 : 4), letterXs[i] + offsetX, letterYs[i] + offsetY, Graphics.HCENTER | Graphics.BOTTOM,

                                    0);


                    }
                }

            }

            int tempColors1[];
            // One view gets afterimages. Its palette is copied and tinted toward sideAIndex's
            // corner, then the current frame and up to 3 earlier ones are drawn, never frame 0;
            // with frameIndex 2, frames 2 and 1 are drawn. frameIndex and the palette are restored
            // afterwards.
            if (sideBIndex < 2) {
                tempColors1 = unitViews[sideBIndex].sprite.getPalette();
                int tempColors2[] = new int[tempColors1.length];
                for (int i = 0; i < tempColors1.length; i++)
                    tempColors2[i] = tempColors1[i];

                int[] tempColors3 = tintColors(tempColors2, sideAIndex);

                unitViews[sideBIndex].sprite.setPalette(tempColors3);
                int ct = unitViews[sideBIndex].frameIndex;

                for (int i = 0; (i < 4) && ((ct - i) > 0); i++) {
                    unitViews[sideBIndex].frameIndex = ct - i;
                    unitViews[sideBIndex].drawFrame(g);
                }


                unitViews[sideBIndex].frameIndex = ct;


                unitViews[sideBIndex].sprite.setPalette(tempColors1);


            } else {

                // Counter: the attacker is tinted blue (corner 1) and the defender red (corner 0),
                // with two frames each.
                int siA = units[0].human ? 0 : 1;
                int siB = units[0].human ? 1 : 0;

                tempColors1 = unitViews[siA].sprite.getPalette();
                int tempColors2[] = new int[tempColors1.length];
                for (int i = 0; i < tempColors1.length; i++)
                    tempColors2[i] = tempColors1[i];

                int[] tempColors3 = tintColors(tempColors2, 1);

                unitViews[siA].sprite.setPalette(tempColors3);

                int cA = unitViews[siA].frameIndex;


                for (int i = 0; (i < 2) && ((cA - i) > 0); i++) {
                    unitViews[siA].frameIndex = cA - i;
                    unitViews[siA].drawFrame(g);
                }


                unitViews[siA].frameIndex = cA;


                unitViews[siA].sprite.setPalette(tempColors1);


                tempColors1 = unitViews[siB].sprite.getPalette();

                tempColors2 = new int[tempColors1.length];

                for (int i = 0; i < tempColors1.length; i++)
                    tempColors2[i] = tempColors1[i];

                tempColors3 = tintColors(tempColors2, 0);

                unitViews[siB].sprite.setPalette(tempColors3);

                int cB = unitViews[siB].frameIndex;


                for (int i = 0; (i < 2) && ((cB - i) > 0); i++) {
                    unitViews[siB].frameIndex = cB - i;
                    unitViews[siB].drawFrame(g);
                }


                unitViews[siB].frameIndex = cB;


                unitViews[siB].sprite.setPalette(tempColors1);


            }
        } else {

            paintStage(g);


            for (int i = 0; i < hintMarks.length; i++) {
                if (hintMarks[i] > -1) {
                    if (i > (hintMarks.length / 2) - 1)
                        rodaSprite.drawFrame(g, hintMarks[i] + ((DeviceUtil.timerElapsed(phaseTimer) % 500 > 250) ? 0 : 4), letterXs[i] + offsetX, letterYs[i] + offsetY, Graphics.HCENTER | Graphics.BOTTOM, 2);
                    else
                        rodaSprite.drawFrame(g, hintMarks[i] + ((DeviceUtil.timerElapsed(phaseTimer) % 500 > 250) ? 0 : 4), letterXs[i] + offsetX, letterYs[i] + offsetY, Graphics.HCENTER | Graphics.BOTTOM, 0);
                }
            }
        }


        // Both views are then drawn normally over any afterimages, the side A view first, with the
        // hit effect drawn between them.
        if (unitViews[0].isSideA) {
            // side A unit is drawn first

            if ((typeA == 0) && (blink &&


                    (

                            (state == 4) ||

                            (state == 5))))


                unitViews[0].sprite.setPalette(blankIndexes);
            else

                unitViews[0].sprite.setPalette(colorTable[unitViews[0].pieceId]);

            unitViews[0].drawFrame(g);

            paintHit(g);
            if ((typeB == 0) && (blink &&

                    ((state == 4) ||

                            (state == 5))))


                unitViews[1].sprite.setPalette(blankIndexes);
            else

                unitViews[1].sprite.setPalette(colorTable[unitViews[1].pieceId]);

            unitViews[1].drawFrame(g);

        } else {

            if ((typeB == 0) && (blink &&

                    ((state == 4) ||

                            (state == 5))))


                unitViews[1].sprite.setPalette(blankIndexes);
            else

                unitViews[1].sprite.setPalette(colorTable[unitViews[1].pieceId]);

            unitViews[1].drawFrame(g);

            paintHit(g);
            if ((typeA == 0) && (blink &&

                    ((state == 4) ||

                            (state == 5))))


                unitViews[0].sprite.setPalette(blankIndexes);
            else

                unitViews[0].sprite.setPalette(colorTable[unitViews[0].pieceId]);

            unitViews[0].drawFrame(g);
        }

        // Overlays for the play, result, intro and hint states.
        if ((state == 1) || (state == 2) || (state == 4) || (state == 5)) {
            // Combo entry screen: diagonal black lines, a title, and one row per unit labelled P 1
            // and P 2, showing its entered codes in its piece colours.
            if (phase == 4) {
                g.setColor(0);
                for (int i = -GameScreen.screenWidth; i <
                        GameScreen.screenHeight; i += 2)


                    g.drawLine(0, i, GameScreen.screenWidth, i + GameScreen.screenWidth);
                BitmapFont.selectFont("fontBig");
                g.fillRect(0, (10), GameScreen.screenWidth, BitmapFont.getLineHeight());


                BitmapFont.drawText(g, GameScreen.screenWidth / 2, (10),
                        Graphics.HCENTER,

                        BitmapFont.getString(28));
                // The gene digits, skipping -1, so {3, 1, -1} reads as 31.
                String genesText = "";

                for (int i = 0; i < units[0].genes.length; i++)

                    genesText += (units[0].genes[i] >= 0) ? String.valueOf(units[0].genes[i]) : "";


                BitmapFont.selectFont("fontBig");

                g.fillRect(0, (GameScreen.centerY - 20),


                        GameScreen.screenWidth, BitmapFont.getLineHeight());

                BitmapFont.drawText(g,

                        0, (GameScreen.centerY - 20), 0,

                        "P");
                int strWidth = BitmapFont.measureWidth("P");
                BitmapFont.selectFont("fontNumbers");

                BitmapFont.drawText(g, strWidth, (GameScreen.centerY - 20), 0, " " + 1);


                BitmapFont.selectFont("fontArrow");


                int colorsD[];


                (colorsD = BitmapFont.getPalette())[2] = colorTable[unitViews[0].pieceId][3];


                colorsD[3] = colorTable[unitViews[0].pieceId][2];


                BitmapFont.setPalette(colorsD);

                BitmapFont.drawText(g, (50), GameScreen.centerY - 20, 0, genesText);

                genesText = "";


                for (int i = 0; i < units[1].genes.length; i++)

                    genesText += (units[1].genes[i] >= 0) ? String.valueOf(units[1].genes[i]) : "";


                BitmapFont.selectFont("fontBig");

                g.fillRect(0, (GameScreen.centerY + 20),


                        GameScreen.screenWidth, BitmapFont.getLineHeight());


                BitmapFont.drawText(g,

                        0, (GameScreen.centerY + 20), 0,

                        "P");
                strWidth = BitmapFont.measureWidth("P");
                BitmapFont.selectFont("fontNumbers");


                BitmapFont.drawText(g, strWidth, (GameScreen.centerY + 20), 0, " " + 2);
                BitmapFont.selectFont("fontArrow");


                int colorsC[];


                (colorsC = BitmapFont.getPalette())[2] = colorTable[unitViews[1].pieceId][3];


                colorsC[3] = colorTable[unitViews[1].pieceId][2];


                BitmapFont.setPalette(colorsC);

                BitmapFont.drawText(g, (52), GameScreen.centerY + 20, 0, genesText);
            }


            // The move name shows only in state 1.
            if (((message != null) && (message.length() > 0)) && (state == 1)) {
                BitmapFont.selectFont("fontBig");

                drawBanner(g, barXs[9], barYs[9], message);
            }
        }
    }


    /**
     * Advances one frame per paint until the frame count is reached. When view 0 faces left, x is
     * mirrored from stageWidth and the frame is flipped with transform 2.
     */
    public final void paintHit(Graphics g) {


        if (hitFrames < hitSprite.getFrameCount()) {
            if (unitViews[0].facingRight)


                hitSprite.drawFrame(g, hitFrames, offsetX + iconX, offsetY + iconY, 0, 0);
            else


                hitSprite.drawFrame(g, hitFrames, offsetX + stageWidth -
                        iconX - hitSprite.getWidth(), offsetY + iconY, 0, 2);


            hitFrames++;
        }
    }


    /**
     * Hatches a band one line high with diagonal black lines, rules it in green above and below,
     * and centers str on x.
     */
    public final void drawBanner(Graphics g, int x, int y, String str) {
        BitmapFont.selectFont("fontBig");


        int lineHeight = BitmapFont.getLineHeight();

        g.setColor(0);
        for (int i = 0; i < GameScreen.screenWidth - lineHeight; i += 2)


            g.drawLine(i, y + lineHeight, i + lineHeight, y);
        g.setColor(0x009900);
        g.drawLine(0, y, GameScreen.screenWidth, y);
        g.drawLine(0, y + lineHeight, GameScreen.screenWidth, y + lineHeight);
        g.setColor(0);
        BitmapFont.drawText(g, x, y, Graphics.HCENTER, str);
    }


    public final void render(Graphics g, boolean clean) {
        blink = !blink;


        switch (state) {
            case 0:


                paintScene(g);


                // Loading banner shown while init runs.
                drawBanner(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 3,

                        BitmapFont.getString(46));
                break;

            case 1:
            case 5:

                paintScene(g);
                // The HUD is hidden during combo entry and while a named combo plays.
                if (((!moveReady || (moveReady && captured))) && (phase != 4))

                    paintHud(g);
                // gameMode 0 draws a blinking prompt built from strings 9 and 38.
                if ((gameMode == 0) && blink) {

                    BitmapFont.selectFont("fontSmall");
                    BitmapFont.drawText(g, GameScreen.centerX, 35, Graphics.HCENTER | Graphics.VCENTER,


                            BitmapFont.getString(9) + '~' + BitmapFont.getString(38));
                }
                break;

            case 2:
                paintScene(g);

                BitmapFont.selectFont("fontBig");


                // The name comes from the unit with more remaining limit; when the limits are
                // equal, view 1's piece is named. With no winner, string 81 shows at mid height
                // instead.
                if (winner != -1)


                    drawBanner(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 3,


                            ((units[0].currentLimit > units[1].currentLimit) ? unitNames[unitViews[0].pieceId] : unitNames[unitViews[1].pieceId]) + " " + BitmapFont.getString(82));
                else


                    drawBanner(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2,

                            BitmapFont.getString(81));

                break;
            case 3:

                paintScene(g);
                break;

            case 4:

                paintScene(g);
                if ((!moveReady || (moveReady && captured)))


                    paintHud(g);
                // Intro: string 79 with the round number for the first 1000 ms, then string 80.
                if (DeviceUtil.timerElapsed(phaseTimer) > 1000)


                    drawBanner(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 3,

                            BitmapFont.getString(80));
                else {


                    drawBanner(g, GameScreen.screenWidth / 2, GameScreen.screenHeight / 4,

                            BitmapFont.getString(79));

                    // Centers the round digit just past string 79 plus a space: a 240 px screen
                    // and 80 px of text give x = 160.
                    int strWidth = (GameScreen.screenWidth +


                            BitmapFont.measureWidth(BitmapFont.getString(79) + " "))

                            / 2;


                    BitmapFont.selectFont("fontNumbers");
                    // Round number from mode: 0 is round 1, 1 or 2 is round 2, and any other value
                    // is round 3.
                    BitmapFont.drawText(g, strWidth, GameScreen.screenHeight / 4,
                            Graphics.HCENTER,

                            (mode == 2 || mode == 1) ? "2" : ((mode == 0) ? "1" : "3"));
                }

                if ((gameMode == 0) && blink) {


                    BitmapFont.selectFont("fontSmall");
                    BitmapFont.drawText(g, GameScreen.centerX, 35, Graphics.HCENTER | Graphics.VCENTER,


                            BitmapFont.getString(9) + '~' + BitmapFont.getString(38));
                }
                break;

            default:
                break;
        }
    }


    /**
     * Changes source in place and returns the same array.
     */
    public final int[] tintColors(int[] source, int corner) {
        for (int j = 0; j < source.length; j++) {


            // transparent entries are left untouched
            if (source[j] != 0) {


                int red, green, blue;
                red = (source[j] >> 16) & 0xFF;
                green = (source[j] >> 8) & 0xFF;

                blue = source[j] & 0xFF;

                // Corner 0 sets red to 200 and corner 1 sets blue to 200; the other channels are
                // halved, and alpha is forced to 0xFF. With corner 0, 0xFF8040 becomes 0xFFC84020.
                red = (corner == 0) ? 200 : red / 2;
                green /= 2;
                blue = (corner == 1) ? 200 : blue / 2;

                source[j] = 0xFF000000 | ((red > 0xFF ? 0xFF : red) << 16) |


                        ((green > 0xFF ? 0xFF : green) << 8) | ((blue >
                        0xFF) ? 0xFF : blue);


            }
        }
        return source;
    }


    /**
     * Handles keypad input during the battle.
     */
    public final void onKeyPressed(int keyCode, int action) {


        // Every press clears the previous key first, so a key without a case cancels a pending
        // code.
        pendingInput = -1;
        if ((gameMode == 1) || (gameMode == 2)) {
            switch (keyCode) {
                // Key codes -7 and -6 open the pause menu through state 3.
                case -7:


                case -6:
                    state = 3;

                    break;

                // Digit keys become codes; key 5 has no case.
                case Canvas.KEY_NUM9:
                    pendingInput = 9;


                    break;
                case Canvas.KEY_NUM8:
                    pendingInput = 8;

                    break;
                case Canvas.KEY_NUM7:

                    pendingInput = 7;

                    break;
                case Canvas.KEY_NUM6:
                    pendingInput = 6;

                    break;
                case Canvas.KEY_NUM4:
                    pendingInput = 4;

                    break;
                case Canvas.KEY_NUM3:
                    pendingInput = 3;

                    break;
                case Canvas.KEY_NUM2:
                    pendingInput = 2;


                    break;
                case Canvas.KEY_NUM1:
                    pendingInput = 1;

                    break;
                case Canvas.KEY_NUM0:
                    pendingInput = 0;

                    break;

                default:
                    break;

            }
        } else {
            // Outside gameModes 1 and 2, any of the listed keys ends the battle.
            switch (keyCode) {
                case Canvas.KEY_POUND:


                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                case -7:


                case -6:

                    battleOver = true;
                    break;
            }
        }
    }


    public final void onKeyReleased(int keyCode, int action) {

    }


    /**
     * BattleUnit.setFrameSet compares a view's sprite with this one to choose the tileCodesA rows.
     */
    static final GlyphSet getAttackSprite(BattleScene scene) {
        return scene.attackSprite;
    }


    /**
     * BattleUnit.setFrameSet compares a view's sprite with this one to choose the tileCodesB rows.
     */
    static final GlyphSet getDefenseSprite(BattleScene scene) {
        return scene.defenseSprite;
    }
}
