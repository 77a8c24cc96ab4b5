/*
 * Runs the game's front end. onRun shows the logos and loads data, then loops through a blinking
 * title screen, a main menu and the chosen kind of match until the exit item is picked. Each
 * ScrollList it creates calls back into accepts, exit and enter. Those callbacks store the
 * player's choices in menuChoice and selectedTeam, and onRun reads them after the main menu
 * returns. The integer state picks what render draws, and the key handlers drive the title loop
 * through skipRequested and longPressed. Five setting bytes live in game.cfg: they are read at
 * start and written after each option change and at shutdown.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Each ScrollList built here gets this object as its first argument, so the menus call back into
 * accepts, exit and enter below.
 */
public final class LeagueGame extends GameComponent implements Stage {
    /**
     * The menu area starts ten pixels below centerY and runs to the bottom edge; with centerY 104
     * and screenHeight 208, menuTop is 114 and menuHeight is 94.
     */
    private static final int menuTop;
    private static final int menuWidth;
    private static final int menuHeight;
    /**
     * Indexed by languageIndex in the order the language menu lists them; entry 0 is loaded to
     * show that menu before any language has been chosen.
     */
    private static final String[] languageFiles = {
        "ing.str",
        "esp.str",
        "por.str",
        "ale.str",
        "ita.str",
        "fra.str"
    };
    /**
     * Set once in onRun from DeviceUtil.randomInt(0, 4) and passed to playSound whenever the music
     * is restarted.
     */
    private static String stageFile;
    /**
     * Base difficulty values picked by difficultyIndex; the options menu cycles that index modulo
     * this length, and random matches draw each side's value between the first and last entry.
     */
    private static final byte[] difficultySteps;

    /**
     * Picks what render draws: 1 the logos, 2 the title with its prompt, 3 the menu backdrop, 5
     * only text 41 while a match is set up.
     */
    private int state;
    private ScrollList mainMenu;
    private ScrollList playMenu;
    private ScrollList optionsMenu;
    private ScrollList helpMenu;
    private ScrollList languageMenu;
    private GlyphSet logoScreen;
    private GlyphSet screen;
    /**
     * Not written to game.cfg; the sound menu in showIntro sets it at every start, and options
     * item 2 changes it together with expertMode.
     */
    public static boolean musicOn;
    /**
     * Gates text 5 before season and chosen matches, and the tutorial value passed to BattleScene.
     */
    private static boolean subtitlesOn;
    public static boolean effectsOn;
    public static boolean expertMode;
    /**
     * Set by any key other than star; it ends the title loop and hides the prompt, and onRun
     * clears it each time the title screen is entered.
     */
    private boolean skipRequested;
    private boolean exitRequested;
    /**
     * A negative value read from game.cfg means no language was ever chosen, so showIntro asks for
     * one.
     */
    private int languageIndex;
    /**
     * The logos.mbi frame being shown; showIntro also passes it to setScreen to choose which
     * resources load behind that logo.
     */
    private byte logoIndex;
    private int blinkPhase;
    private boolean longPressed;
    /**
     * A timer handle from allocateTimer, not a time value; it is restarted for logo timing and for
     * the star hold, and freed in shutdown.
     */
    private int startTime;
    private byte difficultyIndex;
    /**
     * Non-null only while a match runs; every play method disposes it and sets it back to null
     * afterwards.
     */
    public BattleScene currentGame;
    /**
     * Item index last accepted in the play menu; onRun maps 0 to a season, 1 to a single series, 2
     * to a random match and 3 to a demo.
     */
    private int menuChoice;
    /**
     * Index into BattleScene.unitNames for the player's side.
     */
    private byte selectedTeam;
    /**
     * Milliseconds since the title screen was entered or the last demo started, counted in 50 ms
     * ticks.
     */
    private int idleTime;

    static {
        // These depend on GameScreen's sizes, so GameScreen must have them set before this class
        // is first used.
        menuTop = GameScreen.centerY + 10;
        menuWidth = GameScreen.screenWidth - 20;
        menuHeight = GameScreen.screenHeight - menuTop;
        difficultySteps = new byte[] {
            20,
            30,
            40,
            50,
            60
        };
    }

