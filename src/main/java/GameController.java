/*
 * Runs the game as a numbered state machine. Each update() reads the pending key action and routes
 * it to the pause overlay or the current state. It then switches states through leaveState, a
 * loading transition spread over several frames and enterState, and finally ticks the active scene
 * graph. paint() draws that screen, the rank badge and the soft keys. Buttons report presses back
 * through onAction, which mostly sets the next state for the following update. Localised text is
 * read by index from a language file held in memory, and level scores and stars are loaded and
 * saved as a small versioned record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController implements ActionListener, Updatable {

    /**
     * Music and effect resources indexed by logical sound slot. Slot 1 is requested in state 12,
     * slots 2 and 3 in states 14 and 15, and slot 4 is played on every enterState. Each slot is
     * turned into a loaded id through soundIds before it is played.
     */
    private static String[] soundPaths = {"/theme.mid", "/ingame.mid", "/win_fx.mid", "/lose_fx.mid", "/menu_sfx.mid",
            "/place_item_sfx.mid"};
    /**
     * Passed to GameConfig.loadSounds together with soundPaths, position for position, but only
     * for slots whose sound mapping points at themselves.
     */
    private static boolean[] soundFlags = {false, false, false, false, true, true};
    /**
     * Maps a logical sound slot to the id GameConfig plays. It is filled on boot frame 6. When
     * GameConfig.singleMusicTrack is set, slots 1 to 3 map to 0, so every music request plays the
     * first track.
     */
    private static int[] soundIds = new int[6];
    /**
     * Filled by loadLanguage only when GameConfig.cacheStrings is set. It then holds strings 0 to
     * 477 so that getString can skip the byte stream.
     */
    private static String[] menuStrings;
    // left and right soft key string ids, two entries per state
    private int[] softKeyTable = {-1, -1, -1, -1, 1, -1, 7, 8, -1, -1, 1, 6, 1, 11, -1, 11, -1, 11, 7, 8, 7, 8, -1, -1, -2, -2, 1,
            11, 23, 20, 23, 6, 20, 11, 20, 11, 20, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Each entry is a resource path for one BitmapFont slot. In this code, fonts[0] draws the soft
     * key labels and fonts[1] draws the score and the screen titles.
     */
    private static String[] fontPaths = {"/small", "/big", "/medium"};
    public static final BitmapFont[] fonts = new BitmapFont[3];
    /**
     * The state number is used directly as a case in update, enterState, leaveState and onAction.
     * It is also an index into softKeyTable, which holds 44 entries and so covers states 0 to 21.
     * A new state therefore needs its own pair in that table.
     */
    private int state = 0;
    /**
     * A value of -1 means no switch is requested. Input handling, onAction and goTo only write
     * this field, and the next update performs the switch. Several writes in one frame therefore
     * leave only the last one in effect.
     */
    private int next = -1;
    /**
     * Back in states 17, 20 and 21 returns here. buildTitledScreen also reads it to choose the
     * side from which its panel slides in.
     */
    private int previousState = -1;
    private int pending = -1;
    private int pendingRequest = -1;
    private DisplayInfo midletHost;
    /**
     * This is the key action read by update. In the code, 5 acts as confirm and 6 as back, 1 and 2
     * cycle the held item or the stage cursor in the puzzle, and 3 and 4 move puzzle focus. It is
     * reset to 0 at many points so that a press is handled only once.
     */
    int action;
    int keyCode;
    private SceneNode screen;
    /**
     * Non-null only while the pause menu is open. While it is set, input and ticking go to it and
     * not to the state's screen.
     */
    private SceneNode overlay;
    private Image[] softKeyImages;
    private boolean[] softKeyVisible;
    private String[] softKeyLabels;
    /**
     * Copies of the soft keys taken when the overlay opens. closeOverlay writes them back, because
     * changeSubState overwrites the live ones.
     */
    private boolean[] savedSoftKeyVisible;
    private String[] savedSoftKeyLabels;
    private PuzzleScreen puzzleScreen;
    private static GameController instance;
    /**
     * True from the moment a switch is taken until the loading steps finish and enterState has
     * run. During that time key actions are ignored and paint draws only the spinner.
     */
    private boolean inTransition;
    private boolean overlayActive;
    /**
     * Records which overlay page is shown: 0 is the pause list, 6 the sound toggle and 9 the quit
     * panel. changeSubState uses it to clear the old page.
     */
    private int overlayState;
    private int nextOverlay = -1;
    /**
     * Counts frames spent in the current transition. Loaders switch on it to do one step per
     * frame, and paint uses it to rotate the spinner.
     */
    private int frameCounter;
    private int frameLimit;
    /**
     * Bit 1 makes paint fill the whole display with backgroundColor first. State 12 clears the bit
     * on entry.
     */
    private int frameFlags;
    private long stateStartTime;
    private long lastFrameTime;
    private long timeInState;
    /**
     * Milliseconds between the last two updates. It is zeroed after a long stall, and PuzzleScreen
     * reads it to run its countdowns.
     */
    public long frameDelta;
    private int backgroundColor;
    private boolean soundEnabled = false;
    private int currentMusic = -1;
    private boolean musicLoop = false;
    /**
     * Toggled by a code entered on the about screen. When set, isLevelUnlocked reports every level
     * as open.
     */
    private boolean unlockAll = false;
    /**
     * Toggled by a second code on the about screen. When set, puzzle setup grants a fixed set of
     * six power-ups in place of the level's own list.
     */
    public boolean freePowerUps = false;
    public boolean leftKeyPressed;
    public boolean rightKeyPressed;
    /**
     * Both values are set in enterState(4) from checkBuyOption. hasMoreGames adds an extra
     * main-menu entry and governs states 20 and 21, and hasExitOption governs the exit splash in
     * state 19.
     */
    private boolean hasMoreGames = false;
    private boolean hasExitOption = false;
    private boolean isDemo = false;
    private String moreGamesLabel;
    private String moreGamesUrl;
    private String version;
    /**
     * Shown on the win and lose screens (states 14 and 15). The score is drawn multiplied by ten,
     * as in the level list.
     */
    public byte lastRank;
    public short lastScore;
    private SceneNode menuNode;
    /**
     * playlist[world][slot] holds level resource names, and scores and stars share the same shape.
     * loadPlaylist builds all three, and loadProgress and saveProgress require that shape to match
     * the saved record.
     */
    private String[][] playlist = null;
    short[][] scores = null;
    byte[][] stars = null;
    /**
     * Packs a level as world in the upper 16 bits and slot in the low byte. For example, world 1
     * slot 2 is 65538, which is decoded as 65538 >> 16 = 1 and 65538 & 0xff = 2.
     */
    int level;
    /**
     * Indices into localeIds for the languages offered in state 2, in the order they are listed.
     */
    private int[] languageChoices;
    private static byte[] stringData;
    private static byte languageIndex = 0;
    private static DataInputStream stringStream;
    /**
     * The position of each locale is the language index used everywhere. It picks the file suffix
     * and the column of languageLabels, and index 1 also triggers GameConfig.applyLanguageQuirks.
     */
    private static String[] localeIds = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};
    /**
     * Row 0 holds the language names shown in the picker and row 1 the localised label for the
     * select soft key. readString returns these rows as strings 0 and 1 without touching the
     * language file.
     */
    private static String[][] languageLabels = {{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"},
            {"Select", "S\u00e9lectionner", "Ausw\u00e4hlen", "Seleziona", "Seleccionar"}};

    /**
     * Stores the host and publishes this object as the instance returned by getInstance. init must
     * still run before update or paint.
     */
    GameController(DisplayInfo midletHost) {
        this.midletHost = midletHost;
        instance = this;
    }

    /**
     * Closes any pause overlay first so that its saved soft keys are restored. It then empties the
     * screen, runs the current state's cleanup and clears the static instance.
     */
    final void destroy() {
        closeOverlay();
        screen.clearChildren();
        leaveState();
        instance = null;
    }

    /**
     * Builds the root screen node and the two-slot soft key arrays that update, paint and the
     * overlay code index without null checks. Language strings are not loaded yet, so soft key
     * text only appears after the language step.
     */
    final void init() {
        screen = new SceneNode();
        screen.setFocusable(true);
        softKeyImages = new Image[2];
        softKeyVisible = new boolean[2];
        softKeyLabels = new String[2];
        savedSoftKeyVisible = new boolean[2];
        savedSoftKeyLabels = new String[2];
        softKeyImages[0] = Fonts.getImage((short) 220);
        softKeyImages[1] = Fonts.getImage((short) 220);
        String demoKey;
        // a missing or unrecognised C2M-Demo value keeps the demo restrictions
        isDemo = (demoKey = getAppProperty("C2M-Demo")) != null && demoKey.length() != 0
                ? demoKey.trim().hashCode() != -1657742682 : true;
        version = getAppProperty("MIDlet-Version");
        lastFrameTime = System.currentTimeMillis();
    }

    final SceneNode getScreen() {
        return screen;
    }

    /**
     * A frame that takes more than ten times as long as the previous one gets a delta of 0. For
     * example, a 30 ms frame followed by a 400 ms stall gives 0 instead of 400, so puzzle timers
     * do not jump after a pause.
     */
    final void update() {
        long lastDelta = frameDelta;
        frameDelta = System.currentTimeMillis() - lastFrameTime;
        if (lastDelta > 0L && lastDelta * 10L < frameDelta) {
            frameDelta = 0L;
        }
        if (GameConfig.capFrameTime && frameDelta > GameConfig.maxFrameTime) {
            frameDelta = 0L;
        }
        lastFrameTime = System.currentTimeMillis();
        // This is sampled once at the start of the frame. If closeOverlay runs while input is
        // handled, the rest of this frame still follows the overlay branch, so neither the overlay
        // nor the screen is ticked.
        overlayActive = false;
        if (overlay != null) {
            overlayActive = true;
        }
        if (action != 0) {
            int pressed = action;
            if (!inTransition) {
                if (overlayActive) {
                    // Back on the sound page or the quit page returns to the pause list. The page
                    // is rebuilt later in this frame through nextOverlay.
                    if (pressed == 6) {
                        switch (overlayState) {
                            case 6:
                                nextOverlay = 0;
                                break;
                            case 9:
                                nextOverlay = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (pressed == 5) {
                        switch (overlayState) {
                            case 9:
                                closeOverlay();
                                next = 5;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (state) {
                        // On the logo screen any action skips straight to language selection.
                        case 1:
                            next = 2;
                            break;
                        // The sound prompt treats back as sound off and confirm as sound on, and
                        // both then go to state 4. Any other action breaks out before the switch,
                        // so the prompt stays.
                        case 3:
                            if (pressed == 6) {
                                soundEnabled = false;
                            } else {
                                if (pressed != 5) {
                                    break;
                                }
                                soundEnabled = true;
                            }
                            next = 4;
                            break;
                        case 4:
                            next = 5;
                            break;
                        case 5:
                            if (pressed == 6) {
                                next = 9;
                            }
                            break;
                        case 6:
                        case 7:
                            if (pressed == 6) {
                                next = 5;
                            }
                            break;
                        case 8:
                            if (pressed == 6) {
                                next = 5;
                            }
                            break;
                        // Confirm on the exit prompt goes to the exit splash (state 19) and back
                        // returns to the main menu.
                        case 9:
                            if (pressed == 5) {
                                next = 19;
                            }
                            if (pressed == 6) {
                                next = 5;
                            }
                            break;
                        case 12: {
                            PuzzleScreen puzzle = puzzleScreen;
                            // Back first closes the power-up tray when it is shown, which is
                            // tested as flag 4 on trayNode. Only when nothing was closed does it
                            // open the pause menu. The inner break leaves the whole state-12 case,
                            // so the phase handling below is skipped.
                            if (pressed == 6) {
                                boolean handled = false;
                                switch (puzzle.phase) {
                                    case 1:
                                        if (puzzle.trayNode.hasFlag(4)) {
                                            puzzle.showTray(false);
                                            handled = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (!handled) {
                                    puzzle.host.openPauseMenu();
                                    break;
                                }
                            }
                            switch (puzzle.phase) {
                                case 1:
                                    if (puzzle.gameLayer.hasFlag(4)) {
                                        // While an item is held, actions 1 and 2 move it to the
                                        // next or previous model that findNextModel returns.
                                        // Without a held item, 3 and 4 move focus between the
                                        // groups in focusGroups.
                                        if (puzzle.heldItem != null) {
                                            if (pressed == 1) {
                                                puzzle.holdItem(puzzle.findNextModel(true, puzzle.heldItem), puzzle.heldItem,
                                                        puzzle.heldSource);
                                            } else if (pressed == 2) {
                                                puzzle.holdItem(puzzle.findNextModel(false, puzzle.heldItem), puzzle.heldItem,
                                                        puzzle.heldSource);
                                            }
                                        } else {
                                            switch (pressed) {
                                                case 3:
                                                    puzzle.focusIndex = puzzle.moveFocus(puzzle.focusGroups, 1, puzzle.focusIndex, -1);
                                                    break;
                                                case 4:
                                                    puzzle.focusIndex = puzzle.moveFocus(puzzle.focusGroups, 2, puzzle.focusIndex, -1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    // The results sequence moves forward only on confirm and only
                                    // while resultNode carries flag 4. The steps go 2, 3, 4, 5, 8,
                                    // 6, so step 5 jumps to 8 and step 8 goes back to 6. Step 7
                                    // resets the sequence to 1 and returns the puzzle to phase 1.
                                    if (puzzle.resultNode.hasFlag(4) && pressed == 5) {
                                        switch (puzzle.resultStep) {
                                            case 2:
                                                puzzle.showResultStep(3);
                                                break;
                                            case 3:
                                                puzzle.showResultStep(4);
                                                break;
                                            case 4:
                                                puzzle.showResultStep(5);
                                                break;
                                            case 5:
                                                puzzle.showResultStep(8);
                                                break;
                                            case 7:
                                                puzzle.resultStep = 1;
                                                puzzle.changeState(1);
                                                break;
                                            case 8:
                                                puzzle.showResultStep(6);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 4:
                                    if (pressed == 5) {
                                        puzzle.showNextNewStyle();
                                    }
                                    break;
                                case 5:
                                    if (pressed == 5) {
                                        puzzle.changeState(1);
                                    }
                                    break;
                                // Phases 6 and 7 share one stage cursor, moved by actions 1 and 2
                                // and re-highlighted after each move. Confirm clears the highlight
                                // and then either dresses the chosen model automatically (phase 6)
                                // or records the stage and enters phase 8 (phase 7).
                                case 6:
                                case 7:
                                    if (pressed == 1) {
                                        puzzle.moveStageCursor(false);
                                        puzzle.highlightStage(puzzle.stageCursor);
                                        break;
                                    }
                                    if (pressed == 2) {
                                        puzzle.moveStageCursor(true);
                                        puzzle.highlightStage(puzzle.stageCursor);
                                        break;
                                    }
                                    if (pressed == 5) {
                                        int stage = puzzle.stageCursor;
                                        puzzle.highlightStage(-1);
                                        if (puzzle.phase == 6) {
                                            // dress the model with the best scoring item of each category
                                            SceneNode model = puzzle.slotList.getChildren()[stage].findChild((byte) 11);
                                            puzzle.undressModel(model, true);
                                            // Categories 1 to 3 match the slots filled in
                                            // ClothingTable.items[0]. In each category the
                                            // wardrobe item with the highest computeScore against
                                            // the model's target style wins. The comparison is
                                            // strict, so on a tie the earlier item is kept, and
                                            // bestScore starts at -9999, so only items scoring
                                            // above that can be chosen.
                                            for (int category = 1; category < 4; category++) {
                                                short target = puzzle.styleIds[Tags.getInt(model, "styleId", -1)];
                                                SceneNode[] wardrobe = puzzle.wardrobeNode.getChildren();
                                                SceneNode best = null;
                                                int bestScore = -9999;
                                                if (wardrobe != null) {
                                                    for (int n = 0; n < wardrobe.length; n++) {
                                                        SceneNode item;
                                                        SelectionHighlight info;
                                                        int itemScore;
                                                        if ((item = wardrobe[n].findDescendant((byte) 12)) != null
                                                                && (info = (SelectionHighlight) item.findComponent((byte) 12)) != null
                                                                && info.getCategory() == category && (itemScore = puzzle.computeScore(item,
                                                                target, null)) > bestScore) {
                                                            best = item;
                                                            bestScore = itemScore;
                                                        }
                                                    }
                                                }
                                                if (best != null) {
                                                    // The winning item is first held against the model,
                                                    // taken from its own wardrobe parent, and then
                                                    // placed. Both calls are needed to move it out of
                                                    // the wardrobe.
                                                    puzzle.holdItem(model, best, best.parent);
                                                    puzzle.placeHeldItem(best);
                                                }
                                            }
                                            puzzle.changeState(1);
                                        } else {
                                            puzzle.styleChangeStage = stage;
                                            puzzle.changeState(8);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 13:
                            if (pressed == 6) {
                                next = 5;
                            }
                            break;
                        case 14:
                            if (pressed == 5) {
                                advanceLevelSelection(true);
                                break;
                            }
                            if (pressed == 6) {
                                next = 12;
                            }
                            break;
                        case 15:
                            if (pressed == 5) {
                                next = 12;
                                break;
                            }
                            if (pressed == 6) {
                                next = 5;
                            }
                            break;
                        case 16:
                            if (pressed == 5) {
                                next = 17;
                                break;
                            }
                            if (pressed == 6) {
                                next = 13;
                            }
                            break;
                        case 17:
                            if (pressed == 5) {
                                SceneNode pages;
                                // Confirm on the story screen first checks whether the first page
                                // still has flag 256. If so, focus passes to the second page, the
                                // pager's component of kind 44 gets flag 2, and a tween slides the
                                // pager one screen width left. A confirm after that starts the
                                // puzzle (state 12).
                                if ((pages = screen.findChild((byte) 43)).firstChild.hasFlag(256)) {
                                    pages.firstChild.setFocusable(false);
                                    pages.firstChild.nextSibling.setFocusable(true);
                                    pages.findComponent((byte) 44).setFlag(2);
                                    pages.addComponent(new Tween(-DisplayInfo.width, 0, 10));
                                    break;
                                }
                                next = 12;
                                break;
                            }
                            if (pressed == 6) {
                                next = previousState;
                            }
                            break;
                        case 18:
                            if (pressed == 5) {
                                next = 5;
                            }
                            break;
                        case 19:
                        case 20:
                        case 21:
                            // In states 20 and 21 with hasMoreGames, or in state 19 with
                            // hasExitOption, confirm passes moreGamesUrl to the MIDlet and exits.
                            // Back from 20 or 21 returns to the previous state, and back from
                            // state 19 exits only when hasExitOption is set.
                            if (pressed == 5 && (hasMoreGames && (state == 20 || state == 21) || hasExitOption && state == 19)) {
                                midletHost.midlet.platformUrl = moreGamesUrl;
                                midletHost.exit();
                            }
                            if (pressed == 6) {
                                if (state != 19) {
                                    next = previousState;
                                    break;
                                }
                                if (hasExitOption) {
                                    midletHost.exit();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // leaveState must run while state still names the old state, because it chooses its
        // cleanup by the current value. Resetting frameCounter and setting inTransition starts the
        // loading steps below from frame 0.
        if (next != -1) {
            leaveState();
            previousState = state;
            state = next;
            next = -1;
            frameCounter = 0;
            backgroundColor = 0;
            inTransition = true;
            frameFlags = 1;
        }
        // A request is moved into pending one update after it is made and then cleared, so each
        // request is copied only once.
        if (pendingRequest != -1) {
            pending = pendingRequest;
            pendingRequest = -1;
        }
        if (inTransition) {
            // load the new state's resources over several frames
            frameLimit = 10;
            boolean done = false;
            switch (state) {
                case 1:
                    switch (frameCounter) {
                        case 1:
                            // Boot loading does one job per frame on frames 1 to 6 and finishes on
                            // frame 7. The playlist is loaded on frame 4 so that loadProgress on
                            // frame 5 can size its checks against scores.
                            Fonts.loadData("bbox.bin");
                            break;
                        case 2:
                            Fonts.preloadImages(new short[]{248, 266});
                            break;
                        case 3: {
                            // With the identity order, any font already created is kept and only
                            // missing slots are built from fontPaths.
                            byte[] order = {0, 1, 2};
                            for (int n = 0; n < order.length; n++) {
                                if (fonts[order[n]] != null) {
                                    fonts[n] = fonts[order[n]];
                                } else {
                                    fonts[n] = new BitmapFont(fontPaths[n]);
                                    fonts[n].init(-1);
                                }
                            }
                            break;
                        }
                        case 4:
                            loadPlaylist("stages.bin");
                            break;
                        case 5:
                            loadProgress();
                            break;
                        case 6: {
                            // With singleMusicTrack, soundIds becomes {0, 0, 0, 0, 4, 5}, and only
                            // paths 0, 4 and 5 are passed to loadSounds. The remapped slots get
                            // null paths and reuse sound 0.
                            byte[] mapping = {0, 1, 2, 3, 4, 5};
                            if (GameConfig.singleMusicTrack) {
                                mapping[1] = 0;
                                mapping[2] = 0;
                                mapping[3] = 0;
                            }
                            String[] paths = new String[mapping.length];
                            boolean[] flags = new boolean[mapping.length];
                            for (int n = 0; n < mapping.length; n++) {
                                soundIds[n] = mapping[n];
                                if (mapping[n] == n) {
                                    paths[n] = soundPaths[n];
                                    flags[n] = soundFlags[n];
                                }
                            }
                            GameConfig.loadSounds(paths, flags);
                            break;
                        }
                        case 7:
                            done = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                case 13:
                    // The menu and level select states fetch one background image per frame and
                    // count as done as soon as image 279 reports loaded. If it is already loaded
                    // on entry, the state is entered on the first transition frame.
                    if (!Fonts.isLoaded((short) 279)) {
                        switch (frameCounter) {
                            case 0:
                                Fonts.getImage((short) 280);
                                break;
                            case 1:
                                Fonts.getImage((short) 278);
                                break;
                            case 2:
                                Fonts.getImage((short) 279);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    done = true;
                    break;
                case 12:
                    switch (frameCounter) {
                        case 0:
                            Fonts.releaseImages();
                            // Images from earlier screens are released before the puzzle is
                            // created. The level is then decoded from the packed world and slot in
                            // level.
                            puzzleScreen = new PuzzleScreen(this, playlist[level >> 16][level & 0xff]);
                            break;
                        default: {
                            PuzzleScreen puzzle = puzzleScreen;
                            // From frame 1 on, each frame runs one load step and advances
                            // loadStep. Steps 0 to 7 run on frames 1 to 8, and later frames find
                            // no step and wait for the ten-frame limit.
                            boolean stepLoaded = true;
                            switch (puzzle.loadStep) {
                                case 0:
                                    puzzle.loadStyles("styles.bin");
                                    break;
                                case 1:
                                    puzzle.loadCombos("combo.bin");
                                    break;
                                case 2:
                                    // On screens at least 320 pixels high the bar is centred
                                    // vertically. The subtraction binds before the shift, so a
                                    // height of 400 with a bar of 200 gives (400 - 200) >> 1 =
                                    // 100.
                                    if (DisplayInfo.height < 320) {
                                        PuzzleScreen.baseY = 4;
                                        break;
                                    }
                                    PuzzleScreen.baseY = DisplayInfo.height - puzzle.getBarHeight() >> 1;
                                    break;
                                case 3:
                                    (ClothingTable.items = new ClothingTable[1][4][])[0][1] = PuzzleScreen.loadClothing("ClothingItems_Female_Shirts");
                                    ClothingTable.items[0][2] = PuzzleScreen.loadClothing("ClothingItems_Female_Pants");
                                    ClothingTable.items[0][3] = PuzzleScreen.loadClothing("ClothingItems_Female_Shoes");
                                    break;
                                case 4:
                                    puzzle.loadLevel(puzzle.levelName);
                                    break;
                                case 5: {
                                    puzzle.rootNode = new SceneNode();
                                    puzzle.rootNode.setFocusable(true);
                                    puzzle.gameLayer = new SceneNode();
                                    puzzle.gameLayer.setFocusable(true);
                                    puzzle.sceneNode = new SceneNode();
                                    puzzle.sceneNode.setFocusable(true);
                                    puzzle.sceneNode.setPosition(0, 0);
                                    puzzle.gameLayer.insertChild(puzzle.sceneNode, false, null);
                                    // Narrow screens (240 pixels or less) get a black header, a
                                    // header image and image 216 tiled below it down to the bar
                                    // height. Wider screens get three plain rectangles for header,
                                    // bar and lower area.
                                    if (DisplayInfo.width <= 240) {
                                        puzzle.sceneNode.insertChild(new SceneNode().setPosition(0, 0).addComponent(new RectSprite(0, 20)
                                                .setArea(DisplayInfo.width, puzzle.headerHeight, 0, true)), false, null);
                                        puzzle.sceneNode.addComponent(new ImageComponent((short) 241, 0, 20));
                                        if (puzzle.getBarHeight() > Fonts.getHeight((short) 241)) {
                                            int centerX = DisplayInfo.centerX;
                                            int top = Fonts.getHeight((short) 241);
                                            int step = Fonts.getHeight((short) 216);
                                            // Each tile is placed below the header image while its
                                            // top is still above the bar. For example, a header 40
                                            // high, tiles 30 high and a bar height of 120 give
                                            // tiles at 40, 70 and 100.
                                            for (int row = 0; row * step + top < puzzle.getBarHeight(); row++) {
                                                puzzle.sceneNode.addComponent(new ImageComponent((short) 216, 17, centerX, row * step + top));
                                            }
                                        }
                                        int bottom;
                                        // The area below the bar and the 251 strip is filled with
                                        // a solid rectangle only when that area has height left on
                                        // the display.
                                        if ((bottom = puzzle.getBarHeight() + Fonts.getHeight((short) 251)) < DisplayInfo.height) {
                                            puzzle.sceneNode.insertChild(new SceneNode().setPosition(0, bottom)
                                                    .addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, DisplayInfo.height - bottom, 5916998, true)),
                                                    false, null);
                                        }
                                    } else {
                                        SceneNode scene = puzzle.sceneNode;
                                        scene.insertChild(new SceneNode().addComponent(new RectSprite(0, 20)
                                                .setArea(DisplayInfo.width, puzzle.headerHeight, 0, true)), false, null);
                                        scene.insertChild(new SceneNode().setPosition(0, puzzle.headerHeight)
                                                .addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, puzzle.getBarHeight(), 9722733, true)),
                                                false, null);
                                        scene.insertChild(new SceneNode().setPosition(0, puzzle.getBarHeight())
                                                .addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, DisplayInfo.height - puzzle.getBarHeight(),
                                                        9722733, true)), false, null);
                                    }
                                    puzzle.slotList = new SceneNode((byte) 22);
                                    puzzle.stageButtons = new SceneNode();
                                    puzzle.stageButtons.addComponent(new ShapeLayout((byte) 0));
                                    puzzle.stageButtons.setEnabled(false);
                                    puzzle.sceneNode.insertChild(puzzle.stageButtons, false, null);
                                    puzzle.sceneNode.insertChild(puzzle.slotList, false, puzzle.stageButtons);
                                    // Three stage slots are spread evenly across the width. With a
                                    // width of 240 and a model image 60 wide, gap = (240 - 180) /
                                    // 3 = 20 and the step is (240 - 80) / 2 = 80, so the slots
                                    // start at x 10, 90 and 170.
                                    for (int stage = 0; stage < 3; stage++) {
                                        SceneNode stages = puzzle.slotList;
                                        int modelWidth = Fonts.getImage((short) 232).getWidth();
                                        int gap = (DisplayInfo.width - modelWidth * 3) / 3;
                                        int offset = (DisplayInfo.width - (modelWidth + gap)) / 2 * stage;
                                        int top = puzzle.headerHeight;
                                        int x = offset + (gap >> 1);
                                        SceneNode slot;
                                        (slot = new SceneNode((byte) 23)).setPosition(x, top);
                                        SceneNode model;
                                        (model = new SceneNode((byte) 24)).addComponent(new ImageComponent((short) 232, 0, 20));
                                        slot.insertChild(model, false, null);
                                        model.insertChild(MenuFactory.createTextNodeWithOptions("lala", (byte) 5, 39, 11, 3, (byte) 0, -1, -1, false),
                                                false, null);
                                        // The stage index is stored as a tag on both the slot and
                                        // its button so that handlers can find which stage they
                                        // belong to. The buttons start disabled, as does their
                                        // parent group.
                                        slot.addComponent(new StageHandler(puzzle));
                                        Tags.setInt(slot, "stage", stage);
                                        SceneNode button;
                                        (button = MenuFactory.createButtonRow(null, (byte) 26, x + 77, top + 20,
                                                new short[]{223, 223, 223}, puzzle, 24, (byte) 1))
                                                .addComponent(new StateFlag(false));
                                        Tags.setInt(button, "stage", stage);
                                        button.setEnabled(false);
                                        puzzle.stageButtons.insertChild(button, false, null);
                                        slot.insertChild(new SceneNode((byte) 30).setPosition(0, 20), false, null);
                                        puzzle.refreshStageButton(slot, false);
                                        stages.insertChild(slot, false, null);
                                    }
                                    puzzle.wardrobeNode = new SceneNode((byte) 21);
                                    puzzle.wardrobeNode.setPosition(DisplayInfo.centerX, puzzle.getBarHeight());
                                    puzzle.sceneNode.insertChild(puzzle.wardrobeNode, false, null);
                                    puzzle.wardrobeNode.addComponent(new ShapeLayout((byte) 1, DisplayInfo.width - DisplayInfo.width / 10,
                                            DisplayInfo.height, DisplayInfo.width / 5));
                                    if (DisplayInfo.width <= 240) {
                                        puzzle.wardrobeNode.addComponent(new ImageComponent((short) 251, 0, 17));
                                    } else {
                                        puzzle.wardrobeNode.addComponent(new RectSprite().setArea(DisplayInfo.width, 2, 8670045, true));
                                    }
                                    // fill the wardrobe, always topping up the category with the fewest items
                                    while (PuzzleScreen.countItems(puzzle.wardrobeNode, 1, -1) < puzzle.wardrobeSize) {
                                        SceneNode wardrobe = puzzle.wardrobeNode;
                                        // A category is chosen at random and then replaced by any
                                        // category with strictly fewer items. If the random pick
                                        // ties for the fewest it is kept, and otherwise the first
                                        // category with the lowest count wins. The loop ends once
                                        // the total item count reaches wardrobeSize.
                                        int pick = RandomUtil.range(0, puzzle.categories.length);
                                        byte category = puzzle.categories[pick];
                                        int fewest = PuzzleScreen.countItems(puzzle.wardrobeNode, 1, category);
                                        for (int n = 0; n < puzzle.categories.length; n++) {
                                            byte candidate = puzzle.categories[n];
                                            int count;
                                            if ((count = PuzzleScreen.countItems(puzzle.wardrobeNode, 1, candidate)) < fewest) {
                                                fewest = count;
                                                category = candidate;
                                            }
                                        }
                                        puzzle.addWardrobeItem(wardrobe, category, null);
                                    }
                                    // The tray button sits at the right edge and carries a bonus
                                    // icon and a counter label. The tray starts inactive and the
                                    // button disabled, so neither takes focus at first.
                                    puzzle.trayButton = MenuFactory.createButtonRow(null, (byte) 31, DisplayInfo.width - Fonts.getWidth((short) 254), 0,
                                            new short[]{254, 254, 254}, puzzle, 20, (byte) 1);
                                    SceneNode bonusIcon;
                                    (bonusIcon = new SceneNode()).addComponent(new ImageComponent((short) 260));
                                    bonusIcon.setPosition(12, 13);
                                    puzzle.counterLabel = new SceneNode();
                                    puzzle.counterLabel.addComponent(new TextComponent(""));
                                    puzzle.counterLabel.setPosition(33, 13);
                                    puzzle.trayButton.insertChild(bonusIcon, false, null);
                                    puzzle.trayButton.insertChild(puzzle.counterLabel, false, null);
                                    puzzle.trayButton.addComponent(new StateFlag());
                                    puzzle.sceneNode.insertChild(puzzle.trayButton, false, null);
                                    puzzle.trayNode = new SceneNode();
                                    puzzle.trayNode.addComponent(new ShapeLayout((byte) 2, 3));
                                    puzzle.trayNode.addComponent(new ImageComponent((short) 265, 0, 17));
                                    puzzle.trayNode.setPosition(DisplayInfo.centerX, DisplayInfo.centerY);
                                    puzzle.trayNode.setActive(false);
                                    puzzle.trayButton.setEnabled(false);
                                    // With freePowerUps the six fixed power-ups replace the
                                    // level's list. A level without a list gets none.
                                    if (puzzle.host.freePowerUps) {
                                        puzzle.addPowerUp(6);
                                        puzzle.addPowerUp(8);
                                        puzzle.addPowerUp(1);
                                        puzzle.addPowerUp(2);
                                        puzzle.addPowerUp(3);
                                        puzzle.addPowerUp(4);
                                    } else if (puzzle.levelPowerUps != null) {
                                        for (int n = 0; n < puzzle.levelPowerUps.length; n++) {
                                            puzzle.addPowerUp(puzzle.levelPowerUps[n]);
                                        }
                                    }
                                    SceneNode hud;
                                    (hud = new SceneNode()).addComponent(new ImageComponent((short) 252, 0, 20));
                                    puzzle.sceneNode.insertChild(hud, false, null);
                                    // The countdown starts at the level's limit and is shown in
                                    // whole seconds, so 90000 ms appears as 90.
                                    puzzle.timeLeft = puzzle.timeLimit;
                                    puzzle.timeLabel = new SceneNode();
                                    puzzle.timeLabel.setPosition(55, 10);
                                    puzzle.timeLabel.addComponent(new TextComponent(new StringBuffer().append("").append(puzzle.timeLeft / 1000)
                                            .toString()));
                                    hud.appendChild(puzzle.timeLabel);
                                    puzzle.modelsLeftLabel = new SceneNode();
                                    puzzle.modelsLeftLabel.setPosition(20, 10);
                                    puzzle.modelsLeftLabel.addComponent(new TextComponent("0"));
                                    hud.appendChild(puzzle.modelsLeftLabel);
                                    puzzle.streakStyleLabel = new SceneNode();
                                    puzzle.streakStyleLabel.setPosition(39, 23);
                                    puzzle.streakStyleLabel.addComponent(new TextComponent("", (byte) 0, 0, 3));
                                    puzzle.streakLabel = new SceneNode();
                                    puzzle.streakLabel.setPosition(39, 29);
                                    puzzle.streakLabel.addComponent(new TextComponent("", (byte) 0, 0, 3));
                                    hud.appendChild(puzzle.streakStyleLabel);
                                    hud.appendChild(puzzle.streakLabel);
                                    puzzle.boostLabel = new SceneNode();
                                    puzzle.boostLabel.setPosition(DisplayInfo.centerX, 32);
                                    puzzle.boostLabel.addComponent(new TextComponent(getString(32), (byte) 1));
                                    puzzle.freezeLabel = new SceneNode();
                                    puzzle.freezeLabel.setPosition(DisplayInfo.centerX, 32);
                                    puzzle.freezeLabel.addComponent(new TextComponent(getString(51), (byte) 1));
                                    puzzle.sceneNode.appendChild(puzzle.boostLabel);
                                    puzzle.sceneNode.appendChild(puzzle.freezeLabel);
                                    puzzle.boostLabel.setVisible(false);
                                    puzzle.freezeLabel.setVisible(false);
                                    // The results layer covers the whole display and is attached
                                    // to the host screen and not to rootNode. It stays hidden and
                                    // disabled until the results phase shows it.
                                    puzzle.resultNode = new SceneNode();
                                    puzzle.resultNode.addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, DisplayInfo.height, 0, true));
                                    puzzle.resultNode.addComponent(new ImageComponent((short) 268, 17, DisplayInfo.centerX, 0));
                                    if (DisplayInfo.width <= 240) {
                                        puzzle.resultNode.addComponent(new ImageComponent((short) 267, 20, 0, scaleY(120)));
                                    }
                                    puzzle.statusLayer = new SceneNode();
                                    puzzle.resultNode.appendChild(puzzle.statusLayer);
                                    puzzle.dialogLayer = new SceneNode();
                                    puzzle.resultNode.appendChild(puzzle.dialogLayer);
                                    puzzle.host.screen.appendChild(puzzle.resultNode);
                                    puzzle.resultNode.setEnabled(false);
                                    puzzle.resultNode.setVisible(false);
                                    puzzle.bringNextModels(false);
                                    // The order of these three groups is the order that actions 3
                                    // and 4 step through with moveFocus. Only the wardrobe is made
                                    // focusable here.
                                    puzzle.focusGroups = new SceneNode[]{puzzle.wardrobeNode, puzzle.stageButtons, puzzle.trayButton};
                                    puzzle.focusGroups[0].setFocusable(true);
                                    puzzle.rootNode.appendChild(puzzle.gameLayer);
                                    puzzle.rootNode.appendChild(puzzle.trayNode);
                                    puzzle.host.screen.appendChild(puzzle.rootNode);
                                    break;
                                }
                                // Step 6 preloads the two badge images that drawRank draws every
                                // frame while the puzzle is shown.
                                case 6:
                                    Fonts.getImage((short) 275);
                                    Fonts.getImage((short) 276);
                                    break;
                                case 7:
                                    break;
                                default:
                                    stepLoaded = false;
                                    break;
                            }
                            // Collection runs after every load step, and also after the frames
                            // where no step is left.
                            collectGarbage();
                            if (stepLoaded) {
                                puzzle.loadStep++;
                            }
                            break;
                        }
                    }
                    break;
                default:
                    done = true;
                    break;
            }
            boolean finished;
            if (!done && frameCounter < frameLimit) {
                frameCounter++;
                finished = false;
            } else {
                finished = true;
            }
            if (finished) {
                if (inTransition) {
                    enterState();
                    inTransition = false;
                }
            }
        }
        // While the pause overlay is open only the overlay is ticked. The early return skips the
        // state logic, so timeInState, the music restart and the puzzle countdown all stop until
        // the overlay closes.
        if (overlayActive) {
            if (nextOverlay != -1) {
                changeSubState(nextOverlay);
                nextOverlay = -1;
            }
            if (overlay != null) {
                overlay.tick(this);
                return;
            }
        } else if (!inTransition) {
            timeInState = System.currentTimeMillis() - stateStartTime;
            // Looping music is restarted whenever it is found not playing. A single-play track is
            // requested once and then cleared, so it is never restarted.
            if (currentMusic >= 0 && overlay == null) {
                if (soundEnabled && GameConfig.musicSupported && !GameConfig.isPlaying(soundIds[currentMusic])) {
                    GameConfig.playSound(soundIds[currentMusic], musicLoop ? -1 : 1);
                }
                if (!musicLoop) {
                    currentMusic = -1;
                }
            }
            switch (state) {
                // State 0 moves to the logo screen on its first settled frame.
                case 0:
                    next = 1;
                    break;
                // The two logo sprites added by enterState are children 0 and 1. The first shows
                // for 2 seconds, the second for the next 2 seconds on a new background colour, and
                // after 4 seconds the game goes to language selection.
                case 1: {
                    SceneNode[] logos = screen.getChildren();
                    if (timeInState > 4000L) {
                        next = 2;
                        break;
                    }
                    if (timeInState > 2000L) {
                        backgroundColor = 1941204;
                        logos[0].setVisible(false);
                        logos[1].setVisible(true);
                        break;
                    }
                    logos[0].setVisible(true);
                    logos[1].setVisible(false);
                    break;
                }
                case 2: {
                    // with one language enterState loaded it and built no list
                    if (menuNode == null) {
                        break;
                    }
                    // The select soft key follows the focused entry, so its label appears in the
                    // language currently highlighted.
                    SceneNode list = menuNode.findChild((byte) 27);
                    int focused;
                    if ((focused = ShapeLayout.of(list).getFocusedIndex(list)) >= 0) {
                        setButtonTexts(languageLabels[1][languageChoices[focused]], null);
                    }
                    break;
                }
                case 8:
                    // cheat codes entered on the about screen
                    if (midletHost.cheatCode == 338174) {
                        midletHost.cheatCode = 0;
                        unlockAll = !unlockAll;
                        break;
                    }
                    if (midletHost.cheatCode == 338175) {
                        midletHost.cheatCode = 0;
                        freePowerUps = !freePowerUps;
                    }
                    break;
                case 12: {
                    PuzzleScreen puzzle;
                    // The shown score climbs 40 per frame and is clamped to the total. For
                    // example, going from 100 to a total of 190 shows 140, 180 and then 190.
                    if ((puzzle = puzzleScreen).displayedScore < puzzle.totalScore) {
                        puzzle.displayedScore += 40;
                        if (puzzle.displayedScore > puzzle.totalScore) {
                            puzzle.displayedScore = puzzle.totalScore;
                        }
                    }
                    switch (puzzle.phase) {
                        case 1:
                            // The game timers only run while gameLayer carries flag 4. All three
                            // count down by the same frame delta, which is zero after a stall.
                            if (puzzle.gameLayer.hasFlag(4)) {
                                int previousTime = puzzle.timeLeft;
                                puzzle.timeLeft = (int) (puzzle.timeLeft - puzzle.host.frameDelta);
                                puzzle.boostTime = (int) (puzzle.boostTime - puzzle.host.frameDelta);
                                puzzle.freezeTime = (int) (puzzle.freezeTime - puzzle.host.frameDelta);
                                if (puzzle.boostTime <= 0) {
                                    if (StateFlag.find(puzzle.boostLabel) != null) {
                                        StateFlag.find(puzzle.boostLabel).setFlag(2);
                                    }
                                    puzzle.boostTime = 0;
                                    puzzle.boostLabel.setVisible(false);
                                } else {
                                    puzzle.boostLabel.setVisible(true);
                                    if (StateFlag.find(puzzle.boostLabel) == null) {
                                        puzzle.boostLabel.addComponent(new StateFlag(true));
                                    }
                                }
                                // The freeze label stays visible while freeze time is left. Only
                                // in its last 10 seconds does it get a StateFlag(true) component,
                                // which is added once. When the time runs out, any StateFlag on it
                                // gets flag 2 and the label is hidden.
                                if (puzzle.freezeTime <= 0) {
                                    if (StateFlag.find(puzzle.freezeLabel) != null) {
                                        StateFlag.find(puzzle.freezeLabel).setFlag(2);
                                    }
                                    puzzle.freezeTime = 0;
                                    puzzle.freezeLabel.setVisible(false);
                                } else if (puzzle.freezeTime <= 10000) {
                                    puzzle.freezeLabel.setVisible(true);
                                    if (StateFlag.find(puzzle.freezeLabel) == null) {
                                        puzzle.freezeLabel.addComponent(new StateFlag(true));
                                    }
                                } else {
                                    puzzle.freezeLabel.setVisible(true);
                                }
                                // The warning turns on at 15 seconds left. At zero the time is
                                // clamped and the warning is turned back off.
                                if (puzzle.timeLeft <= 15000) {
                                    puzzle.setTimeWarning(true);
                                }
                                if (puzzle.timeLeft <= 0) {
                                    puzzle.timeLeft = 0;
                                    puzzle.setTimeWarning(false);
                                }
                                // The label is rewritten only when the whole-second value changes.
                                // For example, 15999 to 15001 keeps the text at 15, and 15001 to
                                // 14990 changes it to 14.
                                if (puzzle.timeLeft / 1000 != previousTime / 1000) {
                                    MenuFactory.setLabelText(puzzle.timeLabel, new StringBuffer().append("").append(puzzle.timeLeft / 1000).toString());
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // A wardrobe slot selected by its handler is resolved here. Its item is held
                    // against a model that has room, and the selection is cleared in the same
                    // frame.
                    if (puzzle.selectedNode != null) {
                        SceneNode item;
                        if ((item = puzzle.selectedNode.findChild((byte) 12)) != null) {
                            puzzle.holdItem(puzzle.findModelWithRoom(item), item, puzzle.selectedNode);
                        }
                        puzzle.selectedNode = null;
                    }
                    break;
                }
                // The exit splash closes the application after 3 seconds.
                case 19:
                    if (timeInState > 3000L) {
                        midletHost.exit();
                    }
                    break;
                default:
                    break;
            }
            if (screen != null) {
                screen.tick(this);
            }
        }
    }

    /**
     * The left soft key image is drawn so that its right edge lands at x 80, and the right image
     * starts 80 pixels from the right edge. Labels are centred 40 pixels in from each side, with
     * anchor 33 (horizontal centre plus bottom). A press shifts the image down one pixel, and the
     * pressed flags are cleared after each paint, so they must be set again every frame.
     */
    private void drawSoftKeys(Graphics graphics) {
        int imageWidth = 0;
        if (softKeyImages != null) {
            imageWidth = softKeyImages[0].getWidth();
            softKeyImages[0].getHeight();
        }
        graphics.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
        if (softKeyVisible[0]) {
            if (softKeyImages != null) {
                graphics.drawImage(softKeyImages[0], -(imageWidth - 80), DisplayInfo.contentHeight + (leftKeyPressed ? 1 : 0), 0);
            }
            fonts[0].drawString(graphics, softKeyLabels[0], 40, DisplayInfo.height, 33);
        }
        if (softKeyVisible[1]) {
            if (softKeyImages != null) {
                graphics.drawImage(softKeyImages[1], DisplayInfo.width - 80, DisplayInfo.contentHeight + (rightKeyPressed ? 1 : 0), 0);
            }
            fonts[0].drawString(graphics, softKeyLabels[1], DisplayInfo.width - 40, DisplayInfo.height, 33);
        }
        leftKeyPressed = false;
        rightKeyPressed = false;
    }

    public static void collectGarbage() {
        if (!GameConfig.skipGarbageCollection) {
            System.gc();
        }
    }

    /**
     * paint must mirror update's mode. It fills the background when bit 1 is set, draws only the
     * spinner during a transition, draws only the overlay while it is open, and otherwise draws
     * the screen, any rank badge and the soft keys last.
     */
    final void paint(Graphics graphics) {
        if ((frameFlags & 1) != 0) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, DisplayInfo.width, DisplayInfo.height);
        }
        if (inTransition) {
            // rotating loading indicator
            int size = DisplayInfo.width / 8;
            graphics.setColor(8401024);
            // The spinner draws one 45-degree wedge whose start angle turns by 45 degrees per
            // transition frame. For example, frameCounter 10 gives 10 % 8 * 45 = 90.
            graphics.fillArc(DisplayInfo.centerX - size / 2, DisplayInfo.centerY - size / 2, size, size, frameCounter % 8 * 45 % 360, 45);
            return;
        }
        if (overlayActive) {
            if (overlay == null) {
                return;
            }
            SceneNode.paint(overlay, graphics);
        } else {
            if (screen != null) {
                SceneNode.paint(screen, graphics);
            }
            switch (state) {
                // The rank badge is drawn over the puzzle only in phases 1 and 2. The win and lose
                // screens use the stored lastRank and lastScore.
                case 12: {
                    PuzzleScreen puzzle = puzzleScreen;
                    if (puzzle.phase != 1 && puzzle.phase != 2) {
                        break;
                    }
                    drawRank(graphics, DisplayInfo.centerX, 5, puzzle.rank, puzzle.displayedScore);
                    break;
                }
                case 14:
                case 15:
                    drawRank(graphics, DisplayInfo.centerX, 5, lastRank, lastScore * 10);
                    break;
                default:
                    break;
            }
        }
        drawSoftKeys(graphics);
    }

    /**
     * The switch is deferred until the next update, so the caller keeps running in the current
     * state.
     */
    final void goTo(int state) {
        next = state;
    }

    /**
     * The page shown before is emptied first, then the new page is built and overlayState is
     * recorded. In state 12 the pause list offers three entries (kinds 45, 6 and 9), and elsewhere
     * it offers only kind 45.
     */
    private void changeSubState(int subState) {
        switch (overlayState) {
            case 0:
                overlay.clearChildren();
                break;
            case 6:
                overlay.clearChildren();
                break;
            case 9:
                overlay.clearChildren();
                break;
            default:
                break;
        }
        switch (subState) {
            case 0: {
                String[] labels;
                byte[] ids;
                if (state == 12) {
                    labels = new String[]{getString(28), getString(3), getString(29)};
                    ids = new byte[]{45, 6, 9};
                    setSoftKeys(1, -1);
                } else {
                    labels = new String[]{getString(28)};
                    ids = new byte[]{45};
                    setSoftKeys(1, -1);
                }
                overlay.insertChild(buildOptionList(labels, ids, 20, true), false, null);
                break;
            }
            case 6:
                applySoftKeys(6);
                overlay.insertChild(buildSoundMenu(), false, null);
                break;
            case 9:
                overlay.insertChild(MenuFactory.createPanel(58, this), false, null);
                break;
            default:
                break;
        }
        overlayState = subState;
    }

    /**
     * Pausing is ignored before state 3. The current sound is stopped, and the soft keys are saved
     * only when a new overlay is created, so a second call keeps the first saved copy. The pending
     * action is cleared either way.
     */
    final void openPauseMenu() {
        if (state > 2) {
            GameConfig.stopSound();
            if (overlay == null) {
                overlay = new SceneNode();
                overlay.addComponent(new RectSprite(0, 20).setArea(DisplayInfo.width, DisplayInfo.height, 0, true));
                overlay.setFocusable(true);
                savedSoftKeyVisible[0] = softKeyVisible[0];
                savedSoftKeyVisible[1] = softKeyVisible[1];
                savedSoftKeyLabels[0] = softKeyLabels[0];
                savedSoftKeyLabels[1] = softKeyLabels[1];
                changeSubState(0);
            }
            action = 0;
        }
    }

    /**
     * The soft keys are restored before the overlay reference is dropped. Clearing action stops
     * the press that closed the overlay from reaching the state underneath.
     */
    private void closeOverlay() {
        if (overlay != null) {
            softKeyVisible[0] = savedSoftKeyVisible[0];
            softKeyVisible[1] = savedSoftKeyVisible[1];
            softKeyLabels[0] = savedSoftKeyLabels[0];
            softKeyLabels[1] = savedSoftKeyLabels[1];
            overlay.clearChildren();
        }
        overlay = null;
        action = 0;
    }

    public static GameController getInstance() {
        return instance;
    }

    private String soundLabel() {
        return getString(17) + getString(soundEnabled ? 18 : 19);
    }

    /**
     * Turning sound off stops playback at once. If the given node has a text child of kind 5, its
     * label is refreshed with the new on or off wording.
     */
    private void toggleSound(SceneNode menu) {
        soundEnabled = !soundEnabled;
        if (!soundEnabled) {
            GameConfig.stopSound();
        }
        if (menu != null) {
            String label = soundLabel();
            SceneNode text;
            if ((text = menu.findChild((byte) 5)) != null) {
                MenuFactory.setLabelText(text, label);
            }
        }
    }

    private SceneNode buildSoundMenu() {
        SceneNode menu;
        (menu = buildOptionList(new String[]{soundLabel()}, new byte[]{39}, 20, true)).setFocusable(true);
        return menu;
    }

    /**
     * Runs once when a transition finishes. It resets the timers, plays the menu effect and
     * applies the state's soft keys once language data exists. It picks music (states 4 and up
     * loop track 0, or track 1 in the puzzle) and then builds the screen for the new state.
     */
    private void enterState() {
        frameFlags = 1;
        stateStartTime = System.currentTimeMillis();
        timeInState = 0L;
        backgroundColor = 0;
        action = 0;
        playSoundEffect(4);
        if (stringData != null) {
            applySoftKeys(state);
        }
        if (state >= 4) {
            if (state == 12) {
                setMusic(1, true);
            } else {
                setMusic(0, true);
            }
        }
        switch (state) {
            case 1:
                backgroundColor = 16777215;
                screen.insertChild(MenuFactory.createSpriteNode((short) 248, DisplayInfo.centerX, DisplayInfo.centerY, 3, 0), false, null);
                screen.insertChild(MenuFactory.createSpriteNode((short) 266, DisplayInfo.centerX, DisplayInfo.centerY, 3, 0), false, null);
                return;
            case 2: {
                // When the language list has one entry, the picker is skipped: that language loads
                // at once and the sound prompt follows. Otherwise one option is built per
                // language, with the locale index as its node kind, which onAction later uses to
                // load the file.
                languageChoices = readLanguages();
                if (languageChoices.length == 1) {
                    loadLanguage("/language", localeIds[languageChoices[0]], -1);
                    next = 3;
                    return;
                }
                String[] labels = new String[languageChoices.length];
                byte[] ids = new byte[languageChoices.length];
                for (int n = 0; n < ids.length; n++) {
                    labels[n] = languageLabels[0][languageChoices[n]];
                    ids[n] = (byte) languageChoices[n];
                }
                setButtonTexts(languageLabels[1][languageChoices[0]], null);
                menuNode = buildOptionList(labels, ids, 20, true);
                screen.appendChild(menuNode);
                return;
            }
            case 3:
                screen.appendChild(MenuFactory.createPanel(10, this));
                return;
            case 4: {
                backgroundColor = 1184317;
                screen.insertChild(buildBackground(0), false, null);
                String loadingText = getString(26);
                screen.insertChild(MenuFactory.createTextNodeWithOptions(loadingText, (byte) 0, DisplayInfo.centerX, DisplayInfo.centerY, 3, (byte) 1,
                        DisplayInfo.width - 5, -1, false).addComponent(new StateFlag(true)), false, null);
                String customLabel;
                String label;
                if ((customLabel = getAppProperty("C2M-Label-" + localeIds[languageIndex])) != null
                        && customLabel.length() != 0) {
                    if (customLabel.indexOf("\\u") >= 0) {
                        // decode \\uXXXX escapes written in the application descriptor
                        StringBuffer buffer = new StringBuffer(customLabel);
                        int pos = 0;
                        char[] hex = new char[4];
                        do {
                            if (buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
                                buffer.getChars(pos + 1, pos + 5, hex, 0);
                                buffer.setCharAt(pos - 1, (char) Integer.parseInt(new String(hex), 16));
                                buffer.delete(pos, pos + 5);
                            }
                        } while (pos < buffer.length());
                        String decoded;
                        int length = (decoded = buffer.toString()).length();
                        label = decoded.substring(0, length < 16 ? length : 16);
                    } else {
                        int length = customLabel.length();
                        label = customLabel.substring(0, length < 16 ? length : 16);
                    }
                } else {
                    // Without a per-locale label property, the label comes from string 474 in demo
                    // mode and 475 otherwise.
                    label = isDemo ? readString(474) : readString(475);
                }
                moreGamesLabel = label;
                String url;
                moreGamesUrl = (url = getAppProperty("C2M-URL-" + localeIds[languageIndex])) != null
                        && url.length() != 0 ? url : null;
                // Both options need a non-empty setup property and a per-locale URL, as checked in
                // checkBuyOption.
                hasMoreGames = checkBuyOption(true);
                hasExitOption = checkBuyOption(false);
                return;
            }
            case 5: {
                backgroundColor = 1184317;
                menuNode = new SceneNode();
                menuNode.setFocusable(true);
                menuNode.appendChild(buildBackground(1));
                String[] labels;
                byte[] ids;
                // Button kinds 1, 6, 7, 8 and 47 are what onAction(state 5) dispatches on. The
                // extra kind 47 entry exists only with hasMoreGames.
                if (hasMoreGames) {
                    labels = new String[]{getString(2), getString(3), getString(4), getString(5), moreGamesLabel};
                    ids = new byte[]{1, 6, 7, 8, 47};
                } else {
                    labels = new String[]{getString(2), getString(3), getString(4), getString(5)};
                    ids = new byte[]{1, 6, 7, 8};
                }
                menuNode.appendChild(buildOptionList(labels, ids, 100, true));
                if (isDemo) {
                    menuNode.appendChild(MenuFactory.measureAndCreateTextNode(getString(54), (byte) 0, DisplayInfo.width, 1, 24, (byte) 1)
                            .addComponent(new StateFlag(true)));
                }
                screen.appendChild(menuNode);
                return;
            }
            case 6:
                screen.appendChild(buildSoundMenu());
                return;
            case 7: {
                String aboutText = getString(14);
                String moreGames;
                // The {moregames} placeholder becomes a line built from string 470 or 471 with the
                // label filled in, or a single space when there is no such option. The controls
                // text from buildControlsText is appended after string 57.
                if (hasMoreGames) {
                    String template;
                    if (isDemo) {
                        template = getString(470);
                    } else {
                        template = getString(471);
                    }
                    String line = replaceAll("{more}", moreGamesLabel, template);
                    moreGames = "\n" + line + "\n";
                } else {
                    moreGames = " ";
                }
                String text = replaceAll("{moregames}", moreGames, aboutText);
                text = text + "\n\n";
                text = text + getString(57);
                text = text + "\n\n";
                text = text + buildControlsText();
                screen.appendChild(MenuFactory.createLabeledPanel(text, -1, 11, (byte) 37, this, (byte) 1, 3, 14243219, 14737632, 3)
                        .setFocusable(true));
                return;
            }
            case 8: {
                String versionTemplate = getString(16);
                String text = getString(15) + "\n\n"
                        + replaceAll("{ver}", version + (isDemo ? " " + getString(54) : ""), versionTemplate);
                screen.appendChild(MenuFactory.createLabeledPanel(text, -1, 11, (byte) 37, this, (byte) 1, 3, 14243219, 14737632, 3)
                        .setFocusable(true));
                return;
            }
            case 9:
                screen.appendChild(MenuFactory.createPanel(12, this));
                return;
            case 12:
                // The puzzle screen turns off paint's background fill and releases menu images. A
                // level that brings new styles starts in phase 4, which shows them before play.
                frameFlags = 0;
                Fonts.releaseImages();
                if (puzzleScreen.newStyles != null) {
                    puzzleScreen.changeState(4);
                }
                return;
            case 13:
                buildLevelSelect();
                return;
            case 14:
            case 15:
                // The win screen (14) plays non-looping track 2 and the lose screen (15) track 3.
                // Each has its own message and soft keys, set after the shared table pair has been
                // applied.
                setMusic(state == 14 ? 2 : 3, false);
                backgroundColor = 1184317;
                screen.appendChild(buildScreen(getString(state == 14 ? 22 : 21)));
                setSoftKeys(state == 14 ? 20 : 23, state == 14 ? 23 : 6);
                return;
            case 16:
                backgroundColor = 1184317;
                // World intro strings are indexed by world number: title from 420 plus world and
                // text from 465 plus world.
                screen.appendChild(buildTitledScreen(getString(420 + (level >> 16)), getString(465 + (level >> 16))));
                return;
            case 17: {
                // two story pages, the second one slides in on confirm
                backgroundColor = 1184317;
                SceneNode pages = new SceneNode((byte) 43).setFocusable(true);
                SceneNode firstPage = new SceneNode().setFocusable(true);
                SceneNode secondPage = new SceneNode().setFocusable(false);
                // Each level has two story strings, 425 + 2i and 426 + 2i, where i is the level's
                // flat index. The first character of each chooses the portrait, and the text from
                // the third character on is the body. For example, the third level overall (i = 2)
                // uses strings 429 and 430.
                String firstText = getString(425 + (levelIndex(level) << 1));
                String secondText = getString(426 + (levelIndex(level) << 1));
                int firstPortraitHeight = Fonts.getHeight(portraitImage(firstText));
                int secondPortraitHeight = Fonts.getHeight(portraitImage(secondText));
                String firstBody = firstText.substring(2, firstText.length());
                String secondBody = secondText.substring(2, secondText.length());
                int firstBodyHeight = MenuFactory.measureHeight(firstBody, (byte) 1, 19, DisplayInfo.width - DisplayInfo.width / 6,
                        DisplayInfo.contentHeight - firstPortraitHeight);
                // The second page sits one screen to the right inside the pager. The pager itself
                // starts one screen to the right and tweens to 0, so the first page slides in, and
                // the later confirm slides the pager left onto the second page.
                secondPage.setPosition(DisplayInfo.width, 0);
                firstPage.appendChild(MenuFactory.createSpriteNode(portraitImage(firstText), DisplayInfo.width / 12, 0, 20, 0));
                firstPage.appendChild(MenuFactory.buildPanel(firstBody, 20, 11, (byte) 37, this, (byte) 1, 17,
                        DisplayInfo.width - DisplayInfo.width / 6, firstBodyHeight, 14737632, 14737632, 3)
                        .setFocusable(true).setPosition(DisplayInfo.centerX, firstPortraitHeight + firstBodyHeight / 2));
                int secondBodyHeight = MenuFactory.measureHeight(secondBody, (byte) 1, 19, DisplayInfo.width - DisplayInfo.width / 6,
                        DisplayInfo.contentHeight - secondPortraitHeight);
                secondPage.appendChild(MenuFactory.createSpriteNode(portraitImage(secondText), DisplayInfo.width / 12,
                        DisplayInfo.contentHeight - secondBodyHeight, 36, 0));
                secondPage.appendChild(MenuFactory.buildPanel(secondBody, 20, 11, (byte) 37, this, (byte) 1, 17,
                        DisplayInfo.width - DisplayInfo.width / 6, secondBodyHeight, 14737632, 14737632, 3)
                        .setFocusable(true).setPosition(DisplayInfo.centerX, DisplayInfo.contentHeight - secondBodyHeight / 2));
                pages.appendChild(firstPage);
                pages.appendChild(secondPage);
                pages.setPosition(DisplayInfo.width, 0);
                pages.addComponent(new Tween(0, 0, 10));
                screen.appendChild(buildBackground(2));
                screen.appendChild(pages);
                return;
            }
            case 18:
                backgroundColor = 1184317;
                screen.appendChild(buildScreen(getString(56)));
                setSoftKeys(20, -1);
                return;
            case 19:
                backgroundColor = 16777215;
                setMusic(-1, false);
                Fonts.releaseImages();
                screen.appendChild(MenuFactory.createSpriteNode((short) 248, DisplayInfo.centerX, DisplayInfo.centerY, 3, 0));
                // Clearing the images makes drawSoftKeys draw only the labels on the exit splash.
                softKeyImages = null;
                if (hasExitOption) {
                    setButtonTexts(moreGamesLabel, getString(6));
                    return;
                }
                break;
            case 20:
                // The buy screen picks its text and soft keys by demo mode. State 21 shows its
                // confirm key only with hasMoreGames.
                screen.appendChild(MenuFactory.createLabeledPanel(getString(isDemo ? 472 : 473), isDemo ? 477 : 7, isDemo ? 11 : 8,
                        (byte) 37, this, (byte) 1, 3, 14243219, 14737632, 3).setFocusable(true));
                return;
            case 21:
                screen.appendChild(MenuFactory.createLabeledPanel(getString(hasMoreGames ? 472 : 476), -1, 11, (byte) 37, this, (byte) 1, 3,
                        14243219, 14737632, 3).setFocusable(true));
                if (hasMoreGames) {
                    setSoftKeys(477, 11);
                    return;
                }
                setSoftKeys(-1, 11);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a paper panel that slides in from the left when coming from the story screen (state
     * 17) and from the right otherwise. The body height leaves room for one line of font 1, plus
     * two more lines when a title is shown.
     */
    private SceneNode buildTitledScreen(String text, String title) {
        SceneNode root;
        (root = new SceneNode()).setFocusable(true);
        root.insertChild(buildBackground(2), false, null);
        SceneNode panel = new SceneNode();
        int top = 20 + Fonts.getHeight((short) 250);
        int textHeight = DisplayInfo.height - 40 - top - fonts[1].getLineHeight() - (title == null ? 0 : fonts[1].getLineHeight() << 1);
        int textWidth = Fonts.getWidth((short) 249) - Fonts.getWidth((short) 249) / 6;
        panel.setFocusable(true);
        panel.setPosition(previousState == 17 ? -DisplayInfo.width : DisplayInfo.width, 0);
        panel.addComponent(new Tween(0, 0, 10));
        SceneNode paper = new SceneNode();
        int paperWidth = Fonts.getWidth((short) 249);
        int rowHeight = Fonts.getHeight((short) 249);
        int rows = 0;
        int centerX = DisplayInfo.centerX;
        // Paper tiles are stacked from y 20 while the next tile would still end above height minus
        // 40. With a height of 320 and tiles 50 high, five tiles land at y 20 to 220, and the
        // corner image is drawn at 5 * 50 + 20 = 270.
        for (; (rows + 1) * rowHeight < DisplayInfo.height - 40; rows++) {
            paper.addComponent(new ImageComponent((short) 249, 17, centerX, rows * rowHeight + 20));
        }
        paper.addComponent(new ImageComponent((short) 250, 17, centerX, 20));
        paper.addComponent(new ImageComponent((short) 231, 40, centerX + paperWidth / 2, rows * rowHeight + 20));
        panel.insertChild(paper, false, null);
        if (title != null) {
            panel.insertChild(new SceneNode().addComponent(new TextComponent(title, (byte) 1, 0, 3).setWrapWidth(textWidth)
                    .setOffsetY(fonts[1].getLineHeight() << 1)).setPosition(DisplayInfo.centerX, top + fonts[1].getLineHeight()), false, null);
        }
        SceneNode body = MenuFactory.buildPanel(text, 20, 11, (byte) 37, this, (byte) 2, 5, textWidth, textHeight, 14243219,
                14737632, 17).setFocusable(true)
                .setPosition(DisplayInfo.centerX, top + textHeight / 2 + (title == null ? 0 : fonts[1].getLineHeight() << 1));
        body.insertChild((SceneNode) MenuFactory.createSpriteNodeWithKind((short) 215, 0, textHeight / 2 + 5, 24, 0, (byte) 41).setVisible(false),
                false, null);
        body.insertChild((SceneNode) MenuFactory.createSpriteNodeWithKind((short) 212, 0, textHeight / 2 + 5, 20, 0, (byte) 42).setVisible(false),
                false, null);
        panel.insertChild(body, false, null);
        root.insertChild(panel, false, null);
        return root;
    }

    private SceneNode buildScreen(String text) {
        return buildTitledScreen(text, null);
    }

    /**
     * Portrait image ids are chosen by the first letter of the story text, and any letter not
     * listed gets the same image as 'R'.
     */
    private static short portraitImage(String text) {
        if (text.charAt(0) == 'R') {
            return 246;
        }
        if (text.charAt(0) == 'J') {
            return 244;
        }
        if (text.charAt(0) == 'K') {
            return 245;
        }
        if (text.charAt(0) == 'A') {
            return 243;
        }
        return 246;
    }

    /**
     * Converts a packed level into its position when all worlds are read in order. With four
     * levels in world 0, world 1 slot 2 gives 4 + 2 = 6. A level not in the playlist gives -1.
     */
    private int levelIndex(int levelId) {
        int index = 0;
        for (int world = 0; world < playlist.length; world++) {
            for (int slot = 0; slot < playlist[world].length; slot++) {
                if (world == levelId >> 16 && slot == (levelId & 0xff)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    final void clearAction() {
        action = 0;
    }

    /**
     * Runs the old state's own cleanup and then, for every state, drops the puzzle and starts a
     * fresh empty root screen. Each enterState therefore builds on an empty screen, and the menu
     * or puzzle nodes become collectable.
     */
    private void leaveState() {
        action = 0;
        switch (state) {
            case 1:
                Fonts.releaseImages();
                break;
            case 2:
            case 5:
                menuNode = null;
                break;
            case 12:
                ClothingTable.items = null;
                puzzleScreen = null;
                Fonts.releaseImages();
                break;
            default:
                screen = new SceneNode();
                screen.setFocusable(true);
                break;
        }
        puzzleScreen = null;
        screen = new SceneNode();
        screen.setFocusable(true);
        collectGarbage();
    }

    /**
     * Scans every level in order and leaves level on the last unlocked one. With checkFinished,
     * when no level is locked and the previous level was the very last slot of the last world, it
     * goes to the completion screen (18) and returns false; otherwise it opens level select (13).
     */
    private boolean advanceLevelSelection(boolean checkFinished) {
        boolean allUnlocked = true;
        int previousLevel = level;
        for (int world = 0; world < playlist.length; world++) {
            for (int slot = 0; slot < playlist[world].length; slot++) {
                if (isLevelUnlocked(world, slot)) {
                    level = (world << 16) + slot;
                } else {
                    allUnlocked = false;
                }
            }
        }
        if (checkFinished && allUnlocked && previousLevel >> 16 == playlist.length - 1
                && (previousLevel & 0xff) == playlist[playlist.length - 1].length - 1) {
            next = 18;
            return false;
        }
        next = 13;
        return true;
    }

    /**
     * Scales a value designed for a 320-pixel-high display using 8-bit fixed point. For a height
     * of 240 and a value of 120: (240 << 8) / 320 = 192, and 192 * 120 >> 8 = 90.
     */
    static int scaleY(int value) {
        return (DisplayInfo.height << 8) / 320 * value >> 8;
    }

    /**
     * Type 0 adds the image at the lower left, types 0 and 1 add the top centre image, and type 2
     * has neither. The image anchored at 240 pixels from the right is used only on narrow screens.
     */
    private static SceneNode buildBackground(int type) {
        SceneNode background = new SceneNode();
        if (DisplayInfo.width <= 240) {
            background.insertChild(MenuFactory.createSpriteNode((short) 280, DisplayInfo.width - 240, DisplayInfo.height, 36, 0), false, null);
        }
        background.insertChild(MenuFactory.createSpriteNode((short) 278, DisplayInfo.width, DisplayInfo.height, 40, 0), false, null);
        if (type == 0) {
            background.insertChild(MenuFactory.createSpriteNode((short) 242, 0, DisplayInfo.height, 36, 0), false, null);
        }
        if (type != 2) {
            background.insertChild(MenuFactory.createSpriteNode((short) 279, DisplayInfo.centerX, 0, 17, 0), false, null);
        }
        return background;
    }

    private SceneNode buildOptionList(String[] labels, byte[] ids, int top, boolean center) {
        return buildOptionListFor(labels, ids, top, true, this);
    }

    /**
     * Builds a wrapping vertical list of buttons centred horizontally, with hidden up and down
     * arrow sprites of kinds 41 and 42 at its ends. With a content height of 300, top 20, rows 40
     * high and three ids: available is 280, offset is (280 - 120) / 2 = 80, and the list's y is 20
     * + 140 + 80 = 240.
     */
    static SceneNode buildOptionListFor(String[] labels, byte[] ids, int top, boolean center, ActionListener listener) {
        SceneNode root = new SceneNode();
        SceneNode list = new SceneNode((byte) 27);
        int available = DisplayInfo.contentHeight - top;
        int rowHeight = Fonts.getImage((short) 219).getHeight() + DisplayInfo.height / 30;
        ShapeLayout layout;
        (layout = new ShapeLayout((byte) 3, available, Fonts.getImage((short) 219).getWidth(), rowHeight)).enableWrapping();
        list.addComponent(layout);
        list.setX(DisplayInfo.centerX);
        int offset = 0;
        if (center && rowHeight * ids.length < available) {
            offset = (available - rowHeight * ids.length) / 2;
        }
        list.setY(top + available / 2 + offset);
        root.insertChild((SceneNode) MenuFactory.createSpriteNodeWithKind((short) 215, DisplayInfo.width, top, 24, 0, (byte) 41).setVisible(false),
                false, null);
        root.insertChild((SceneNode) MenuFactory.createSpriteNodeWithKind((short) 212, DisplayInfo.width, top + available, 40, 0, (byte) 42)
                .setVisible(false), false, null);
        int count = ids.length;
        for (int n = 0; n < count; n++) {
            list.insertChild(MenuFactory.createButtonRow(labels[n], ids[n], 0, 0, new short[]{219, 221, 220}, listener, 3, (byte) 1),
                    false, null);
        }
        list.setFocusable(true);
        root.insertChild(list, false, null);
        root.setFocusable(true);
        return root;
    }

    /**
     * Reads a signed byte world count, then for each world a signed byte level count followed by
     * that many UTF names. It sizes playlist, scores and stars together with zeroed progress. On
     * an exception it closes the stream and returns false, and any arrays already assigned stay as
     * they are.
     */
    private boolean loadPlaylist(String name) {
        DataInputStream stream = Fonts.openResource(name);
        try {
            short worldCount = stream.readByte();
            playlist = new String[worldCount][];
            scores = new short[worldCount][];
            stars = new byte[worldCount][];
            for (int world = 0; world < worldCount; world++) {
                short levelCount = stream.readByte();
                playlist[world] = new String[levelCount];
                scores[world] = new short[levelCount];
                stars[world] = new byte[levelCount];
                for (int slot = 0; slot < levelCount; slot++) {
                    playlist[world][slot] = stream.readUTF();
                    scores[world][slot] = 0;
                    stars[world][slot] = 0;
                }
            }
            stream.close();
            return true;
        } catch (Exception e) {
            Fonts.close(stream);
            return false;
        }
    }

    /**
     * The first level of world 0 is always open. Any other level needs at least three stars on the
     * level before it, and for the first slot of a world that is the last level of the previous
     * world. Indices outside stars count as locked unless unlockAll is set.
     */
    private boolean isLevelUnlocked(int world, int slot) {
        if (unlockAll) {
            return true;
        }
        if (world >= stars.length) {
            return false;
        }
        if (slot >= stars[world].length) {
            return false;
        }
        if (slot == 0) {
            // first level of a world needs three stars on the previous world's last level
            if (world == 0) {
                return true;
            }
            if (stars[world - 1][stars[world - 1].length - 1] >= 3) {
                return true;
            }
            return false;
        }
        if (stars[world][slot - 1] >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Returns one asterisk per star, so 0 gives an empty string and 3 gives three asterisks.
     */
    private static String starString(int count) {
        String text = new String();
        for (int n = 0; n < count; n++) {
            text = text + "*";
        }
        return text;
    }

    /**
     * Builds a row of world icons above one paged level list per world, each page sharing the same
     * up and down arrows. The world and level matching level are preselected. Locked worlds and
     * levels are disabled and get a lock image, and locked level buttons carry no text.
     */
    private void buildLevelSelect() {
        int headerHalf = Fonts.getHeight((short) 226) / 2;
        SceneNode root;
        (root = new SceneNode()).setFocusable(true);
        screen.insertChild(root, false, null);
        SceneNode pages;
        (pages = new SceneNode()).setFocusable(true);
        ShapeLayout pageLayout = new ShapeLayout((byte) 1, DisplayInfo.width, DisplayInfo.width, DisplayInfo.width);
        pages.addComponent(pageLayout);
        SceneNode worlds;
        (worlds = new SceneNode()).setFocusable(true);
        ShapeLayout worldLayout = new ShapeLayout((byte) 1, DisplayInfo.width, DisplayInfo.width,
                Fonts.getWidth((short) 226) - Fonts.getWidth((short) 226) / 8);
        worlds.addComponent(worldLayout);
        worlds.setPosition(DisplayInfo.centerX, headerHalf);
        int titleY = headerHalf + headerHalf + DisplayInfo.height / 15;
        SceneNode title;
        (title = new SceneNode()).addComponent(new ImageComponent((short) 267));
        title.addComponent(new TextComponent(getString(25), (byte) 1));
        title.setPosition(DisplayInfo.centerX, titleY);
        SceneNode leftArrow = (SceneNode) MenuFactory.createSpriteNodeWithKind((short) 213, -DisplayInfo.centerX, 0, 6, 0, (byte) 41).setVisible(false);
        SceneNode rightArrow = (SceneNode) MenuFactory.createSpriteNodeWithKind((short) 214, DisplayInfo.centerX, 0, 10, 0, (byte) 42).setVisible(false);
        title.insertChild(leftArrow, false, null);
        title.insertChild(rightArrow, false, null);
        worldLayout.setArrows(leftArrow, rightArrow, true);
        root.insertChild(title, false, null);
        root.insertChild(worlds, false, null);
        int listTop = titleY + DisplayInfo.height / 15;
        int listHeight = DisplayInfo.contentHeight - listTop;
        SceneNode upArrow = (SceneNode) MenuFactory.createSpriteNodeWithKind((short) 215, DisplayInfo.width, listTop, 24, 0, (byte) 41).setVisible(false);
        SceneNode downArrow = (SceneNode) MenuFactory.createSpriteNodeWithKind((short) 212, DisplayInfo.width, listTop + listHeight, 40, 0, (byte) 42)
                .setVisible(false);
        root.insertChild(upArrow, false, null);
        root.insertChild(downArrow, false, null);
        int listY = listTop + listHeight / 2;
        pages.setPosition(DisplayInfo.centerX, listY);
        // Level name strings start at 400 and run across all worlds in playlist order, so the
        // string index keeps counting across pages.
        int stringIndex = 0;
        for (int world = 0; world < playlist.length; world++) {
            SceneNode page = new SceneNode();
            ShapeLayout levelLayout;
            (levelLayout = new ShapeLayout((byte) 3, listHeight, Fonts.getImage((short) 219).getWidth(),
                    Fonts.getImage((short) 219).getHeight() + 5)).setArrows(upArrow, downArrow, true);
            levelLayout.enableWrapping();
            page.addComponent(levelLayout);
            pages.insertChild(page, false, null);
            SceneNode worldIcon = MenuFactory.createSpriteNode((short) (world + 226), 0, 0, 3, 0);
            if (!isLevelUnlocked(world, 0)) {
                worldIcon.addComponent(new ImageComponent((short) 247));
            }
            worlds.insertChild(worldIcon, false, null);
            if (level >> 16 == world) {
                worldLayout.select(worldIcon);
                pageLayout.select(page);
            }
            if (!isLevelUnlocked(world, 0)) {
                page.setEnabled(false);
                worldIcon.setEnabled(false);
            }
            int slot = 0;
            while (slot < playlist[world].length) {
                String label = isLevelUnlocked(world, slot)
                        ? getString(stringIndex + 400) + "\n" + starString(stars[world][slot]) + " " + (scores[world][slot] * 10)
                        : "";
                SceneNode button = MenuFactory.createButtonRow(label, (byte) 40, 0, 0, new short[]{219, 221, 220}, this, 3, (byte) 1);
                page.appendChild(button);
                root.tick(this);
                if (!isLevelUnlocked(world, slot)) {
                    MenuFactory.setSpriteFrames(button, new short[]{218, 218, 218});
                    SceneNode lock;
                    (lock = new SceneNode()).addComponent(new ImageComponent((short) 247));
                    button.appendChild(lock);
                    button.setEnabled(false);
                }
                if (level >> 16 == world && (level & 0xff) == slot) {
                    levelLayout.select(button);
                }
                // Each button stores its packed level, which onAction(state 13) reads back when it
                // is pressed.
                Tags.setInt(button, "level", (world << 16) + slot);
                slot++;
                stringIndex++;
            }
        }
        root.appendChild(pages);
    }

    /**
     * Draws the empty badge, then clips the filled badge to reveal one part per star. Three stars
     * reveal 5 + 30 = 35 pixels and five stars 5 + 50 + 5 = 60. A negative score skips the number.
     */
    static void drawRank(Graphics graphics, int x, int y, int starCount, int score) {
        graphics.drawImage(Fonts.getImage((short) 275), x, 5, 3);
        graphics.setClip(x - (Fonts.getImage((short) 275).getWidth() >> 1), 5 - (Fonts.getImage((short) 275).getHeight() >> 1),
                (starCount > 0 ? 5 : 0) + starCount * 10 + (starCount >= 5 ? 5 : 0), Fonts.getImage((short) 275).getHeight());
        graphics.drawImage(Fonts.getImage((short) 276), x, 5, 3);
        graphics.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
        if (score >= 0) {
            fonts[1].drawString(graphics, new StringBuffer().append("").append(score).toString(), x, 18, 3);
        }
    }

    public final void onAction(SceneNode node, int event) {
        // While the overlay is open, confirm on a pause entry is routed by node kind: 45 resumes,
        // 6 and 9 ask for a page change on the next frame, and 39 toggles sound. The pending
        // action is always cleared.
        if (overlayActive) {
            switch (event) {
                case 5:
                    if (node.kind == 45) {
                        closeOverlay();
                        break;
                    }
                    if (node.kind == 6) {
                        nextOverlay = 6;
                        break;
                    }
                    if (node.kind == 9) {
                        nextOverlay = 9;
                        break;
                    }
                    if (node.kind == 39) {
                        toggleSound(node);
                    }
                    break;
                default:
                    break;
            }
            action = 0;
            return;
        }
        switch (state) {
            case 2:
                // Here the node kind is the locale index set on the language buttons in
                // enterState(2).
                loadLanguage("/language", localeIds[node.kind], -1);
                next = 3;
                return;
            case 5:
                switch (event) {
                    case 5:
                        // The menu is disabled as soon as an entry fires, so further presses
                        // before the switch go nowhere. An unmatched kind asks for state 5 again,
                        // which rebuilds and re-enables it.
                        menuNode.setEnabled(false);
                        if (node.kind == 1) {
                            advanceLevelSelection(false);
                            break;
                        }
                        if (node.kind == 9) {
                            midletHost.exit();
                            break;
                        }
                        if (node.kind == 7) {
                            next = 7;
                            break;
                        }
                        if (node.kind == 8) {
                            next = 8;
                            break;
                        }
                        if (node.kind == 6) {
                            next = 6;
                            break;
                        }
                        if (node.kind == 47) {
                            next = 20;
                            break;
                        }
                        next = 5;
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                if (node.kind == 39 && event == 5) {
                    toggleSound(node);
                    action = 0;
                    return;
                }
                break;
            case 13:
                if (node.kind == 40) {
                    // In demo mode, any level beyond world 0 slot 1 (packed value over 1) leads to
                    // the buy screen. Otherwise slot 0 opens the world intro and any later slot
                    // the story pages.
                    level = Tags.getInt(node, "level", -1);
                    if (isDemo && level > 1) {
                        next = 21;
                        return;
                    }
                    if ((level & 0xff) == 0) {
                        next = 16;
                        return;
                    }
                    next = 17;
                }
                break;
            default:
                break;
        }
    }

    private void applySoftKeys(int forState) {
        // Soft keys come in pairs stored at twice the state index. For example, state 5 reads
        // entries 10 and 11, which hold 1 and 6. Any negative entry hides that key.
        setSoftKeys(softKeyTable[forState << 1], softKeyTable[(forState << 1) + 1]);
    }

    final void setSoftKeys(int left, int right) {
        setButtonTexts(left >= 0 ? getString(left) : null, right >= 0 ? getString(right) : null);
    }

    /**
     * A null label hides a key but leaves its old text in place, and a non-null label shows the
     * key with the new text.
     */
    private void setButtonTexts(String left, String right) {
        if (left == null) {
            softKeyVisible[0] = false;
        } else {
            softKeyVisible[0] = true;
            softKeyLabels[0] = left;
        }
        if (right == null) {
            softKeyVisible[1] = false;
            return;
        }
        softKeyVisible[1] = true;
        softKeyLabels[1] = right;
    }

    /**
     * Uses the cached array when caching is on and otherwise seeks the string in the language
     * bytes.
     */
    static String getString(int index) {
        if (GameConfig.cacheStrings) {
            return menuStrings[index];
        }
        return readString(index);
    }

    /**
     * Playback stops only when the requested track differs from the current one, so asking again
     * for the same track lets it keep playing. Playback itself starts later in update. Without
     * music support nothing is recorded.
     */
    private void setMusic(int music, boolean loop) {
        if (GameConfig.musicSupported) {
            if (currentMusic != music) {
                GameConfig.stopSound();
            }
            currentMusic = music;
            this.musicLoop = loop;
        }
    }

    public final void playSoundEffect(int sound) {
        // An effect is skipped while the same sound id is still playing, so rapid repeats do not
        // restart it.
        if (soundEnabled && GameConfig.effectsSupported && !GameConfig.isPlaying(soundIds[sound])) {
            GameConfig.playSound(soundIds[sound], 1);
        }
    }

    /**
     * Writes format byte 4, the world count, then for each world its level count followed by a
     * short score and a byte of stars per level. Two worlds of five levels give 2 + 2 * (1 + 5 *
     * 3) = 34 bytes. loadProgress expects this exact layout.
     */
    final void saveProgress() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(4);
            out.writeByte(scores.length);
            for (byte world = 0; world < scores.length; world++) {
                out.writeByte(scores[world].length);
                for (byte slot = 0; slot < scores[world].length; slot++) {
                    out.writeShort(scores[world][slot]);
                    out.writeByte(stars[world][slot]);
                }
            }
            Fonts.saveRecord("jojorms", buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadProgress() {
        DataInputStream in;
        if ((in = Fonts.loadRecord("jojorms")) != null) {
            try {
                // A record with another format byte is ignored, so the zeroed progress from
                // loadPlaylist stays.
                if (in.readByte() != 4) {
                    return;
                }
                if (in.readByte() == scores.length) {
                    // Progress is restored only while the stored world and level counts match the
                    // current playlist. Reading stops at the first world whose level count
                    // differs, and earlier worlds keep their loaded values.
                    for (byte world = 0; world < scores.length && in.readByte() == scores[world].length; world++) {
                        for (byte slot = 0; slot < scores[world].length; slot++) {
                            scores[world][slot] = in.readShort();
                            stars[world][slot] = in.readByte();
                        }
                    }
                }
                in.close();
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Joins key names with a slash and a space, so "2" followed by string 46 becomes "2/ " plus
     * that string.
     */
    private static String appendKeyName(String keys, int index) {
        String prefix = keys != null ? keys + "/ " : "";
        return prefix + getString(index);
    }

    /**
     * Fills the five placeholders in string 35 with the names of the keys this device supports.
     * The directions use strings 36 to 39, or the string four places later when numeric keys
     * exist. The OK key starts from string 47 or 49 and adds the fire, select and numeric names as
     * each is present.
     */
    final String buildControlsText() {
        String[] placeholders = {"{left}", "{right}", "{up}", "{down}", "{ok}"};
        int[] keyStrings = {36, 37, 38, 39, 44};
        String text = getString(35);
        for (int n = 0; n < placeholders.length; n++) {
            String placeholder = placeholders[n];
            int keyString = keyStrings[n];
            String keys = null;
            if (keyString == 44) {
                keys = getString(GameConfig.alternateOkKey ? 49 : 47);
                // For language index 1 with the alternate OK key, the name is replaced by the
                // letter A.
                if (GameConfig.alternateOkKey && languageIndex == 1) {
                    keys = "A";
                }
                if (GameConfig.hasFireKey) {
                    keys = appendKeyName(keys, 45);
                }
                if (GameConfig.hasSelectKey) {
                    keys = appendKeyName(keys, 44);
                }
                if (GameConfig.hasNumericKeys) {
                    keys = appendKeyName(keys, 46);
                }
            } else {
                if (GameConfig.hasArrowKeys) {
                    keys = appendKeyName(null, keyString);
                }
                if (GameConfig.hasNumericKeys) {
                    keys = appendKeyName(keys, keyString + 4);
                }
            }
            text = replaceAll(placeholder, keys == null ? "NULL!! SET KEYS IN BOXGEN!" : keys, text);
        }
        return text;
    }

    /**
     * Replaces every occurrence by searching again from the start of the new text after each
     * replacement.
     */
    private static String replaceAll(String search, String replacement, String text) {
        int index;
        while ((index = text.indexOf(search)) >= 0) {
            text = text.substring(0, index) + replacement + text.substring(index + search.length());
        }
        return text;
    }

    /**
     * Without the language list property every locale is offered. Otherwise the value is split on
     * commas, any part containing en-US is treated as en-GB, and each part adds the index of each
     * locale it contains, in listed order. For example, fr-FR,en-US gives {1, 0}. If nothing
     * matches, all locales are offered.
     */
    private int[] readLanguages() {
        String languageList;
        if ((languageList = getAppProperty("C2M-LangList")) == null) {
            int[] all = new int[localeIds.length];
            for (int n = 0; n < all.length; n++) {
                all[n] = n;
            }
            return all;
        }
        String separator = ",";
        String rest = languageList;
        Vector parts = new Vector();
        for (int index = rest.indexOf(separator); index >= 0; index = (rest = rest.substring(index + separator.length()))
                .indexOf(separator)) {
            parts.addElement(rest.substring(0, index));
        }
        parts.addElement(rest);
        String[] locales = new String[parts.size()];
        if (parts.size() > 0) {
            for (int n = 0; n < parts.size(); n++) {
                locales[n] = (String) parts.elementAt(n);
            }
        }
        for (int n = 0; n < locales.length; n++) {
            if (locales[n].indexOf("en-US") >= 0) {
                locales[n] = "en-GB";
            }
        }
        Vector matches = new Vector();
        for (int n = 0; n < locales.length; n++) {
            for (int m = 0; m < localeIds.length; m++) {
                if (locales[n].indexOf(localeIds[m]) >= 0) {
                    matches.addElement(Integer.toString(m));
                }
            }
        }
        if (matches.size() == 0) {
            int[] all = new int[localeIds.length];
            for (int n = 0; n < all.length; n++) {
                all[n] = n;
            }
            return all;
        }
        int[] result = new int[matches.size()];
        for (int n = 0; n < result.length; n++) {
            result[n] = Integer.parseInt((String) matches.elementAt(n));
        }
        return result;
    }

    /**
     * Both options need a non-empty setup value and a URL for the current locale. The menu option
     * then needs "menu" in the setup value and the exit option needs "exit".
     */
    private boolean checkBuyOption(boolean forMenu) {
        String setup = getAppProperty("C2M-BuySetup");
        String url = getAppProperty("C2M-URL-" + localeIds[languageIndex]);
        if (setup == null || setup.length() == 0) {
            return false;
        }
        if (url == null || url.length() == 0) {
            return false;
        }
        if (forMenu) {
            if (setup.indexOf("menu") >= 0) {
                return true;
            }
            return false;
        }
        if (setup.indexOf("exit") >= 0) {
            return true;
        }
        return false;
    }

    private String getAppProperty(String key) {
        return midletHost.midlet.getAppProperty(key);
    }

    private static void loadLanguage(String basePath, String locale, int unused) {
        int index = -1;
        try {
            // The locale is matched against the supported list, and no match falls back to index
            // 0. Masking with 0x7fff drops the language-only flag set by matchLocale.
            if (index < 0 && (index = matchLocale(locale)) == -1) {
                index = 0;
            }
            languageIndex = (byte) (index & 0x7fff);
            String resource = basePath + "." + localeIds[languageIndex];
            InputStream resourceStream = resource.getClass().getResourceAsStream(resource);
            DataInputStream stream;
            int length;
            // The file starts with an int length followed by that many bytes of string data. The
            // read loop keeps adding the bytes read until the full length is in stringData.
            stringData = new byte[length = (stream = new DataInputStream(resourceStream)).readInt()];
            int read = 0;
            while ((read += stream.read(stringData, read, length - read)) < length) {
            }
            stream.close();
        } catch (IOException e) {
        }
        // A byte-array stream can be reset to its start, which readString relies on before every
        // lookup.
        stringStream = new DataInputStream(new ByteArrayInputStream(stringData));
        collectGarbage();
        // With caching, all 478 strings are decoded once and the stream is dropped, so later
        // lookups must go through menuStrings.
        if (GameConfig.cacheStrings) {
            menuStrings = new String[478];
            for (int n = 0; n < menuStrings.length; n++) {
                menuStrings[n] = readString(n);
            }
            try {
                stringStream.close();
            } catch (Exception e) {
            }
            stringStream = null;
        }
        if (languageIndex == 1) {
            GameConfig.applyLanguageQuirks();
        }
    }

    // exact locale match, else a language-only match flagged with 0x8000, else -1
    private static int matchLocale(String locale) {
        int index = -1;
        try {
            // A null locale falls back to the platform's microedition.locale property, and an
            // exception while reading it counts as no locale.
            if (locale == null) {
                locale = System.getProperty("microedition.locale");
            }
        } catch (Exception e) {
            locale = null;
        }
        if (locale != null) {
            for (int n = 0; n < localeIds.length; n++) {
                if (localeIds[n].toLowerCase().compareTo(locale.toLowerCase()) == 0) {
                    index = n;
                    break;
                }
            }
            if (index == -1) {
                for (int n = 0; n < localeIds.length; n++) {
                    // Only the first two letters are compared, so fr-CA matches fr-FR and returns
                    // 1 | 0x8000 = 32769, which loadLanguage masks back to 1.
                    if (localeIds[n].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0) {
                        return n | 0x8000;
                    }
                }
                return index;
            }
            return index;
        }
        return index;
    }

    // strings 0 and 1 are built in, the rest come from an offset table in the language file
    private static String readString(int index) {
        try {
            // Strings 0 and 1 come from languageLabels for the current language and never touch
            // the file.
            if (index <= 1) {
                return languageLabels[index][languageIndex];
            }
            index -= 2;
            stringStream.reset();
            // Each string from 2 on has a 4-byte entry at 4 * (index - 2) in the table. The offset
            // it holds counts from the end of that entry. Two more bytes are skipped before the
            // UTF record, whose own length prefix readUTF reads. An IOException during the lookup
            // returns null.
            stringStream.skip(index << 2);
            stringStream.skip(stringStream.readInt());
            stringStream.skip(2L);
            return stringStream.readUTF();
        } catch (IOException e) {
            return null;
        }
    }
}