    /**
     * Body of the component: the intro runs once, then each pass of the outer loop shows the title
     * until a key other than star is pressed, runs the main menu and acts on the chosen item. Any
     * Throwable ends the loop, and shutdown always runs last.
     */
    public final void onRun() throws Exception {
        try {
            stageFile = "stage" + DeviceUtil.randomInt(0, 4) + ".ms";
            this.showIntro();
            this.active = true;
            DeviceUtil.playSound(stageFile, true);

            do {
                this.state = 2;
                this.skipRequested = false;
                this.longPressed = false;
                this.idleTime = 0;
                // active is cleared while the title image is swapped and set again once the new
                // GlyphSet exists.
                this.active = false;
                this.screen.release();
                this.screen = new GlyphSet("title.mbi");
                this.active = true;

                do {
                    // blinkPhase steps through 0, 50, ..., 750 once every 50 ms tick. render shows
                    // the prompt while it is below 400, so the prompt is on for 8 ticks and off
                    // for 8.
                    this.blinkPhase = (this.blinkPhase + 50) % 800;
                    this.idleTime += 50;
                    // The star key held for more than three seconds on the title screen shows
                    // text 35. longPressed is then cleared, so one hold shows the dialog only
                    // once.
                    if (this.longPressed && DeviceUtil.timerElapsed(this.startTime) > 3000L) {
                        BitmapFont.selectFont("fontBig");
                        new OptionSelector(BitmapFont.getString(35), false, 39, 1,
                            GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                            GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2,
                            GameScreen.screenWidth * 3 / 4,
                            GameScreen.screenHeight * 3 / 4,
                            "fontSmall", 0, 1).execute();
                        this.longPressed = false;
                    }

                    // after ten idle seconds on the title screen a demo match is played
                    if (this.idleTime > 10000) {
                        this.idleTime = 0;
                        this.playDemoMatch();
                        // A demo ends with resumeTitleMenu, which loads titleMenu.mbi, so the
                        // title image has to be loaded again here.
                        this.screen.release();
                        this.screen = new GlyphSet("title.mbi");
                    } else {
                        requestRepaint();
                        DeviceUtil.sleep(50L);
                    }
                } while (!this.skipRequested);

                // The menu uses a different backdrop than the title, and render's state 3 draws
                // whatever screen holds.
                this.screen.release();
                this.screen = new GlyphSet("titleMenu.mbi");
                this.mainMenu.execute();

                // The main menu offset decides what happens next; offsets 1 and 3 (options and
                // help) were already handled inside accepts, so they go straight back to the
                // title.
                switch (this.mainMenu.getSelectedOffset()) {
                    case 0:
                        // Each continue jumps to the outer loop's exitRequested check and then
                        // back to the title screen.
                        switch (this.menuChoice) {
                            case 0:
                                if (subtitlesOn) {
                                    new OptionSelector(BitmapFont.getString(5), false, 39, 1,
                                        GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                                        GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2,
                                        GameScreen.screenWidth * 3 / 4,
                                        GameScreen.screenHeight * 3 / 4,
                                        "fontSmall", 0, 1).execute();
                                }
                                playSeason();
                                continue;
                            case 1:
                                if (subtitlesOn) {
                                    new OptionSelector(BitmapFont.getString(5), false, 39, 1,
                                        GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                                        GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2,
                                        GameScreen.screenWidth * 3 / 4,
                                        GameScreen.screenHeight * 3 / 4,
                                        "fontSmall", 0, 1).execute();
                                }
                                playChosenMatch();
                                continue;
                            case 2:
                                playRandomMatch();
                                continue;
                            case 3:
                                playDemoMatch();
                                continue;
                            default:
                                continue;
                        }
                    case 1:
                    case 3:
                    default:
                        break;
                    case 2:
                        new OptionSelector(BitmapFont.getString(35), false, 39, 1,
                            GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                            GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2,
                            GameScreen.screenWidth * 3 / 4,
                            GameScreen.screenHeight * 3 / 4,
                            "fontSmall", 0, 1).execute();
                        break;
                    case 4:
                        // Only main menu item 4 ends the outer loop.
                        this.exitRequested = true;
                        break;
                }
            } while (!this.exitRequested);
        } catch (Throwable error) {
            // Any error, including the "GAME CONTROLLER" exception from a match, lands here and
            // goes on to shutdown.
            this.active = false;
            error.printStackTrace();
        }

        this.shutdown();
    }

    /**
     * Plays a season against shuffled opponents. Each opponent is a best-of-three series; winning
     * a series moves to the next opponent with a higher difficulty. Losing a series offers a retry
     * of the same opponent. The season ends as champion after six series wins or once the list
     * runs out, and any other result returns to the menu.
     */
    private void playSeason() throws Exception {
        byte difficulty = difficultySteps[this.difficultyIndex];
        // Starts as 0, 1, 2, ... so the shuffle below is a permutation of every team.
        byte[] opponents = new byte[BattleScene.unitNames.length];

        int round;
        byte temp;
        for (round = 0; round < BattleScene.unitNames.length; ++round) {
            opponents[round] = (byte) round;
        }

        // shuffle the order of opponents
        for (round = BattleScene.unitNames.length * 5; round > 0; --round) {
            // Five random swaps per team; with 9 teams that is 45 swaps of two indices drawn from
            // 0 to 8.
            byte idx1 = (byte) DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1);
            byte idx2 = (byte) DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1);
            temp = opponents[idx1];
            opponents[idx1] = opponents[idx2];
            opponents[idx2] = temp;
        }

        round = 0;
        // Once the player's own team has been passed, round runs one ahead of the number of
        // opponents beaten, and this flag corrects the count.
        boolean skipIdx = false;

        while (true) {
            // the player's own team is skipped in the opponent order
            if (this.selectedTeam == opponents[round]) {
                skipIdx = true;
                ++round;
            }

            // Champion when the list is used up or six opponents are beaten; with the own team
            // skipped at index 2, the check passes at round 7 because 7 - 1 = 6.
            if (round >= BattleScene.unitNames.length || round - (skipIdx ? 1 : 0) >= 6) {
                OptionSelector championDialog = new OptionSelector(BitmapFont.getString(49), true, 39, 1,
                    GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                    GameScreen.centerY - BitmapFont.getLineHeight() * 6 / 2,
                    GameScreen.screenWidth * 3 / 4,
                    BitmapFont.getLineHeight() * 6,
                    "fontBig", 0, 1);
                championDialog.execute();
                championDialog.clearOptions();
                return;
            }

            BitmapFont.selectFont("fontBig");
            OptionSelector matchIntro;
            (matchIntro = new OptionSelector(BattleScene.unitNames[this.selectedTeam] + "~" +
                BitmapFont.getString(48) + "~" +
                BattleScene.unitNames[opponents[round]], true, 39, 1,
                GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                GameScreen.centerY - BitmapFont.getLineHeight() * 6 / 2,
                GameScreen.screenWidth * 3 / 4,
                BitmapFont.getLineHeight() * 6,
                "fontBig", 0, 1)).execute();
            matchIntro.clearOptions();
            // Switching to state 5 and flushing a repaint before pauseScreen releases the image
            // means render draws only text 41, never the released screen.
            this.state = 5;
            flushRepaint();
            this.active = false;
            this.pauseScreen();

            // Series score for the current opponent; both reset for each new opponent and on each
            // retry.
            byte wins = 0;
            byte losses = 0;

            int tutorial;
            do {
                // the tutorial is only shown in the very first game of the season
                tutorial = round + (skipIdx ? 0 : 1) == 1 ? 1 : 0;
                boolean showTutorial = tutorial != 0 && subtitlesOn;
                showTutorial = showTutorial && wins == 0 && losses == 0;
                // The seventh argument encodes the score as 2 * wins + losses, so one win and one
                // loss gives 3; the eighth is 2 when the tutorial is shown and 1 otherwise.
                this.currentGame = new BattleScene(this.selectedTeam, (byte) 0, (byte) 0,
                    opponents[round], (byte) 1, difficulty,
                    (byte) (2 * wins + losses),
                    showTutorial ? (byte) 2 : (byte) 1,
                    this.difficultyIndex, expertMode);

                try {
                    this.currentGame.execute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The original exception is printed and replaced, and the new one propagates
                    // to onRun's catch.
                    throw new Exception("GAME CONTROLLER");
                }

                this.state = 2;
                // Winner 0 counts a win and 1 a loss; any other value sets losses to 3, which ends
                // the series and, because losses is not 2, returns straight to the menu below.
                if (this.currentGame.getWinner() == 0) {
                    ++wins;
                } else if (this.currentGame.getWinner() == 1) {
                    ++losses;
                } else {
                    losses = 3;
                }

                this.currentGame.dispose();
                this.currentGame = null;
            } while (wins < 2 && losses < 2);

            // Pairs with pauseScreen above: it reloads the menu backdrop and restarts the music.
            this.resumeTitleMenu();
            this.active = true;
            if (wins >= 2) {
                ++round;
                // Integer division spreads an extra 40 over the opponents; with 9 teams each
                // series won adds 40 / 8 = 5, so starting at 30 the sixth opponent is played at
                // 55.
                difficulty += 40 / (BattleScene.unitNames.length - 1);
                if (round != BattleScene.unitNames.length) {
                    continue;
                }

                matchIntro = new OptionSelector(BitmapFont.getString(49), true, 39, 1,
                    GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                    GameScreen.centerY - BitmapFont.getLineHeight() * 6 / 2,
                    GameScreen.screenWidth * 3 / 4,
                    BitmapFont.getLineHeight() * 6,
                    "fontBig", 0, 1);
                matchIntro.execute();
                matchIntro.clearOptions();
                return;
            }

            // Only an ordinary two-loss series reaches the retry question; winner codes other than
            // 0 and 1 left losses at 3.
            if (losses != 2) {
                return;
            }

            OptionSelector retryDialog;
            (retryDialog = new OptionSelector(BitmapFont.getString(40), true, 26, 2,
                GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2,
                GameScreen.screenWidth * 3 / 4,
                GameScreen.screenHeight * 3 / 4,
                "fontBig", 0, 1)).execute();
            // Choosing anything other than option 1 repeats the loop with the same round, so the
            // same opponent is faced again with a fresh series.
            if (retryDialog.getSelected() != 1) {
                retryDialog.clearOptions();
                continue;
            }

            retryDialog.clearOptions();
            return;
        }
    }

    /**
     * Plays one best-of-three series for selectedTeam against a random opponent, then returns to
     * the menu with no retry and no next round.
     */
    private void playChosenMatch() throws Exception {
        byte opponent;
        // Keeps drawing until the opponent differs from the player's team.
        for (opponent = this.selectedTeam; opponent == this.selectedTeam; opponent = (byte) DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1)) {
        }

        this.state = 5;
        flushRepaint();
        this.active = false;
        this.pauseScreen();

        byte wins = 0;
        byte losses = 0;

        int difficulty;
        do {
            // Read on every game, so the series always uses the current difficultyIndex step.
            difficulty = difficultySteps[this.difficultyIndex];
            boolean tutorial = subtitlesOn && wins == 0 && losses == 0;
            this.currentGame = new BattleScene(this.selectedTeam, (byte) 0, (byte) 0,
                opponent, (byte) 1, (byte) difficulty,
                (byte) (2 * wins + losses),
                tutorial ? (byte) 2 : (byte) 1,
                this.difficultyIndex, expertMode);

            try {
                this.currentGame.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new Exception("GAME CONTROLLER");
            }

            this.state = 2;
            if (this.currentGame.getWinner() == 0) {
                ++wins;
            } else if (this.currentGame.getWinner() == 1) {
                ++losses;
            } else {
                losses = 3;
            }

            this.currentGame.dispose();
            this.currentGame = null;
        } while (wins < 2 && losses < 2);

        this.resumeTitleMenu();
        this.active = true;
        this.state = 2;
    }

    /**
     * Plays one match between two distinct random teams; each side's difficulty is drawn
     * separately between the lowest and highest step.
     */
    private void playRandomMatch() throws Exception {
        int home;
        int away;
        for (away = home = DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1); away == home; away = DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1)) {
        }

        this.state = 5;
        flushRepaint();
        this.active = false;
        this.pauseScreen();
        // Both sides use 0 and 1 as their second arguments as in the player's games, with a zero
        // score and a last argument of 2.
        this.currentGame = new BattleScene((byte) home, (byte) 0,
            (byte) DeviceUtil.randomInt(difficultySteps[0], difficultySteps[difficultySteps.length - 1]),
            (byte) away, (byte) 1,
            (byte) DeviceUtil.randomInt(difficultySteps[0], difficultySteps[difficultySteps.length - 1]),
            (byte) 0, (byte) 2, this.difficultyIndex, expertMode);
        this.currentGame.execute();
        this.currentGame.dispose();
        this.currentGame = null;
        this.resumeTitleMenu();
        this.active = true;
        this.state = 2;
    }

    /**
     * Plays one match between two distinct random teams, both with 1 as their second argument and
     * 60 as their difficulty, and 0 as the eighth argument; used after title idling, from play
     * menu item 3 and from enter.
     */
    private void playDemoMatch() throws Exception {
        byte home;
        byte away;
        for (away = home = (byte) DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1); away == home; away = (byte) DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1)) {
        }

        this.state = 5;
        flushRepaint();
        this.active = false;
        this.pauseScreen();
        this.currentGame = new BattleScene(home, (byte) 1, (byte) 60, away, (byte) 1,
            (byte) 60, (byte) 0, (byte) 0, this.difficultyIndex, expertMode);
        this.currentGame.execute();
        this.currentGame.dispose();
        this.currentGame = null;
        this.resumeTitleMenu();
        this.active = true;
        this.state = 2;
    }

    /**
     * Reads brasil.dat into BattleScene's static tables in a fixed order that has to match the
     * file byte for byte. Lists are count-prefixed with a signed byte, strings are a length byte
     * followed by one byte per character, and single bytes read without being stored are skipped
     * fields. Every later screen that uses team or move names depends on this running first.
     */
    public final void loadGameData() throws Exception {
        DataInputStream stream = DeviceUtil.openResource("brasil.dat");
        stream.readByte();
        stream.readByte();
        // scrollOffset is assigned again further on from a later byte of the stream, and that
        // later value is the one kept.
        BattleScene.scrollOffset = stream.readByte();

        BattleScene.firstHintId = stream.readByte();
        BattleScene.offsetX = stream.readByte();
        BattleScene.offsetY = stream.readByte();
        BattleScene.stageWidth = stream.readShort();
        stream.readShort();

        // Counts are signed bytes, so each list can hold at most 127 entries; unitNames' length
        // sets how many teams every play mode draws from.
        byte nameCount = stream.readByte();
        BattleScene.unitNames = new String[nameCount];

        byte i;
        char[] name;
        for (i = 0; i < nameCount; i++) {
            // Each character is one byte widened to char, so only single-byte characters survive.
            name = new char[stream.readByte()];
            for (byte j = 0; j < name.length; j++) {
                name[j] = (char) stream.readByte();
            }
            BattleScene.unitNames[i] = new String(name);
        }

        nameCount = stream.readByte();
        BattleScene.moveNames = new String[nameCount];

        for (i = 0; i < nameCount; i++) {
            name = new char[stream.readByte()];
            for (byte j = 0; j < name.length; j++) {
                name[j] = (char) stream.readByte();
            }
            BattleScene.moveNames[i] = new String(name);
        }

        BattleScene.tileShift = stream.readByte();
        BattleScene.scrollOffset = stream.readByte();
        stream.readByte();
        BattleScene.threatTile = stream.readByte();
        BattleScene.goalTile = stream.readByte();
        stream.readByte();

        nameCount = stream.readByte();
        BattleScene.blockedCodes = new byte[nameCount];
        for (i = 0; i < nameCount; i++) {
            BattleScene.blockedCodes[i] = stream.readByte();
        }

        // i is reused here as the row count of colorTable, followed by a column count, and then
        // rows * cols four-byte ints.
        i = stream.readByte();
        byte cols = stream.readByte();
        BattleScene.colorTable = new int[i][cols];

        int j;
        for (int rows = 0; rows < i; rows++) {
            for (j = 0; j < cols; j++) {
                BattleScene.colorTable[rows][j] = stream.readInt();
            }
        }

        // Each move has its own code list with its own length byte; the help pages print these
        // next to moveNames.
        nameCount = stream.readByte();
        BattleScene.moveCodes = new byte[nameCount][];
        for (i = 0; i < nameCount; i++) {
            byte lineLen = stream.readByte();
            BattleScene.moveCodes[i] = new byte[lineLen];
            for (j = 0; j < lineLen; j++) {
                BattleScene.moveCodes[i][j] = stream.readByte();
            }
        }

        // A single byte before each X/Y table pair is read and dropped before that pair's count.
        stream.readByte();
        nameCount = stream.readByte();
        BattleScene.sideAXs = new byte[nameCount];

        for (i = 0; i < nameCount; i++) {
            BattleScene.sideAXs[i] = stream.readByte();
        }

        // Parallel to sideAXs: the same count gives the same index for each X offset and its Y
        // offset.
        BattleScene.sideAYs = new byte[nameCount];
        for (i = 0; i < nameCount; i++) {
            BattleScene.sideAYs[i] = stream.readByte();
        }

        stream.readByte();
        nameCount = stream.readByte();
        BattleScene.rotationXs = new byte[nameCount];

        for (i = 0; i < nameCount; i++) {
            BattleScene.rotationXs[i] = stream.readByte();
        }

        BattleScene.rotationYs = new byte[nameCount];
        for (i = 0; i < nameCount; i++) {
            BattleScene.rotationYs[i] = stream.readByte();
        }

        stream.readByte();
        nameCount = stream.readByte();
        BattleScene.sideBXs = new byte[nameCount];

        for (i = 0; i < nameCount; i++) {
            BattleScene.sideBXs[i] = stream.readByte();
        }

        BattleScene.sideBYs = new byte[nameCount];
        for (i = 0; i < nameCount; i++) {
            BattleScene.sideBYs[i] = stream.readByte();
        }

        stream.readByte();
        nameCount = stream.readByte();
        BattleScene.tileOffsetXs = new byte[nameCount];

        for (i = 0; i < nameCount; i++) {
            BattleScene.tileOffsetXs[i] = stream.readByte();
        }

        BattleScene.tileOffsetYs = new byte[nameCount];
        for (i = 0; i < nameCount; i++) {
            BattleScene.tileOffsetYs[i] = stream.readByte();
        }

        nameCount = stream.readByte();
        BattleScene.tileCodesA = new byte[nameCount][];
        for (i = 0; i < nameCount; i++) {
            byte lineLen = stream.readByte();
            BattleScene.tileCodesA[i] = new byte[lineLen];
            for (j = 0; j < lineLen; j++) {
                BattleScene.tileCodesA[i][j] = stream.readByte();
            }
        }

        nameCount = stream.readByte();
        BattleScene.tileCodesB = new byte[nameCount][];
        for (i = 0; i < nameCount; i++) {
            byte lineLen = stream.readByte();
            BattleScene.tileCodesB[i] = new byte[lineLen];
            for (j = 0; j < lineLen; j++) {
                BattleScene.tileCodesB[i][j] = stream.readByte();
            }
        }

        // One more skipped byte, then a plain count-prefixed byte list; nothing is read after it.
        stream.readByte();
        nameCount = stream.readByte();
        BattleScene.defaultSequence = new byte[nameCount];

        for (i = 0; i < nameCount; i++) {
            BattleScene.defaultSequence[i] = stream.readByte();
        }
        stream.close();
    }

    /**
     * Loads what should be ready once logo number logo has been shown: 0 loads the title image and
     * the big font, 1 loads the other three fonts, and any other value loads nothing. Errors are
     * printed rather than thrown.
     */
    public final void setScreen(int logo) {
        try {
            switch (logo) {
                case 0:
                    this.screen = new GlyphSet("title.mbi");
                    BitmapFont.loadFont("fontBig");
                    break;
                case 1:
                    BitmapFont.loadFont("fontArrow");
                    BitmapFont.loadFont("fontSmall");
                    BitmapFont.loadFont("fontNumbers");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows each logo frame for at least two seconds while loading resources, then loads the game
     * data and settings, asks for a language if none is stored, and asks whether music should
     * play. It leaves mainMenu built and the fonts and strings loaded, which the title loop in
     * onRun needs.
     */
    private void showIntro() throws Exception {
        this.active = true;
        this.state = 1;
        subtitlesOn = true;
        effectsOn = true;
        // The same handle later times the star-key hold on the title screen.
        this.startTime = DeviceUtil.allocateTimer();
        this.logoScreen = new GlyphSet("logos.mbi");
        this.logoIndex = 0;

        // each logo stays for at least two seconds while resources are loaded
        while (this.logoIndex < this.logoScreen.getFrameCount()) {
            DeviceUtil.startTimer(this.startTime);
            flushRepaint();
            // Resources load right after the timer restarts, so their load time counts toward the
            // two seconds rather than adding to them.
            this.setScreen(this.logoIndex);

            // Checked every 300 ms, so a logo can stay up to about 300 ms past the two seconds.
            do {
                flushRepaint();
                DeviceUtil.sleep(300L);
            } while (DeviceUtil.timerElapsed(this.startTime) < 2000L);

            ++this.logoIndex;
        }

        this.logoScreen.release();
        this.logoScreen = null;
        DeviceUtil.startTimer(this.startTime);
        this.loadGameData();
        this.active = false;
        BitmapFont.selectFont("fontBig");
        // The mfs.bin store is written only when ConfigFile reports it invalid; the index is then
        // read either way.
        if (!ConfigFile.isValid()) {
            ConfigFile.writeStore("mfs.bin", 1);
        }

        ConfigFile.readIndex();
        ConfigFile configFile = new ConfigFile("game.cfg");
        configFile.load();
        DataInputStream stream = configFile.openInput();
        // Five bytes in this order; saveConfig writes the same order.
        effectsOn = stream.readByte() != 0;
        subtitlesOn = stream.readByte() != 0;
        expertMode = stream.readByte() != 0;
        this.difficultyIndex = stream.readByte();
        this.languageIndex = stream.readByte();

        // no language stored yet: ask the player to choose one
        if (this.languageIndex < 0) {
            BitmapFont.loadStrings(languageFiles[0]);
            BitmapFont.selectFont("fontBig");
            this.active = true;
            this.state = 3;
            // Built with fixed placement (y 50, height 150) rather than the menu area, and
            // labelled from the first language file's strings.
            this.languageMenu = new ScrollList(this, 29, languageFiles.length,
                languageFiles.length, 0, "fontBig", 10, 50, menuWidth, 150, true, true);
            this.languageMenu.execute();
            this.active = false;
            this.languageIndex = this.languageMenu.getSelectedOffset();
        }

        BitmapFont.loadStrings(languageFiles[this.languageIndex]);
        configFile.save();
        // Five items built from text 0 onward; the last constructor argument 10000 is also passed
        // to the play, options and help menus.
        this.mainMenu = new ScrollList(this, 0, 5, 5, 0, "fontBig", 10, menuTop,
            menuWidth, menuHeight, true, true, 10000);
        // Three items from text 25 with offset 1 preselected; only offset 0 turns music on.
        ScrollList soundMenu = new ScrollList(this, 25, 3, 3, 1, "fontBig", 10, menuTop,
            menuWidth, menuHeight, true, true);
        this.active = true;
        this.state = 3;
        soundMenu.execute();
        musicOn = soundMenu.getSelectedOffset() == 0;
        soundMenu.dispose();
        this.active = false;
        // The music setting is applied to DeviceUtil before the first playSound.
        DeviceUtil.setMusicEnabled(musicOn);
        if (musicOn) {
            DeviceUtil.playSound(stageFile, true);
        }

        DeviceUtil.setVibrationEnabled(effectsOn);
    }

    /**
     * Must be followed by resumeTitleMenu, because screen still points at the released image until
     * that method replaces it.
     */
    private void pauseScreen() {
        this.screen.release();
        DeviceUtil.stopSound();
    }

    private void resumeTitleMenu() throws Exception {
        this.screen = new GlyphSet("titleMenu.mbi");
        if (musicOn) {
            DeviceUtil.playSound(stageFile, true);
        }
    }

    /**
     * Releases sound, the timer, the fonts and the menus; saveConfig runs before ConfigFile.close
     * because it reads and saves game.cfg through ConfigFile.
     */
    private void shutdown() {
        DeviceUtil.stopSound();
        DeviceUtil.freeTimer(this.startTime);
        BitmapFont.unloadFont("fontBig");
        BitmapFont.unloadFont("fontArrow");
        BitmapFont.unloadFont("fontSmall");
        BitmapFont.unloadFont("fontNumbers");
        this.saveConfig();
        ConfigFile.close();
        if (this.mainMenu != null) this.mainMenu.dispose();
        if (this.screen != null) this.screen.release();
    }

    /**
     * Rewrites all five setting bytes; any exception is swallowed, so a failed write leaves the
     * earlier stored values in place.
     */
    private void saveConfig() {
        try {
            ConfigFile configFile = new ConfigFile("game.cfg");
            configFile.load();
            DataOutputStream stream = configFile.openOutput();
            stream.writeByte(effectsOn ? 1 : 0);
            stream.writeByte(subtitlesOn ? 1 : 0);
            stream.writeByte(expertMode ? 1 : 0);
            stream.writeByte(this.difficultyIndex);
            stream.writeByte(this.languageIndex);
            configFile.save();
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws one frame for the current state over a near-black fill; state 5 draws only text 41 and
     * never touches screen, which is released while a match runs.
     */
    public final void render(Graphics g, boolean redraw) {
        g.setColor(0x010101);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        switch (this.state) {
            case 1:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (this.logoScreen != null) {
                    this.logoScreen.drawFrame(g, this.logoIndex, GameScreen.centerX, GameScreen.centerY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
                break;
            case 2:
                if (this.screen != null) {
                    // The frames of screen are laid side by side, frame i at x = width * i, so a
                    // three-frame image 60 wide covers 0 to 180.
                    for (int i = 0; i < this.screen.getFrameCount(); ++i) {
                        this.screen.drawFrame(g, i, this.screen.getWidth() * i, 0, Graphics.TOP | Graphics.LEFT, 0);
                    }
                }

                // blinking prompt on the title screen
                if (this.blinkPhase < 400 && !this.skipRequested) {
                    BitmapFont.drawTextById(g, GameScreen.centerX, menuTop * 5 / 4, Graphics.HCENTER | Graphics.VCENTER, 38);
                }
                break;
            case 3:
                if (this.screen != null) {
                    for (int i = 0; i < this.screen.getFrameCount(); ++i) {
                        this.screen.drawFrame(g, i, this.screen.getWidth() * i, 0, Graphics.TOP | Graphics.LEFT, 0);
                    }
                }
                break;
            case 5:
                BitmapFont.drawTextById(g, GameScreen.centerX, GameScreen.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.VCENTER, 41);
        }
    }

    /**
     * Star starts the hold timer only on the title screen; it never sets skipRequested, so holding
     * it does not leave the title.
     */
    public final void onKeyPressed(int keyCode, int gameKey) {
        if (keyCode == Canvas.KEY_STAR) {
            if (this.state == 2) {
                this.longPressed = true;
                DeviceUtil.startTimer(this.startTime);
            }
        } else {
            this.skipRequested = true;
        }
    }

    /**
     * Any key release cancels a star hold, even if the released key is not star.
     */
    public final void onKeyReleased(int keyCode, int gameKey) {
        this.longPressed = false;
    }

    /**
     * Only the options menu is handled: its first four labels are rebuilt from the current
     * settings, using the same text ids that accepts uses after each toggle.
     */
    public final void exit(ScrollList menu) throws Exception {
        if (menu == this.optionsMenu) {
            menu.items[0] = BitmapFont.getString(12) + BitmapFont.getString(subtitlesOn ? 26 : 27);
            menu.items[1] = BitmapFont.getString(20 + this.difficultyIndex);
            menu.items[2] = BitmapFont.getString(14) + BitmapFont.getString(musicOn ? (expertMode ? 77 : 78) : 76);
            menu.items[3] = BitmapFont.getString(15) + BitmapFont.getString(effectsOn ? 26 : 27);
        }
    }

    /**
     * Handles a chosen item for each menu this class owns. Main menu items open sub-menus, and
     * choosing a sub-menu's last item re-expands the main menu and returns false. Play items store
     * the team and menuChoice. Option items change one setting, relabel it, usually save, and
     * return false. Help items show text pages. Any path that does not return early returns true.
     */
    public final boolean accepts(ScrollList menu, int itemIndex) throws Exception {
        if (menu == this.mainMenu) {
            switch (itemIndex) {
                case 0:
                    // Each sub-menu collapses its parent first and re-expands it only on the way
                    // back.
                    menu.collapse();
                    this.playMenu = new ScrollList(this, 6, 5, 5, 0, "fontBig", 10,
                        menuTop, menuWidth, menuHeight, true, true, 10000);

                    try {
                        this.playMenu.execute();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw new Exception("PLAY");
                    }

                    // Offset 4 of the play menu returns here with false instead of true.
                    if (this.playMenu.getSelectedOffset() == 4) {
                        this.playMenu.dispose();
                        menu.expand();
                        return false;
                    }

                    this.playMenu.dispose();
                    break;
                case 1:
                    menu.collapse();
                    this.optionsMenu = new ScrollList(this, 12, 6, 6, 0, "fontBig", 10,
                        menuTop, menuWidth, menuHeight, true, true, 10000);
                    this.optionsMenu.execute();

                    if (this.optionsMenu.getSelectedOffset() == 5) {
                        this.optionsMenu.dispose();
                        menu.expand();
                        return false;
                    }

                    this.optionsMenu.dispose();
                    break;
                case 3:
                    menu.collapse();
                    this.helpMenu = new ScrollList(this, 73, 3, 3, 0, "fontBig", 10,
                        menuTop, menuWidth, menuHeight, true, true, 10000);
                    this.helpMenu.execute();

                    if (this.helpMenu.getSelectedOffset() == 2) {
                        this.helpMenu.dispose();
                        menu.expand();
                        return false;
                    }

                    this.helpMenu.dispose();
            }
        } else if (menu == this.playMenu) {
            TeamSelector team;

            switch (itemIndex) {
                case 0:
                    menu.collapse();
                    team = new TeamSelector("fontBig", 10, menuTop * 4 / 3, menuWidth,
                        menuHeight * 2 / 5, true, true);
                    team.execute();
                    this.selectedTeam = (byte) team.getSelectedIndex();
                    team.dispose();
                    // An index at or past the team count from the selector is treated as backing
                    // out, so no match mode is stored.
                    if (this.selectedTeam >= BattleScene.unitNames.length) {
                        menu.expand();
                        return false;
                    }
                    break;
                case 1:
                    // Items 1 and 2 both draw a random team for the player.
                    this.selectedTeam = (byte) DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1);
                case 2:
                    this.selectedTeam = (byte) DeviceUtil.randomInt(0, BattleScene.unitNames.length - 1);
                case 3:
                case 4:
                default:
                    break;
            }

            // Stored even for items 3 and 4; onRun plays a demo for 3 and does nothing for 4.
            this.menuChoice = itemIndex;
        } else if (menu == this.optionsMenu) {
            switch (itemIndex) {
                case 0:
                    subtitlesOn = !subtitlesOn;
                    menu.items[0] = BitmapFont.getString(12) + BitmapFont.getString(subtitlesOn ? 26 : 27);
                    this.saveConfig();
                    return false;
                case 1:
                    // Five steps: index 4 wraps to 0, and the label uses texts 20 to 24.
                    this.difficultyIndex = (byte) ((this.difficultyIndex + 1) % difficultySteps.length);
                    menu.items[1] = BitmapFont.getString(20 + this.difficultyIndex);
                    this.saveConfig();
                    return false;
                case 2:
                    // cycles: music with expert mode -> music only -> off -> back on
                    if (musicOn) {
                        if (expertMode) {
                            expertMode = false;
                        } else {
                            musicOn = false;
                            DeviceUtil.stopSound();
                            DeviceUtil.setMusicEnabled(musicOn);
                        }
                    } else {
                        expertMode = true;
                        musicOn = true;
                        DeviceUtil.setMusicEnabled(musicOn);
                        DeviceUtil.playSound(stageFile, true);
                    }

                    // Unlike the other option items, this one does not call saveConfig, and
                    // musicOn is not among the saved bytes anyway.
                    menu.items[2] = BitmapFont.getString(14) + BitmapFont.getString(musicOn ? (expertMode ? 77 : 78) : 76);
                    return false;
                case 3:
                    effectsOn = !effectsOn;
                    menu.items[3] = BitmapFont.getString(15) + BitmapFont.getString(effectsOn ? 26 : 27);
                    DeviceUtil.setVibrationEnabled(effectsOn);
                    this.saveConfig();
                    return false;
                case 4:
                    menu.collapse();
                    BitmapFont.selectFont("fontBig");
                    // After a new language is loaded, both the options menu and the main menu
                    // reload so their labels come from the new string file.
                    this.languageMenu = new ScrollList(this, 29, languageFiles.length,
                        languageFiles.length, 0, "fontBig", 10, menuTop, menuWidth,
                        menuHeight, true, true, 10000);
                    this.languageMenu.execute();
                    this.languageIndex = this.languageMenu.getSelectedOffset();
                    BitmapFont.loadStrings(languageFiles[this.languageIndex]);
                    this.languageMenu.dispose();
                    menu.reload();
                    this.mainMenu.reload();
                    menu.expand();
                    this.saveConfig();
                    return false;
            }
        } else if (menu == this.helpMenu) {
            switch (itemIndex) {
                case 0:
                    menu.collapse();
                    BitmapFont.selectFont("fontSmall");

                    // Nine pages, each taken from text i + firstHintId, except page 6, which is
                    // built from the move table. Choice 1 on any page leaves early.
                    for (int i = 0; i < 9; i++) {
                        String page;
                        if (i != 6) {
                            page = BitmapFont.wrapText(BitmapFont.getString(i + BattleScene.firstHintId),
                                GameScreen.screenWidth * 3 / 4);
                        } else {
                            // the seventh page lists every move with its key codes
                            BitmapFont.selectFont("fontBig");
                            // index counts down from the move count, so length - index walks the
                            // moves from the first to the last; with 3 moves it reads 0, 1, 2.
                            int index = BattleScene.moveCodes.length;
                            page = BitmapFont.getString(50) + "~~";

                            while (index > 0) {
                                page += BattleScene.moveNames[BattleScene.moveNames.length - index] + ":~";

                                for (int k = 0; k < BattleScene.moveCodes[BattleScene.moveCodes.length - index].length; k++) {
                                    // Codes are appended as decimal numbers with no separator, so
                                    // codes 2 and 6 print as 26.
                                    page += BattleScene.moveCodes[BattleScene.moveCodes.length - index][k];
                                }

                                page += "~~";
                                index--;
                            }
                        }

                        OptionSelector pageDialog;
                        (pageDialog = new OptionSelector(page, false, 18, 2,
                            GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                            GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2,
                            GameScreen.screenWidth * 3 / 4,
                            GameScreen.screenHeight * 3 / 4,
                            i != 6 ? "fontSmall" : "fontBig", 0, 1, 0, false, false)).execute();
                        int selected = pageDialog.getSelected();
                        pageDialog.clearOptions();
                        // Choosing option 1 on any page stops paging and returns to the help menu
                        // with false.
                        if (selected == 1) {
                            menu.expand();
                            return false;
                        }
                    }
                    break;
                case 1:
                    menu.collapse();
                    BitmapFont.selectFont("fontBig");
                    // Builds the same move list as page 6 above, but wraps it to three quarters of
                    // the screen width before showing it.
                    int count = BattleScene.moveCodes.length;
                    String moveList = BitmapFont.getString(50) + "~~";

                    while (count > 0) {
                        moveList += BattleScene.moveNames[BattleScene.moveNames.length - count] + ":~";

                        for (int q = 0; q < BattleScene.moveCodes[BattleScene.moveCodes.length - count].length; q++) {
                            moveList += BattleScene.moveCodes[BattleScene.moveCodes.length - count][q];
                        }

                        moveList += "~~";
                        count--;
                    }

                    new OptionSelector(BitmapFont.wrapText(moveList, GameScreen.screenWidth * 3 / 4),
                        false, 39, 1,
                        GameScreen.centerX - GameScreen.screenWidth * 3 / 4 / 2,
                        GameScreen.centerY - GameScreen.screenHeight * 3 / 4 / 2,
                        GameScreen.screenWidth * 3 / 4,
                        GameScreen.screenHeight * 3 / 4,
                        "fontBig", 0, 1, 0, false, false).execute();
            }
        }

        return true;
    }

    /**
     * Shrinks the given menu around a demo match and restores it afterwards; the match itself
     * swaps the screen and music.
     */
    public final void enter(ScrollList menu) throws Exception {
        menu.collapse();
        this.playDemoMatch();
        menu.expand();
    }
}
