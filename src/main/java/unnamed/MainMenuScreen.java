/*
 * Runs the game's front end as a byte-coded state machine. changeState does the entry work for
 * each screen, tick reads keys and timers once per frame, paint draws the active state, and update
 * spreads asset loading over many calls. Moves between menu panels go through beginTransition,
 * which parks the machine in state 20 while one panel slides out and the next slides in, then
 * hands the target to changeState. Fields such as selection, subState, textBlocks and titleText
 * are shared by every screen and are overwritten on entry. Progress, settings and the chosen
 * world, variant and mode live in GameCore and are read and written from here.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.MoreGamesMenu;

/**
 * Screens are numbered: 1 language list, 2 loading, 3 sound prompt, 4 and 5 timed splashes, 6
 * title, 7 main menu, 8 challenge setup, 10 and 11 text pages, 13 level menu, 14 world panel, 15
 * slot grid, 16 story panel, 17 puzzle list, 18 gallery, 19 records, 20 slide in progress, 21
 * completion panel, 22 more-games, 23 cheat menu and 25 settings. State 0 only picks the loading
 * sprite and passes on to 2.
 */
public final class MainMenuScreen {
    /**
     * Code of the screen now active. tick and paint switch on it, and it holds 20 for the whole of
     * a slide between panels.
     */
    private byte state;
    /**
     * Screen the last finished slide arrived at. While a panel slides out, its side of the screen
     * and the text-page test in paint are taken from this value. The pairs 7 to 13 and 13 to 7 use
     * it to choose the backdrop pan.
     */
    private byte previousState;
    /**
     * Target of the slide under way in state 20. changeState receives it once the slide, and for
     * ordinary panels the highlight slide after it, has run to the end.
     */
    private byte currentState;
    /**
     * -1 means no modal prompt is up. Any other value names the prompt shown over the screen,
     * which tick handles before the screen's normal keys and paintDialog uses to pick the heading
     * string: 0 reset, 1 exit, 2 restart, 4 unlock, 5 locked world.
     */
    private byte subState;
    /**
     * Cursor row of whichever list is showing. changeState zeroes it before each entry block, so a
     * screen that needs another start row (world screen, gallery) sets it after that reset. On the
     * world panel it is the world index and is passed to GameCore star-rank and flag queries.
     */
    private byte selection;
    private int frameCounter = 0;
    /**
     * Wrap moduli for list navigation, cached once from array lengths in the constructor.
     * menuCount follows menuItemIds, which may be 6 or 7 long.
     */
    private byte menuCount;
    private byte rowCount;
    private byte tabCount;
    /**
     * Which of the two difficulty bars is highlighted on the world panel, 0 or 1. It is wrapped
     * modulo variantRowCount, which the constructor fixes at 2, and it decides the variant when a
     * rank-2 world is confirmed.
     */
    private byte variantRow;
    private byte variantRowCount;
    private int lastArrowKey = 10000;
    /**
     * After loading, true shows the title sequence and false resumes GameCore.returnState. It also
     * decides whether the load counter starts at 0 or at 10.
     */
    private boolean coldStart = true;
    /**
     * Milliseconds summed from tick deltas on the two splash screens. Entry to states 4, 5 and 6
     * clears it, so each splash gets its full time.
     */
    private long elapsedTime;
    /**
     * Counts title-screen paints from 1 to 120 and wraps. paint tests bit 1, so the prompt text
     * shows for two paints and hides for two.
     */
    private byte animFrame = 0;
    private MoreGamesMenu moreGamesMenu;
    private com.ea.sdk.Text titleText;
    private com.ea.sdk.Text rateText;
    private com.ea.sdk.Text statusText;
    /**
     * Message built when the completion panel is left for the world panel. It is appended to
     * string 596 and handed to GameCore.setTextLines, and leaving the world panel drops it.
     */
    private com.ea.sdk.Text tickerText;
    private com.ea.sdk.Text infoText;
    /**
     * Wrap result shared by every panel and dialog. paintDialog reads element 0 as the line count,
     * so each prompt must rewrap its own text before setting subState. A stale array from another
     * screen would size the box wrongly.
     */
    private short[] textBlocks;
    /**
     * String id that paintDialog and paintTextPage reload as the body. It is always assigned
     * together with textBlocks, so both describe the same text.
     */
    private int titleId;
    /**
     * Load counter. Each update after the marking pass adds one, and every multiple of 3 runs step
     * loadProgress / 3. Loading ends when it reaches 51, since 51 / 3 = 17. paint also uses it for
     * the bar edge.
     */
    private int loadProgress = 0;
    /**
     * Y of the upper loading curtain. The constructor places it 42 pixels above mid-screen. With a
     * 320-pixel screen it starts at 160 - 42 = 118 and opens by 10 per update, so twelve updates
     * take it below 0.
     */
    private int panelTop = 0;
    /**
     * Y of the lower curtain, 30 below mid-screen. It moves down 10 per update in step with
     * panelTop.
     */
    private int panelBottom = 0;
    private FrameSet loadingSprite;
    /**
     * Paint-call counter shared by the loading strip, the challenge arrows, the gallery arrows and
     * the puzzle-list arrows. Its parity or remainder picks alternate frames, so animation speed
     * follows the paint rate.
     */
    private int drawTicks = 0;
    /**
     * transitioning means a panel is sliding in toward currentState, and exiting means the
     * previous panel is sliding out. panelArrived marks a finished slide-in whose highlight slide
     * is still running. State 20 in tick moves between these three flags.
     */
    private boolean transitioning = false;
    private boolean exiting = false;
    private boolean panelArrived = false;
    /**
     * Top-left of the sliding menu or text panel. In state 20 panelX is recomputed every tick from
     * slideOffsets. panelY is set once per transition, to the menu top or the page top.
     */
    private int panelX = 0;
    private int panelY = 0;
    /**
     * Index into slideOffsets. It counts up from 0 while a panel slides in and down from the last
     * index while one slides out.
     */
    private int slideStep = 0;
    /**
     * Origin of the row highlight. highlightX slides separately after the panel arrives, and
     * highlightY is taken from the selected row during paint.
     */
    private int highlightX = 0;
    private int highlightY = 0;
    /**
     * String ids of the rows in the panel being shown. beginTransition picks it when a slide-in
     * starts, tick state 13 switches on its values, and paintMenu takes its row count from its
     * length.
     */
    private int[] menuItems = null;
    /**
     * Heading string drawn above a panel. -1 means none, and the main menu and level menu use -1.
     */
    private int headerId = 0;
    /**
     * 0 when no pan runs. 1 pans the backdrop forward through backdropOffsets and 2 pans it
     * backward. These run between the main menu and the level menu in place of a panel slide.
     */
    private byte popupMode = 0;
    /**
     * Step within the backdrop pan. It runs 0 to backdropOffsets.length - 1, which is 7 ticks for
     * the 8 offsets.
     */
    private int popupStep = 0;
    private boolean blinkActive = false;
    /**
     * drawBackdrop's frame counter. When the increment overflows to a negative value it is reset
     * to 0, so the modulo frame picks below never receive a negative index.
     */
    private int tickCounter = 0;
    private int blinkFrame = 0;
    private FrameSet backdropSprite;
    private FrameSet menuSprite;
    /**
     * Set for the two text pages, 10 and 11. Those panels slide in offset by
     * Loadable.sidePanelOffset, and changeState runs as soon as the slide-in ends, with no
     * highlight slide. The exit code clears the flag when the next target is neither text page.
     */
    private boolean fastTransition = false;
    /**
     * World 0..4 for quest or puzzle play. It indexes modeMenuIds, slotNeighbors and gridValues
     * and picks the world frame set, so any other value breaks those lookups.
     */
    private byte selectedWorld = 0;
    /**
     * Play family chosen on the level menu. 1 uses quest world and star data, 2 uses puzzle world
     * and piece bits, 3 is the row list of state 17, and 0 is set by the challenge entry. -1 means
     * no pick yet.
     */
    private byte modeType = -1;
    /**
     * Variant 0..2 of the world in play. Star rank sets it, and it picks star data, grid text
     * cells, story text and portraits.
     */
    private byte subMode = 0;
    /**
     * Slot or puzzle row confirmed for play. readStoryTextId and startAdventure receive it, and
     * for world 2 it indexes portraitIds.
     */
    private byte cursorIndex = -1;
    /**
     * Story string shown in state 16, or -1 for none. It is chosen from pendingAction, modeType
     * and the slot.
     */
    private int storyTextId = -1;
    /**
     * Frame set id of the story portrait, or -1. Entry to state 16 loads it, and backing out to
     * the grid unloads it.
     */
    private int portraitId = -1;
    /**
     * Portraits for world 2, variant 0, indexed by cursorIndex. The slot index must stay below 7
     * for this lookup.
     */
    private int[] portraitIds = new int[]{89, 90, 89, 90, 89, 90, 90};
    private FrameSet iconSprite;
    private FrameSet starSprite;
    /**
     * Centre x of the world panel. Starting it at screenWidth makes tick slide the panel left 20
     * pixels a tick until it rests at the middle. Setting it to the middle skips the slide.
     */
    private int anchorX;
    /**
     * Whether the world on show may be entered. It is false for a later world at rank 0 whose
     * predecessor lacks flag 0, unless puzzle mode finds the world's badge bit set.
     */
    private boolean canAdvance = false;
    /**
     * Set on entry to the world panel when GameCore.menuIndex is 9. tick then waits 30 ticks, and
     * paintLevelSelect blinks the row named by GameCore.menuFocus on the test waitTicks % 8 < 4
     * before the completion panel opens.
     */
    private boolean unlockAnimActive = false;
    private int waitTicks = 0;
    /**
     * String ids for the grid's name bar, detail text and completion text. -1 means nothing has
     * been chosen.
     */
    private int worldNameId = -1;
    private int textId = -1;
    private int completeTextId = -1;
    /**
     * Gallery item returned by GameCore.loadLevelData when a level is completed, or -1 for none. A
     * value other than -1 makes the completion panel ask about the gallery, and entry to the
     * gallery opens on it.
     */
    private byte unlockedItem = -1;
    /**
     * True only in quest mode, on world 0 at rank 0, while slot 0 still has no star. tick then
     * confirms slot 0 alone, and paint marks the other slots as locked.
     */
    private boolean firstSlotOnly = false;
    /**
     * Progress figures for the highlighted level-menu row, filled by setupRate. paintMenu draws
     * them only when hasRate is set.
     */
    private byte rateBase = 0;
    private byte rateCount = 0;
    private boolean hasRate = false;
    private int barWidth = 0;
    private int barFill = 0;
    private int ratePercent = 0;
    /**
     * Reason state 16 was opened, and so its heading, badge updates and where its keys lead. 13 is
     * a mode intro, 21 the final completion, 17 a puzzle row, 9 an end message resumed from
     * GameCore.menuIndex, and -1 a level slot.
     */
    private byte pendingAction = -1;
    /**
     * Set when the gallery is opened from an unlock prompt. Leaving the gallery then rebuilds the
     * world panel directly instead of sliding to the level menu.
     */
    private boolean returnToLevels = false;
    /**
     * Whether the world detail panel covers the slot grid. While it is up, the grid's direction
     * keys are ignored and tick only scrolls the text.
     */
    private boolean showingDetail = false;
    /**
     * Current challenge picks, indexes into the style, avatar and pace name arrays. Entry to state
     * 8 draws them from GameCore, and tick wraps them modulo the counts below.
     */
    private byte styleChoice = -1;
    private byte avatarChoice = -1;
    private byte paceChoice = -1;
    private byte styleCount = -1;
    private byte avatarCount = -1;
    private byte paceCount = -1;
    /**
     * Pixel centre of the grid marker. It is derived from the world frame set's part positions
     * plus half a slot width.
     */
    private int cursorPixelX = 0;
    private int cursorPixelY = 0;
    /**
     * Slot under the grid marker. It indexes slotNeighbors and becomes cursorIndex when the slot
     * is confirmed.
     */
    private byte levelIndex = -1;
    /**
     * Last matched position in cheatKeys. -1 means no progress, and entry to the main menu resets
     * it.
     */
    private byte cheatIndex = -1;
    /**
     * Seven key masks that must be pressed in order on the main menu. A press outside the expected
     * mask resets the count, and matching the seventh opens state 23.
     */
    private int[] cheatKeys = new int[]{131072, 131072, 8192, 1024, 8192, 32768, 131072};
    private final String[] cheatLabels = new String[]{"Unlock all Silver Quest", "Unlock all Hidden Quest", "Unlock all Gold Quest", "Unlock all Puzzle Levels", "Unlock all Speed Mode Levels", "Unlock all Achievements"};
    /**
     * Main-menu layout chosen in the constructor, with or without entry 22.
     */
    private int[] menuItemIds;
    private final int[] mainMenuIds = new int[]{17, 16, 57, 58, 19, 14};
    /**
     * Level-menu rows. beginTransition drops the first one until quest play has started, so
     * positions shift by one. That is why tick state 13 compares ids, and why row 51 at index 0
     * means no quest progress exists.
     */
    private final int[] levelMenuIds = new int[]{52, 51, 54, 55, 56, 504};
    /**
     * World names indexed by world. Their values 29..33 also choose the world frame set in tick
     * and paintLevelSelect.
     */
    private final int[] modeMenuIds = new int[]{32, 29, 33, 31, 30};
    /**
     * Twelve rows that share one format string, with the row number put in by formatNumber. The
     * length sets the scroll limit and the last number drawn.
     */
    private final int[] puzzleRowIds = new int[]{37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37};
    /**
     * Five rows, one per world, with six string ids each. Columns 0..2 are the grid detail text
     * for variants 0..2, and columns 3..5 are the completion text for the same variants, as
     * lookupCell reads them.
     */
    private final int[][] gridValues = new int[][]{{287, 291, 289, 288, 292, 290}, {293, 297, 295, 294, 298, 296}, {299, 303, 301, 300, 304, 302}, {305, 309, 307, 306, 310, 308}, {311, 315, 313, 312, 316, 314}};
    /**
     * 23 rows with columns: header id, locked text, unlocked text, and a frame set id (-1 for
     * none).
     */
    private final int[][] galleryItems = new int[][]{{334, 335, 336, 93}, {337, 338, 339, 94}, {340, 341, 342, 95}, {343, 344, 345, 96}, {346, 347, 348, 54}, {349, 350, 351, 55}, {352, 353, 354, 56}, {355, 356, 357, 57}, {358, 359, 360, 58}, {361, 362, 363, 51}, {364, 365, 366, 61}, {367, 368, 369, 60}, {370, 371, 372, 59}, {373, 374, 375, 53}, {376, 377, 378, 62}, {379, 380, 381, 50}, {382, 383, 384, 52}, {385, 386, 387, 85}, {388, 389, 390, 83}, {391, 392, 393, 82}, {394, 395, 396, 87}, {397, 398, 399, 84}, {400, 401, 402, 86}};
    /**
     * Name strings indexed by the challenge picks. Their lengths fix the wrap counts cached in the
     * constructor.
     */
    private final int[] styleNameIds = new int[]{447, 448, 449, 450};
    private final int[] avatarNameIds = new int[]{439, 440, 441, 442};
    private final int[] paceNameIds = new int[]{443, 444, 445};
    /**
     * Settings rows. 23, 24 and 476 are drawn with an on or off suffix, and 25 asks before
     * resetting progress.
     */
    private final int[] settingsIds = new int[]{23, 24, 476, 25};
    /**
     * X offsets of the backdrop pan. Its length sets the number of pan steps, and its last value,
     * -77, is the resting offset drawBackdrop uses in mode 18.
     */
    private final int[] backdropOffsets = new int[]{0, 1, -17, -29, -50, -78, -72, -77};
    /**
     * Ten slide positions. A left panel sits at -(142 + offset), from -142 at step 0 to 0 at step
     * 9. A right panel sits at screenWidth + offset, from off-screen to screenWidth - 140.
     */
    private static int[] slideOffsets = new int[]{0, -8, -23, -65, -88, -111, -133, -138, -140, -142};
    /**
     * One row per world, one packed short per slot, read through selectedWorld and levelIndex. A
     * row must hold an entry for every slot levelLimit allows in that world.
     */
    private short[][] slotNeighbors = new short[][]{{8470, 12580, 12852, 13349, 13638, 26198}, {4627, 5157, 25109, 21540, 25655, 25911, 25943}, {4631, 12837, 5140, 13622, 17702, 30070, 30231}, {4626, 5141, 9012, 9271, 9254, 26454, 26439}, {4884, 12837, 4662, 4884, 13608, 18230, 26712, 30808}};
    private boolean loaded = false;
    /**
     * A 256-bit mask held in four longs, one bit per frame set id to keep. id >> 6 picks the long
     * and id & 63 the bit, so id 88 is word 1, bit 24.
     */
    private long[] neededFrameSets = new long[4];
    private Thread loaderThread = null;
    /**
     * Three medal thresholds per record row. Rising values mean a higher record is better and
     * falling values mean a lower one is; paint compares silver with bronze to decide the
     * direction.
     */
    private final int[][] rankValues = new int[][]{{40, 80, 120}, {100, 120, 150}, {120, 110, 100}, {1, 2, 3}, {5, 10, 15}, {5, 6, 7}, {70000, 150000, 200000}, {15, 10, 5}, {180, 240, 300}, {60, 40, 30}, {10, 20, 30}};
    /**
     * Row titles and description strings for the eleven records, indexed like rankValues and
     * GameCore.bestTimes.
     */
    private final int[] rankIds = new int[]{493, 494, 495, 496, 497, 498, 499, 500, 501, 502, 503};
    private final int[] rankLabels = new int[]{505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515};
    private com.ea.sdk.Text rankLabelText = new com.ea.sdk.Text();
    private int rankCursor = 0;
    /**
     * Paging for the records list. paint recomputes rankPerPage and rankPageCount from the font
     * height each frame, and tick uses the last values to clamp the cursor.
     */
    private int rankPerPage = 0;
    private int rankPage = 0;
    private int rankPageCount = 0;
    /**
     * Left edge of the completion panel. It starts at -screenWidth and tick adds 40 per tick up to
     * 0, and keys are ignored until it arrives.
     */
    private int completePanelX;
    /**
     * Language names for state 1, built once by loadScreenTexts. paintMenu draws these in place of
     * menuItems on that screen.
     */
    private com.ea.sdk.Text[] screenTexts;

    /**
     * true selects the cold-start path: splash, sound prompt and title screen. false resumes
     * the screen recorded in GameCore.returnState once loading ends.
     */
    public MainMenuScreen(boolean coldStart) {
        // The more-games menu is built first because hasEntries decides the main-menu layout just
        // below.
        this.moreGamesMenu = new MoreGamesMenu(GameCore.screenWidth, GameCore.screenHeight);
        this.moreGamesMenu.loadEntries(ResourceReader.loadResource("/moregames"));
        this.moreGamesMenu.setFonts(new Object[]{GameCore.fonts[3], GameCore.fonts[1], GameCore.fonts[2], GameCore.fonts[0], GameCore.fonts[0]});
        // Entry 22 is inserted at index 2 only when the more-games menu reports hasEntries(),
        // so menu indices differ between the two layouts. Code must switch on menuItemIds values,
        // never on positions.
        if (this.moreGamesMenu.hasEntries()) {
            this.menuItemIds = new int[]{17, 16, 22, 57, 58, 19, 14};
        } else {
            this.menuItemIds = this.mainMenuIds;
        }
        // These counts are fixed here and later used as wrap moduli. The arrays they come from
        // must not change length afterwards.
        this.menuCount = (byte) this.menuItemIds.length;
        this.rowCount = (byte) this.settingsIds.length;
        this.tabCount = (byte) this.modeMenuIds.length;
        this.styleCount = (byte) this.styleNameIds.length;
        this.avatarCount = (byte) this.avatarNameIds.length;
        this.paceCount = (byte) this.paceNameIds.length;
        this.titleText = new com.ea.sdk.Text("");
        this.rateText = new com.ea.sdk.Text(50, 1);
        // -1 keeps every prompt closed at start.
        this.subState = -1;
        // Starting at screenWidth means the first world panel shown slides in from the right.
        this.anchorX = GameCore.screenWidth;
        // The curtains begin just around mid-screen. update moves them apart 10 pixels per call
        // once loading ends.
        this.panelTop = (GameCore.screenHeight >> 1) - 32 - 10;
        this.panelBottom = (GameCore.screenHeight >> 1) + 30;
        this.loadingSprite = null;
        this.coldStart = coldStart;
        // The grid marker defaults to mid-screen until state 15 places it on a slot.
        this.cursorPixelX = GameCore.screenWidth >> 1;
        this.cursorPixelY = GameCore.screenHeight >> 1;
        this.storyTextId = -1;
        this.portraitId = -1;
        this.worldNameId = -1;
        this.textId = -1;
        this.completeTextId = -1;
        this.showingDetail = false;
        this.statusText = null;
        this.infoText = null;
        // Two difficulty rows exist, and tick's up and down wraps use this count.
        this.variantRowCount = 2;
        this.variantRow = 0;
    }

    /**
     * Drops the cached sprite references and unloads the frame sets taken by load steps 5 to 16
     * and the gallery frame. Ids 0, 6, 9, 17, 19 and 104 are not unloaded here.
     */
    public final void release() {
        this.titleText = null;
        this.backdropSprite = null;
        this.starSprite = null;
        this.menuSprite = null;
        this.iconSprite = null;
        AssetTable.unloadFrameSet(7);
        AssetTable.unloadFrameSet(8);
        AssetTable.unloadFrameSet(102);
        AssetTable.unloadFrameSet(10);
        AssetTable.unloadFrameSet(3);
        AssetTable.unloadFrameSet(2);
        AssetTable.unloadFrameSet(1);
        AssetTable.unloadFrameSet(4);
        AssetTable.unloadFrameSet(5);
        AssetTable.unloadFrameSet(92);
        AssetTable.unloadFrameSet(103);
        AssetTable.unloadFrameSet(99);
        AssetTable.unloadFrameSet(100);
        AssetTable.unloadFrameSet(101);
        AssetTable.unloadFrameSet(88);
    }

    /**
     * Loading is split into 17 numbered steps so update can spread it across calls. Steps 1..3
     * only act once loaded is true; the other steps go through requireFrameSet, which marks
     * before loading finishes and loads afterwards.
     */
    private void runLoadStep(int step) {
        switch (step) {
            case 1:
                if (this.loaded) {
                    AssetTable.loadSplashImage();
                }
                break;
            case 2:
                if (this.loaded) {
                    AssetTable.loadEffectBank();
                }
                break;
            case 3:
                if (this.loaded) {
                    AssetTable.loadMainBanks();
                }
                break;
            case 4:
                this.requireFrameSet(19);
                this.requireFrameSet(17);
                break;
            case 5:
                this.requireFrameSet(8);
                // Each step runs twice: once while loaded is false, which only marks ids, and once
                // more from update afterwards. The reference cached here is therefore refreshed
                // after the frame set really exists.
                this.backdropSprite = AssetTable.frameSets[8];
                break;
            case 6:
                this.requireFrameSet(99);
                this.requireFrameSet(100);
                this.requireFrameSet(101);
                break;
            case 7:
                this.requireFrameSet(7);
                this.menuSprite = AssetTable.frameSets[7];
                break;
            case 8:
                this.requireFrameSet(9);
                this.iconSprite = AssetTable.frameSets[9];
                break;
            case 9:
                this.requireFrameSet(10);
                break;
            case 10:
                this.requireFrameSet(3);
                break;
            case 11:
                this.requireFrameSet(2);
                break;
            case 12:
                this.requireFrameSet(1);
                break;
            case 13:
                this.requireFrameSet(4);
                break;
            case 14:
                this.requireFrameSet(5);
                break;
            case 15:
                this.requireFrameSet(102);
                this.requireFrameSet(88);
                this.starSprite = AssetTable.frameSets[102];
                break;
            case 16:
                this.requireFrameSet(92);
                this.requireFrameSet(103);
                break;
            default:
                break;
        }
    }

    // Before loading finishes this only marks the frame set as needed; afterwards it loads it.
    private void requireFrameSet(int id) {
        if (this.loaded) {
            // A frame set that survived the unload sweep is used as it is and is not read again.
            if (AssetTable.frameSets[id] == null) {
                AssetTable.loadFrameSet(id);
                this.neededFrameSets[id >> 6] &= ~(1L << (id & 63));
            }
        } else {
            this.neededFrameSets[id >> 6] |= 1L << (id & 63);
        }
    }

    public final void changeState(byte newState) {
        this.selection = 0;
        // selection and the soft-key pair are reset before anything else, so entry blocks that
        // need another start row or other soft keys override these defaults.
        GameCore.setSelection((byte) -1, (byte) -1);
        switch (this.state) {
            case 2:
                // Returning to the world panel from the loader, the grid, the gallery or the
                // completion panel puts the cursor back on the world last played.
                if (newState == 14) {
                    this.selection = this.selectedWorld;
                }
                break;
            case 14:
                this.tickerText = null;
                // The ticker text belongs to the world screen, so it is dropped whenever
                // that screen is left.
                GameCore.menuFocus = -1;
                break;
            case 15:
                if (newState == 14) {
                    this.selection = this.selectedWorld;
                }
                break;
            case 18:
                if (newState == 14) {
                    this.selection = this.selectedWorld;
                }
                break;
            case 21:
                if (newState == 14) {
                    this.selection = this.selectedWorld;
                }
                // The bound check keeps selectedWorld + 1 a valid index. Only after finishing
                // variant 0 of a world that has a successor is the next world's name appended to
                // message 596.
                if (this.selectedWorld < this.modeMenuIds.length - 1 && GameCore.isFlagSet(GameCore.getQuestWorld(), GameCore.getVariant()) && GameCore.getVariant() == 0) {
                    this.tickerText = new com.ea.sdk.Text();
                    com.ea.sdk.TextRenderer.loadString(596, this.tickerText);
                    com.ea.sdk.TextRenderer.loadString(this.modeMenuIds[this.selectedWorld + 1], this.titleText);
                    this.tickerText = this.tickerText.concat(this.titleText);
                    GameCore.setTextLines(this.tickerText);
                }
                break;
            default:
                break;
        }

        this.state = newState;
        switch (this.state) {
            case 0:
                // State 0 only caches the loading sprite, whose id 104 update always keeps, and
                // then enters loading at once.
                this.loadingSprite = AssetTable.frameSets[104];
                this.changeState((byte) 2);
                break;
            case 1:
                GameCore.setSelection((byte) 0, (byte) -1);
                break;
            case 2:
                // A warm start begins at 10, so the marking pass starts at step 10 / 3 = 3 and the
                // first real step is 12 / 3 = 4. Steps 1..3, the splash, effect and main image
                // banks, never run then.
                if (!this.coldStart) {
                    this.loadProgress = 10;
                } else {
                    this.loadProgress = 0;
                }

                // With loaded false, the next update repeats the marking and unload sweep before
                // any step loads.
                this.loaded = false;
                this.loaderThread = new Thread(new MenuLoader(this));
                this.loaderThread.start();
                // The priority is lowered after start, so the loader may run briefly at the
                // caller's priority.
                this.loaderThread.setPriority(Thread.MIN_PRIORITY);
                break;
            case 3:
                GameCore.setSelection((byte) 0, (byte) 1);
                break;
            case 4:
                // Each splash restarts its 3000 ms count on entry.
                this.elapsedTime = 0L;
                break;
            case 5:
                this.elapsedTime = 0L;
                break;
            case 6:
                this.elapsedTime = 0L;
                // A key flag left over from the splashes is cleared, so the title waits for a
                // fresh press.
                GameCore.keyHandled = false;
                break;
            case 7:
                // The splash image and the two banks used only by states 3 to 6 are released once
                // the main menu is reached. Cheat matching and the backdrop blink also restart.
                AssetTable.releaseSplashImage();
                AssetTable.releaseMainBanks();
                AssetTable.releaseEffectBank();
                this.cheatIndex = -1;
                this.blinkActive = false;
                GameCore.setSelection((byte) 0, (byte) 4);
                break;
            case 8:
                // Each pick starts from a value drawn by GameCore, and tick later wraps it modulo
                // its name count.
                this.styleChoice = GameCore.drawFromBagA();
                this.avatarChoice = GameCore.drawFromBagB();
                this.paceChoice = GameCore.drawFromBagC();
                GameCore.setSelection((byte) 0, (byte) 3);
                break;
            case 10:
            case 11:
                GameCore.setSelection((byte) -1, (byte) 3);
                break;
            case 13:
                // setupRate indexes menuItems, so the level-menu list built by beginTransition
                // must already be assigned. selection is 0 here.
                this.setupRate(this.selection);
                GameCore.setSelection((byte) 0, (byte) 3);
                break;
            case 14:
                this.waitTicks = 0;
                if (GameCore.menuIndex == 9) {
                    this.unlockAnimActive = true;
                }

                // Star rank decides which variant rows the world screen offers: rank 2 unlocks the
                // second row, so variantRow starts there.
                this.subMode = GameCore.getStarRank(this.selection);
                this.canAdvance = true;
                // World 0 can always be entered. Any later world at rank 0 also needs flag 0 of
                // the world before it, and rank 2 starts the highlight on the second row.
                if (this.selection != 0) {
                    switch (this.subMode) {
                        case 0:
                            if (GameCore.isFlagSet(this.selection - 1, 0)) {
                                this.canAdvance = true;
                            } else {
                                this.canAdvance = false;
                            }

                            this.variantRow = 0;
                            break;
                        case 1:
                            this.variantRow = 0;
                            break;
                        case 2:
                            this.variantRow = 1;
                            break;
                        default:
                            break;
                    }
                } else {
                    this.canAdvance = true;
                    switch (this.subMode) {
                        case 2:
                            this.variantRow = 1;
                            break;
                        default:
                            break;
                    }
                }

                // In puzzle mode a world otherwise locked still opens when GameCore.isBadgeBitSet
                // reports its bit.
                if (this.modeType == 2 && !this.canAdvance && GameCore.isBadgeBitSet(this.selection)) {
                    this.canAdvance = true;
                }
                break;
            case 15: {
                this.cursorPixelX = GameCore.screenWidth >> 1;
                this.cursorPixelY = GameCore.screenHeight >> 1;
                FrameSet frames = null;
                // firstSlotOnly only applies to world 0 at rank 0 in mode 1. It is set while slot 0
                // is still unplayed, which in state 15 limits confirm to that slot.
                if (this.modeType == 1) {
                    if (GameCore.getStarRank((byte) 0) == 0) {
                        this.firstSlotOnly = !GameCore.checkStarSlot(0, 0, 0);
                    }
                } else {
                    this.firstSlotOnly = false;
                }

                // selectedWorld must be 0..4. Any other value leaves frames null, and the next use
                // of frames dereferences it. The world-to-frame-set mapping here must match tick
                // state 15, paint state 15 and paintLevelSelect.
                switch (this.selectedWorld) {
                    case 0:
                        frames = AssetTable.frameSets[4];
                        this.worldNameId = 32;
                        if (this.modeType == 1) {
                            this.textId = this.lookupCell(this.selectedWorld, this.subMode, true);
                        } else {
                            this.textId = 317;
                        }
                        break;
                    case 1:
                        frames = AssetTable.frameSets[1];
                        this.worldNameId = 29;
                        if (this.modeType == 1) {
                            this.textId = this.lookupCell(this.selectedWorld, this.subMode, true);
                        } else {
                            this.textId = 318;
                        }
                        break;
                    case 2:
                        frames = AssetTable.frameSets[5];
                        this.worldNameId = 33;
                        if (this.modeType == 1) {
                            this.textId = this.lookupCell(this.selectedWorld, this.subMode, true);
                        } else {
                            this.textId = 319;
                        }
                        break;
                    case 3:
                        frames = AssetTable.frameSets[3];
                        this.worldNameId = 31;
                        if (this.modeType == 1) {
                            this.textId = this.lookupCell(this.selectedWorld, this.subMode, true);
                        } else {
                            this.textId = 320;
                        }
                        break;
                    case 4:
                        frames = AssetTable.frameSets[2];
                        this.worldNameId = 30;
                        if (this.modeType == 1) {
                            this.textId = this.lookupCell(this.selectedWorld, this.subMode, true);
                        } else {
                            this.textId = 321;
                        }
                        break;
                    default:
                        break;
                }

                // The marker starts on the first slot still to play. In mode 1 that is the first
                // slot with no star in this variant, in mode 2 the first without its piece bit.
                // When every slot is done, levelIndex stays -1 and the block below puts it on slot
                // 0.
                this.levelIndex = -1;
                this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth, 180, this.worldNameId, this.textId, 0, 3, false, -1);
                int slotSize = frames.getFrameWidth(1, 0);

                for (int slot = 0; slot < GameCore.levelLimit(this.selectedWorld, this.modeType); ++slot) {
                    // Slot positions come from part 1 of the world frame set placed at x =
                    // (screenWidth - panel width) >> 1, y = 52. With a 240 screen and a 200 panel
                    // that is x = 20. Half a slot width is added to reach the slot's centre.
                    int[] pos = frames.getPartPosition(1, GameCore.screenWidth - frames.getFrameWidth(0, 0) >> 1, 52, slot);
                    if (this.modeType == 1) {
                        if (!GameCore.checkStarSlot(this.selectedWorld, slot, this.subMode)) {
                            this.cursorPixelX = pos[0] + (slotSize >> 1);
                            this.cursorPixelY = pos[1] + (slotSize >> 1);
                            this.levelIndex = (byte) slot;
                            break;
                        }
                    } else if (this.modeType == 2 && !GameCore.hasPieceBit(this.selectedWorld, slot)) {
                        this.cursorPixelX = pos[0] + (slotSize >> 1);
                        this.cursorPixelY = pos[1] + (slotSize >> 1);
                        this.levelIndex = (byte) slot;
                        break;
                    }
                }

                if (this.levelIndex == -1) {
                    this.levelIndex = 0;
                    int[] pos = frames.getPartPosition(1, GameCore.screenWidth - frames.getFrameWidth(0, 0) >> 1, 52, 0);
                    this.cursorPixelX = pos[0] + (slotSize >> 1);
                    this.cursorPixelY = pos[1] + (slotSize >> 1);
                }

                // statusText reads rating over five per quest slot. A world with 6 quest slots and
                // rating 12 shows 12/30.
                short rating = GameCore.getRegionRating(this.selectedWorld, this.subMode);
                int maxRating = GameCore.levelLimit(this.selectedWorld, 1) * 5;
                this.statusText = new com.ea.sdk.Text(rating + "/" + maxRating);

                int starBit;
                // world * 3 + variant gives one bit per world and variant, so world 2, variant 1
                // is bit 7. The first visit in mode 1 sets the bit and opens the detail panel with
                // no soft keys.
                if (!GameCore.hasStarBit(starBit = this.selectedWorld * 3 + this.subMode) && this.modeType == 1) {
                    this.showingDetail = true;
                    GameCore.setStarBit(starBit);
                    GameCore.setSelection((byte) 0, (byte) -1);
                } else {
                    GameCore.setSelection((byte) 0, (byte) 3);
                }

                com.ea.sdk.Text lines = new com.ea.sdk.Text();
                com.ea.sdk.TextRenderer.loadString(520, lines);
                GameCore.setTextLines(lines);
                break;
            }
            case 16:
                // Only the level-slot path below picks a portrait, so other paths show none.
                this.portraitId = -1;
                if (this.pendingAction == 13) {
                    if (this.modeType == 1) {
                        this.storyTextId = 533;
                        this.portraitId = 89;
                    } else if (this.modeType == 2) {
                        this.storyTextId = 535;
                    } else if (this.modeType == 3) {
                        this.storyTextId = 537;
                    }
                } else if (this.pendingAction == 21) {
                    this.storyTextId = 534;
                } else if (this.pendingAction == 9) {
                    if (GameCore.getModeType() == 2) {
                        this.storyTextId = 536;
                    } else if (GameCore.getModeType() == 3) {
                        this.storyTextId = 538;
                    }
                } else {
                    this.selection = this.selectedWorld;
                    if (this.modeType == 1) {
                        // Variant 1 reads the same story entry as variant 0. Only variant 2 passes
                        // its own index.
                        this.storyTextId = GameCanvas.readStoryTextId(this.modeType, this.subMode == 2 ? 2 : 0, this.selectedWorld, this.cursorIndex);
                        if (this.selectedWorld == 2) {
                            if (this.subMode == 0) {
                                this.portraitId = this.portraitIds[this.cursorIndex];
                            } else if (this.subMode == 2) {
                                this.portraitId = 91;
                            } else if (this.subMode == 1) {
                                this.portraitId = 90;
                            }
                        }
                    } else {
                        this.storyTextId = GameCanvas.readStoryTextId(this.modeType, -1, this.selectedWorld, this.cursorIndex);
                    }
                }

                // Opening a mode's intro sets that mode's badge true, and an end message with
                // pendingAction 9 sets it false. The level menu tests the badge with hasBadge(..,
                // true), so once the intro has run a later pick goes straight to the mode.
                if (this.pendingAction == 13) {
                    if (this.modeType != 1 && this.modeType != 2) {
                        if (this.modeType == 3) {
                            GameCore.setBadge(3, true);
                        }
                    } else if (this.modeType == 2) {
                        GameCore.setBadge(2, true);
                    } else if (this.modeType == 1) {
                        GameCore.setBadge(1, true);
                    }
                } else if (this.pendingAction == 9) {
                    if (GameCore.getModeType() == 2) {
                        GameCore.setBadge(2, false);
                    } else if (GameCore.getModeType() == 3) {
                        GameCore.setBadge(3, false);
                    }
                }

                // Level stories use heading 431 and every other story uses 539. tick's scroll call
                // must pass the same id.
                this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth - 8, Loadable.storyPanelHeight, this.pendingAction == -1 ? 431 : 539, this.storyTextId, 0, 3, false, -1);
                // An end message (pendingAction 9) gets no soft keys, and tick ignores 524352
                // there, so 4144 is the only way out.
                if (this.pendingAction != 9) {
                    GameCore.setSelection((byte) 0, (byte) 3);
                } else {
                    GameCore.setSelection((byte) 0, (byte) -1);
                }

                // The portrait is loaded on demand, and backing out to the grid unloads it.
                if (this.portraitId != -1) {
                    AssetTable.loadFrameSet(this.portraitId);
                }
                break;
            case 17:
                GameCore.setSelection((byte) 0, (byte) 3);
                break;
            case 18:
                // The gallery opens on the item just unlocked, or on item 0 when opened from the
                // level menu or when nothing was unlocked.
                this.selection = this.unlockedItem == -1 ? 0 : this.unlockedItem;
                // Unlocked items use column 2 text and load their frame set. Locked items use
                // column 1 text and load nothing.
                if (GameCore.isUnlocked(this.selection)) {
                    if (this.galleryItems[this.selection][3] != -1) {
                        AssetTable.loadFrameSet(this.galleryItems[this.selection][3]);
                    }

                    this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth, 100, this.galleryItems[this.selection][0], this.galleryItems[this.selection][2], 0, 3, false, -1);
                } else {
                    this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth, 100, this.galleryItems[this.selection][0], this.galleryItems[this.selection][1], 0, 3, false, -1);
                }

                GameCore.setSelection((byte) -1, (byte) 3);
                break;
            case 19:
                // The maximum is (2 * sumLimits(1) + 12) * 5. With sumLimits(1) = 25 that is (50 +
                // 12) * 5 = 310.
                this.infoText = new com.ea.sdk.Text(GameCore.totalScore() + "/" + ((GameCore.sumLimits(1) << 1) + 12) * 5);
                // The records list always opens on its first page and row.
                this.rankPage = 0;
                this.rankCursor = 0;
                GameCore.setSelection((byte) -1, (byte) 3);
                break;
            case 21:
                // When both tests hold, the second lookup replaces the first, and completeTextId
                // otherwise keeps its earlier value.
                if (GameCore.isFlagSet(GameCore.getQuestWorld(), 1) && GameCore.getModeType() == 1 && GameCore.getVariant() == 0) {
                    this.completeTextId = this.lookupCell(GameCore.getQuestWorld(), 1, false);
                }

                if (GameCore.isFlagSet(GameCore.getQuestWorld(), GameCore.getVariant()) && GameCore.getModeType() == 1) {
                    this.completeTextId = this.lookupCell(GameCore.getQuestWorld(), GameCore.getVariant(), false);
                }

                // The result of loadLevelData is kept as the gallery item to offer, and saveState
                // runs before any prompt, so the result is stored even if the player leaves at
                // once.
                this.unlockedItem = (byte) GameCore.loadLevelData();
                GameCore.saveState();
                this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth - 8, Loadable.completePanelHeight, 431, this.completeTextId, 0, 3, false, -1);
                GameCore.setSelection((byte) 0, (byte) -1);
                break;
            case 22:
                // String bank 2 is loaded before the more-games menu opens on its "mnu" entry.
                com.ea.sdk.TextRenderer.loadStrings(2);
                this.moreGamesMenu.open("mnu");
                break;
            case 23:
                GameCore.setSelection((byte) 0, (byte) 1);
                break;
            case 25:
                GameCore.setSelection((byte) 0, (byte) 3);
                break;
            default:
                break;
        }
    }

    /**
     * Marks and sweeps on the first call after changeState(2), then runs one load step every third
     * call. After step 16 it opens the curtains and, once they reach the top, picks the next
     * screen.
     */
    public final void update() {
        int step;
        if (!this.loaded) {
            // The mask is rebuilt each time loading starts, so frame sets from an earlier visit
            // are released unless a step marks them again.
            for (step = 0; step < this.neededFrameSets.length; ++step) {
                this.neededFrameSets[step] = 0L;
            }

            // Ids 0, 6 and 104 are kept in every case: drawSoftKeys draws from 0, the curtains
            // from 6 and the loading strip from 104.
            this.requireFrameSet(0);
            this.requireFrameSet(6);
            this.requireFrameSet(104);

            // This pass only marks ids, because every step checks loaded, and it starts at the
            // same step the counter will start from.
            for (step = this.loadProgress / 3; step < 17; ++step) {
                this.runLoadStep(step);
            }

            // release every frame set that the loading steps did not mark as needed
            for (step = 0; step < 256 && step < AssetTable.frameSets.length; ++step) {
                // The same word and bit split as requireFrameSet, so id 102 is word 1, bit 38.
                boolean needed = (this.neededFrameSets[step >> 6] & 1L << (step & 63)) != 0L;
                if (!needed) {
                    AssetTable.unloadFrameSet(step);
                }
            }

            // From here on steps load for real. The counter starts at 0 or 10, so the first step
            // to run is 1 or 4.
            this.loaded = true;
        } else if (this.loadProgress / 3 < 17) {
            // From 0 the counter reaches 3, 6, ..., 48, running steps 1 to 16. At 51, step 17
            // falls to the default case and the outer test sends later calls to the curtain
            // branch.
            ++this.loadProgress;
            if (this.loadProgress % 3 == 0) {
                this.runLoadStep(this.loadProgress / 3);
            }
        } else {
            // Both curtains open 10 pixels per call, and the screen changes only once panelTop
            // passes 0.
            this.panelTop -= 10;
            this.panelBottom += 10;
            if (this.panelTop < 0) {
                this.panelTop = 0;
                // A cold start with no stored language opens the language list first. Otherwise it
                // goes straight to the sound prompt.
                if (this.coldStart) {
                    if (GameCore.getLanguage() == -1) {
                        this.transitioning = true;
                        this.loadScreenTexts();
                        this.beginTransition((byte) 1);
                        return;
                    }
                    this.changeState((byte) 3);
                    return;
                }

                // A warm start restores mode and world from GameCore before resuming.
                this.modeType = GameCore.getModeType();
                if (this.modeType == 1) {
                    this.selectedWorld = GameCore.getQuestWorld();
                } else if (this.modeType == 2) {
                    this.selectedWorld = GameCore.getPuzzleWorld();
                }

                // 7, 13 and 17 are menu panels and are reached with a slide. 14, 15, 21, 8 and 16
                // are entered directly, and 14 and 15 put the panel at the middle so it does not
                // slide.
                if (GameCore.returnState != 7 && GameCore.returnState != 13 && GameCore.returnState != 17) {
                    if (GameCore.returnState == 15) {
                        this.anchorX = GameCore.screenWidth >> 1;
                        this.subMode = GameCore.getVariant();
                        this.changeState((byte) 15);
                    } else if (GameCore.returnState == 14) {
                        this.anchorX = GameCore.screenWidth >> 1;
                        this.changeState((byte) 14);
                    } else if (GameCore.returnState == 21 || GameCore.returnState == 8 || GameCore.returnState == 16) {
                        if (GameCore.returnState == 16) {
                            // For the story screen, GameCore.menuIndex becomes pendingAction and
                            // is cleared, so the hand-off happens once.
                            this.pendingAction = (byte) GameCore.menuIndex;
                            GameCore.menuIndex = -1;
                        }

                        this.changeState(GameCore.returnState);
                    }
                } else {
                    this.transitioning = true;
                    this.beginTransition(GameCore.returnState);
                }

                // Sound 0 starts with -1 as its second argument, the same call checkAudio uses.
                GameCore.playSound((short) 0, -1);
            }
        }
    }

    public final void tick(long delta) {
        ++this.frameCounter;
        if (this.frameCounter >= 268435455) {
            this.frameCounter = 0;
        }

        switch (this.state) {
            case 1:
                if (com.ea.sdk.Keys.isPressed(4144)) {
                    // The chosen row is both applied and stored as the language, so the next cold
                    // start skips this list.
                    com.ea.sdk.TextRenderer.selectIndex(this.selection);
                    GameCore.setLanguage(this.selection);
                    this.exiting = true;
                    // pendingAction 25 means the list was opened from settings, so the slide goes
                    // back there.
                    if (this.pendingAction == 25) {
                        this.beginTransition((byte) 25);
                    } else {
                        this.beginTransition((byte) 3);
                    }
                } else if (com.ea.sdk.Keys.isPressed(513)) {
                    // Moving up from row 0 wraps to the last language, and moving down wraps to 0
                    // with the modulo.
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = (byte) (this.screenTexts.length - 1);
                    }
                } else if (com.ea.sdk.Keys.isPressed(32770)) {
                    this.selection = (byte) ((this.selection + 1) % this.screenTexts.length);
                }
                break;
            case 3:
                if (com.ea.sdk.Keys.isPressed(4144)) {
                    // 4144 turns sound on and 64 turns it off. Both go on to the first splash.
                    GameCore.setSoundOn(true);
                    this.changeState((byte) 4);
                } else if (com.ea.sdk.Keys.isPressed(64)) {
                    GameCore.setSoundOn(false);
                    this.changeState((byte) 4);
                }
                break;
            case 4:
                // Each splash leaves after 3000 ms of summed delta, whatever keys are pressed.
                // Presses only reach checkAudio.
                this.elapsedTime += delta;
                if (this.elapsedTime >= 3000L) {
                    this.changeState((byte) 5);
                }

                checkAudio();
                break;
            case 5:
                this.elapsedTime += delta;
                if (this.elapsedTime >= 3000L) {
                    this.changeState((byte) 6);
                }

                checkAudio();
                break;
            case 6:
                // Any handled key leaves the title with a slide into the main menu.
                if (GameCore.keyHandled) {
                    GameCore.keyHandled = false;
                    this.transitioning = true;
                    this.beginTransition((byte) 7);
                }

                checkAudio();
                break;
            case 7: {
                boolean showExitPrompt = false;
                // subState 1 is the exit prompt. Confirm saves before SDKMIDlet.quit() is called, so
                // progress is written first.
                if (this.subState == 1) {
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        GameCore.saveState();
                        SDKMIDlet.quit();
                    } else if (com.ea.sdk.Keys.isPressed(524352)) {
                        this.subState = -1;
                        GameCore.setSelection((byte) 0, (byte) 4);
                    }
                } else {
                    // a fixed key sequence opens the cheat menu
                    int lastCheatStep = this.cheatKeys.length - 1;
                    int cheatKey;
                    // cheatIndex + 1 is the next position expected. Matching the last one enters
                    // state 23 directly, without a slide.
                    if (com.ea.sdk.Keys.isPressed(cheatKey = this.cheatKeys[this.cheatIndex + 1])) {
                        ++this.cheatIndex;
                        if (this.cheatIndex == lastCheatStep) {
                            this.cheatIndex = -1;
                            this.changeState((byte) 23);
                        }
                    } else if (com.ea.sdk.Keys.isPressed(~cheatKey)) {
                        this.cheatIndex = -1;
                    }

                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        // Only rows 19 and 58, the two text pages, set fastTransition. Clearing it
                        // first makes every other pick slide normally.
                        this.fastTransition = false;
                        switch (this.menuItemIds[this.selection]) {
                            case 14:
                                showExitPrompt = true;
                                break;
                            case 16:
                                this.exiting = true;
                                this.beginTransition((byte) 13);
                                break;
                            case 17:
                                this.exiting = true;
                                this.beginTransition((byte) 8);
                                // modeType 0 marks the challenge path.
                                this.modeType = 0;
                                break;
                            case 19:
                                this.exiting = true;
                                this.fastTransition = true;
                                this.beginTransition((byte) 11);
                                break;
                            case 22:
                                this.changeState((byte) 22);
                                break;
                            case 57:
                                this.exiting = true;
                                this.beginTransition((byte) 25);
                                break;
                            case 58:
                                this.exiting = true;
                                this.fastTransition = true;
                                this.beginTransition((byte) 10);
                                break;
                            default:
                                break;
                        }
                    } else if (com.ea.sdk.Keys.isPressed(524352)) {
                        showExitPrompt = true;
                    } else if (com.ea.sdk.Keys.isPressed(513)) {
                        --this.selection;
                        if (this.selection < 0) {
                            this.selection = (byte) (this.menuCount - 1);
                        }
                    } else if (com.ea.sdk.Keys.isPressed(32770)) {
                        this.selection = (byte) ((this.selection + 1) % this.menuCount);
                    }
                }

                // The prompt is wrapped to screenWidth - 12, and paintDialog sizes its box from
                // that line count.
                if (showExitPrompt) {
                    com.ea.sdk.TextRenderer.loadString(15, this.titleText);
                    this.textBlocks = com.ea.sdk.TextRenderer.wrapText(this.titleText, null, GameCore.screenWidth - 12, (short) 124);
                    this.titleId = 15;
                    GameCore.setSelection((byte) 0, (byte) 3);
                    this.subState = 1;
                }

                checkAudio();
                break;
            }
            case 8:
                if (com.ea.sdk.Keys.isPressed(4144)) {
                    // 4144 starts the challenge at once from this screen with the current picks.
                    GameCore.startChallenge((byte) 0, this.styleChoice, this.paceChoice, this.avatarChoice);
                } else if (com.ea.sdk.Keys.isPressed(524352)) {
                    this.transitioning = true;
                    this.beginTransition((byte) 7);
                } else if (com.ea.sdk.Keys.isPressed(513)) {
                    --this.selection;
                    if (this.selection < 0) {
                        // Three rows, style, avatar and pace, so up from 0 wraps to 2.
                        this.selection = 2;
                    }
                } else if (com.ea.sdk.Keys.isPressed(32770)) {
                    this.selection = (byte) ((this.selection + 1) % 3);
                } else if (com.ea.sdk.Keys.isPressed(2052)) {
                    switch (this.selection) {
                        case 0:
                            // The pick is decremented and then wrapped by adding the count first.
                            // Style 0 of 4 gives (4 + -1) % 4 = 3.
                            this.styleChoice = (byte) ((this.styleCount + --this.styleChoice) % this.styleCount);
                            break;
                        case 1:
                            this.avatarChoice = (byte) ((this.avatarCount + --this.avatarChoice) % this.avatarCount);
                            break;
                        case 2:
                            this.paceChoice = (byte) ((this.paceCount + --this.paceChoice) % this.paceCount);
                            break;
                        default:
                            break;
                    }
                } else if (com.ea.sdk.Keys.isPressed(8200)) {
                    switch (this.selection) {
                        case 0:
                            // Forward wrap: with 4 styles, choice 3 becomes 4 % 4 = 0.
                            this.styleChoice = (byte) (++this.styleChoice % this.styleCount);
                            break;
                        case 1:
                            this.avatarChoice = (byte) (++this.avatarChoice % this.avatarCount);
                            break;
                        case 2:
                            this.paceChoice = (byte) (++this.paceChoice % this.paceCount);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10:
            case 11:
                if (com.ea.sdk.Keys.isPressed(524352)) {
                    this.exiting = true;
                    this.fastTransition = true;
                    this.beginTransition((byte) 7);
                }

                // The page text scrolls through Loadable.pageHeight while the screen is up.
                GameCore.scrollPanelWithNumber(this.textBlocks, Loadable.pageHeight, -1);
                break;
            case 13:
                // subState 2 asks before restarting the quest. Confirming resets stages, saves,
                // and plays the quest intro.
                if (this.subState == 2) {
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        GameCore.resetStages();
                        this.exiting = true;
                        this.pendingAction = 13;
                        this.beginTransition((byte) 16);
                        this.modeType = 1;
                        this.subState = -1;
                        GameCore.saveState();
                    } else if (com.ea.sdk.Keys.isPressed(524352)) {
                        this.subState = -1;
                        GameCore.setSelection((byte) 0, (byte) 1);
                    }
                } else if (com.ea.sdk.Keys.isPressed(4144)) {
                    // Row 51 at index 0 means row 52 was trimmed because no quest progress exists,
                    // so nothing can be lost and the intro opens without asking. At any other
                    // index the restart prompt appears first.
                    if (this.menuItems[this.selection] == 52) {
                        this.exiting = true;
                        this.beginTransition((byte) 14);
                        this.anchorX = GameCore.screenWidth;
                        this.modeType = 1;
                    } else if (this.menuItems[this.selection] == 51) {
                        if (this.selection == 0) {
                            this.exiting = true;
                            this.pendingAction = 13;
                            this.beginTransition((byte) 16);
                            this.modeType = 1;
                        } else {
                            com.ea.sdk.TextRenderer.loadString(53, this.titleText);
                            this.textBlocks = com.ea.sdk.TextRenderer.wrapText(this.titleText, null, GameCore.screenWidth - 12, (short) 124);
                            this.titleId = 53;
                            GameCore.setSelection((byte) 0, (byte) 3);
                            this.subState = 2;
                        }
                    } else if (this.menuItems[this.selection] == 54) {
                        this.exiting = true;
                        // Once the puzzle intro has run, the badge sends later picks straight to
                        // the world panel.
                        if (GameCore.hasBadge(2, true)) {
                            this.beginTransition((byte) 14);
                            this.anchorX = GameCore.screenWidth;
                        } else {
                            this.pendingAction = 13;
                            this.beginTransition((byte) 16);
                        }

                        this.modeType = 2;
                    } else if (this.menuItems[this.selection] == 55) {
                        this.exiting = true;
                        if (GameCore.hasBadge(3, true)) {
                            this.beginTransition((byte) 17);
                        } else {
                            this.pendingAction = 13;
                            this.beginTransition((byte) 16);
                        }

                        this.modeType = 3;
                    } else if (this.menuItems[this.selection] == 56) {
                        // The gallery opened from this menu always starts at item 0.
                        this.unlockedItem = 0;
                        this.exiting = true;
                        this.beginTransition((byte) 18);
                    } else if (this.menuItems[this.selection] == 504) {
                        this.exiting = true;
                        this.beginTransition((byte) 19);
                    }
                } else if (com.ea.sdk.Keys.isPressed(524352)) {
                    this.exiting = true;
                    this.beginTransition((byte) 7);
                } else if (com.ea.sdk.Keys.isPressed(513)) {
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = (byte) (this.menuItems.length - 1);
                    }

                    // The progress bar follows the highlight, so it is recomputed after each move.
                    this.setupRate(this.selection);
                } else if (com.ea.sdk.Keys.isPressed(32770)) {
                    this.selection = (byte) ((this.selection + 1) % this.menuItems.length);
                    this.setupRate(this.selection);
                }
                break;
            case 14:
                // subState 5 is the locked-world notice, and only 4144 closes it.
                if (this.subState == 5) {
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        this.subState = -1;
                        GameCore.setSelection((byte) 0, (byte) 3);
                    }
                } else {
                    boolean moved = false;
                    // Keys are ignored while the panel slides in. A 240 screen goes 240, 220, ...,
                    // 120 in 6 ticks, and the soft keys appear when it stops.
                    if (this.anchorX > GameCore.screenWidth >> 1) {
                        this.anchorX -= 20;
                        if (this.anchorX <= GameCore.screenWidth >> 1) {
                            GameCore.setSelection((byte) 0, (byte) 3);
                            this.anchorX = GameCore.screenWidth >> 1;
                        }
                        break;
                    }

                    // With the unlock animation on, keys wait 30 ticks. If menuIndex is still 9,
                    // the completion panel then opens, sliding in from -screenWidth.
                    if (this.unlockAnimActive) {
                        if (this.waitTicks < 30) {
                            ++this.waitTicks;
                            break;
                        }

                        this.unlockAnimActive = false;
                        if (GameCore.menuIndex == 9) {
                            this.completePanelX = -GameCore.screenWidth;
                            GameCore.menuIndex = -1;
                            this.changeState((byte) 21);
                        }
                    }

                    // At rank 2, row 1 plays variant 2 and row 0 plays variant 0. Below rank 2 the
                    // rank itself is the variant.
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        if (this.canAdvance) {
                            this.selectedWorld = this.selection;
                            if (GameCore.getStarRank(this.selectedWorld) == 2) {
                                if (this.variantRow == 1) {
                                    this.subMode = 2;
                                } else {
                                    this.subMode = this.variantRow;
                                }
                            } else {
                                this.subMode = GameCore.getStarRank(this.selectedWorld);
                            }

                            this.changeState((byte) 15);
                        } else if (this.modeType == 2) {
                            GameCore.returnState = -1;
                            com.ea.sdk.TextRenderer.loadString(575, this.titleText);
                            this.textBlocks = com.ea.sdk.TextRenderer.wrapText(this.titleText, null, GameCore.screenWidth - 12, (short) 124);
                            this.titleId = 575;
                            GameCore.setSelection((byte) 0, (byte) -1);
                            this.subState = 5;
                        }
                    } else if (com.ea.sdk.Keys.isPressed(524352)) {
                        this.anchorX = GameCore.screenWidth;
                        this.transitioning = true;
                        this.beginTransition((byte) 13);
                    } else if (com.ea.sdk.Keys.isPressed(2052)) {
                        // Adding tabCount - 1 moves left without a negative value. From 0 with 5
                        // worlds, (0 + 4) % 5 = 4.
                        this.selection = (byte) ((this.selection + this.tabCount - 1) % this.tabCount);
                        moved = true;
                    } else if (com.ea.sdk.Keys.isPressed(8200)) {
                        this.selection = (byte) ((this.selection + 1) % this.tabCount);
                        moved = true;
                    } else if (com.ea.sdk.Keys.isPressed(513)) {
                        // Two rows, so both keys flip variantRow. paintLevelSelect forces it back
                        // to 0 whenever the second row is not offered.
                        this.variantRow = (byte) ((this.variantRow + this.variantRowCount - 1) % this.variantRowCount);
                    } else if (com.ea.sdk.Keys.isPressed(32770)) {
                        this.variantRow = (byte) ((this.variantRow + 1) % this.variantRowCount);
                    }

                    // After a world change the same rank rules as entry to state 14 are applied
                    // again, so canAdvance and variantRow fit the new world.
                    if (moved) {
                        this.subMode = GameCore.getStarRank(this.selection);
                        if (this.selection != 0) {
                            switch (this.subMode) {
                                case 0:
                                    if (GameCore.isFlagSet(this.selection - 1, 0)) {
                                        this.canAdvance = true;
                                    } else {
                                        this.canAdvance = false;
                                    }
                                    this.variantRow = 0;
                                    break;
                                case 1:
                                    this.variantRow = 0;
                                    break;
                                case 2:
                                    this.variantRow = 1;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            this.canAdvance = true;
                            switch (this.subMode) {
                                case 0:
                                    this.variantRow = 0;
                                    break;
                                case 1:
                                    this.variantRow = 0;
                                    break;
                                case 2:
                                    this.variantRow = 1;
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (this.modeType == 2 && !this.canAdvance && GameCore.isBadgeBitSet(this.selection)) {
                            this.canAdvance = true;
                        }
                    }
                }
                break;
            case 15:
                // Key 128 brings the detail panel back over the grid.
                if (com.ea.sdk.Keys.isPressed(128)) {
                    this.showingDetail = true;
                    GameCore.setSelection((byte) 0, (byte) -1);
                }

                if (this.showingDetail) {
                    GameCore.scrollPanelWithNumber(this.textBlocks, 180, this.worldNameId);
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        this.showingDetail = false;
                        GameCore.setSelection((byte) 0, (byte) 3);
                    }
                } else {
                    FrameSet frames = null;
                    // This mapping goes through modeMenuIds ids, but it must give the same frame
                    // set as the selectedWorld switch in changeState and paint.
                    switch (this.modeMenuIds[this.selectedWorld]) {
                        case 29:
                            frames = AssetTable.frameSets[1];
                            break;
                        case 30:
                            frames = AssetTable.frameSets[2];
                            break;
                        case 31:
                            frames = AssetTable.frameSets[3];
                            break;
                        case 32:
                            frames = AssetTable.frameSets[4];
                            break;
                        case 33:
                            frames = AssetTable.frameSets[5];
                            break;
                        default:
                            break;
                    }

                    // Slot size is the width of part 1, and half of it centres the marker on a
                    // slot.
                    int slotSize = frames.getFrameWidth(1, 0);
                    int direction = 0;
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        // With firstSlotOnly, only slot 0 of world 0, variant 0, can be started.
                        // Confirm on any other slot does nothing.
                        if (this.firstSlotOnly && this.levelIndex == 0 && this.selectedWorld == 0 && this.subMode == 0) {
                            this.cursorIndex = this.levelIndex;
                            this.changeState((byte) 16);
                        } else if (!this.firstSlotOnly) {
                            this.cursorIndex = this.levelIndex;
                            this.changeState((byte) 16);
                        }
                    } else if (com.ea.sdk.Keys.isPressed(524352)) {
                        this.changeState((byte) 14);
                        GameCore.setSelection((byte) 0, (byte) 3);
                    } else if (com.ea.sdk.Keys.isPressed(513)) {
                        direction = 1;
                    } else if (com.ea.sdk.Keys.isPressed(32770)) {
                        direction = 4;
                    } else if (com.ea.sdk.Keys.isPressed(2052)) {
                        direction = 2;
                    } else if (com.ea.sdk.Keys.isPressed(8200)) {
                        direction = 3;
                    }

                    if (direction != 0) {
                        // each slot packs its neighbours as 1-based nibbles: left, right, up, down
                        short links = this.slotNeighbors[this.selectedWorld][this.levelIndex];
                        int neighbour = 0;
                        switch (direction) {
                            case 1:
                                neighbour = (links & 0xf0) >> 4;
                                break;
                            case 2:
                                neighbour = (links & 0xf000) >> 12;
                                break;
                            case 3:
                                neighbour = (links & 0xf00) >> 8;
                                break;
                            case 4:
                                neighbour = links & 0xf;
                                break;
                            default:
                                break;
                        }

                        // The nibble is 1-based, so subtracting 1 gives the slot index.
                        int target = neighbour - 1;
                        // In puzzle mode a neighbour beyond levelLimit(world, 2) keeps the marker
                        // on its current slot.
                        if (this.modeType == 2 && target >= GameCore.levelLimit(this.selectedWorld, 2)) {
                            target = this.levelIndex;
                        }

                        int[] pos = frames.getPartPosition(1, GameCore.screenWidth - frames.getFrameWidth(0, 0) >> 1, 52, target);
                        this.levelIndex = (byte) target;
                        this.cursorPixelX = pos[0] + (slotSize >> 1);
                        this.cursorPixelY = pos[1] + (slotSize >> 1);
                    }
                }
                break;
            case 16:
                // subState 4 offers the gallery after an unlock. 4144 opens it with a way back to
                // the world panel and clears badge 1, and 524352 slides to the level menu.
                if (this.subState == 4) {
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        this.subState = -1;
                        this.pendingAction = -1;
                        this.changeState((byte) 18);
                        this.returnToLevels = true;
                        GameCore.setBadge(1, false);
                    } else if (com.ea.sdk.Keys.isPressed(524352)) {
                        this.subState = -1;
                        this.pendingAction = -1;
                        this.transitioning = true;
                        this.beginTransition((byte) 13);
                    }
                } else {
                    GameCore.scrollPanelWithNumber(this.textBlocks, Loadable.storyPanelHeight, this.pendingAction == -1 ? 431 : 539);
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        if (this.pendingAction == 13) {
                            this.pendingAction = -1;
                            // After an intro, modes 1 and 2 go to the world panel and mode 3
                            // slides to the puzzle list.
                            if (this.modeType == 1 || this.modeType == 2) {
                                this.changeState((byte) 14);
                                this.anchorX = GameCore.screenWidth;
                            } else if (this.modeType == 3) {
                                this.transitioning = true;
                                this.beginTransition((byte) 17);
                            }
                        } else {
                            // The final story leads to the unlock prompt instead of leaving.
                            if (this.pendingAction == 21) {
                                com.ea.sdk.TextRenderer.loadString(490, this.titleText);
                                this.textBlocks = com.ea.sdk.TextRenderer.wrapText(this.titleText, null, GameCore.screenWidth - 12, (short) 124);
                                this.titleId = 490;
                                GameCore.setSelection((byte) 0, (byte) 1);
                                this.subState = 4;
                                break;
                            }

                            if (this.pendingAction == 9) {
                                this.pendingAction = -1;
                                this.transitioning = true;
                                this.beginTransition((byte) 13);
                                break;
                            }

                            // A level is played: mode, world and variant are stored in GameCore
                            // before startAdventure. Mode 3 passes -1 for world and variant.
                            GameCore.setModeType(this.modeType);
                            if (this.modeType == 1) {
                                GameCore.setQuestWorld(this.selectedWorld);
                            } else if (this.modeType == 2) {
                                GameCore.setPuzzleWorld(this.selectedWorld);
                            }

                            GameCore.setVariant(this.subMode);
                            if (this.modeType == 1 || this.modeType == 2) {
                                GameCore.startAdventure(this.modeType, this.selectedWorld, this.cursorIndex, this.subMode);
                            } else if (this.modeType == 3) {
                                GameCore.startAdventure(this.modeType, (byte) -1, this.cursorIndex, (byte) -1);
                            }
                        }
                    } else if (com.ea.sdk.Keys.isPressed(524352) && this.pendingAction != 9) {
                        if (this.pendingAction == 13) {
                            this.pendingAction = -1;
                            this.transitioning = true;
                            this.beginTransition((byte) 13);
                        } else if (this.pendingAction == 17) {
                            this.pendingAction = -1;
                            this.transitioning = true;
                            this.beginTransition((byte) 17);
                        } else if (this.pendingAction == 21) {
                            this.pendingAction = -1;
                            this.changeState((byte) 21);
                        } else {
                            // Backing out of a slot story returns to the grid with the panel at
                            // the middle, and the portrait loaded on entry is unloaded.
                            this.anchorX = GameCore.screenWidth >> 1;
                            this.changeState((byte) 15);
                            GameCore.setSelection((byte) 0, (byte) 3);
                            if (this.portraitId != -1) {
                                AssetTable.unloadFrameSet(this.portraitId);
                            }
                        }
                    }
                }
                break;
            case 17:
                if (com.ea.sdk.Keys.isPressed(4144)) {
                    // Rows up to getHintCount are playable. With a count of 2, rows 0, 1 and 2
                    // open.
                    if (this.selection <= GameCore.getHintCount()) {
                        this.cursorIndex = this.selection;
                        this.exiting = true;
                        this.pendingAction = 17;
                        this.beginTransition((byte) 16);
                    }
                } else if (com.ea.sdk.Keys.isPressed(524352)) {
                    this.exiting = true;
                    this.beginTransition((byte) 13);
                } else if (com.ea.sdk.Keys.isPressed(513)) {
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = (byte) (this.puzzleRowIds.length - 1);
                    }
                } else if (com.ea.sdk.Keys.isPressed(32770)) {
                    this.selection = (byte) ((this.selection + 1) % this.puzzleRowIds.length);
                }
                break;
            case 18:
                if (com.ea.sdk.Keys.isPressed(524352)) {
                    if (this.returnToLevels) {
                        this.modeType = GameCore.getModeType();
                        this.selectedWorld = this.modeType == 2 ? GameCore.getPuzzleWorld() : GameCore.getQuestWorld();
                        this.changeState((byte) 14);
                        this.anchorX = GameCore.screenWidth;
                        this.returnToLevels = false;
                    } else {
                        this.transitioning = true;
                        this.beginTransition((byte) 13);
                    }
                } else if (com.ea.sdk.Keys.isPressed(2052)) {
                    // Only the item on show keeps its frame set loaded. It is unloaded before the
                    // move and the new item's set is loaded after.
                    if (this.galleryItems[this.selection][3] != -1) {
                        AssetTable.unloadFrameSet(this.galleryItems[this.selection][3]);
                    }

                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = (byte) (this.galleryItems.length - 1);
                    }

                    if (this.galleryItems[this.selection][3] != -1) {
                        AssetTable.loadFrameSet(this.galleryItems[this.selection][3]);
                    }

                    if (GameCore.isUnlocked(this.selection)) {
                        this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth, 100, this.galleryItems[this.selection][0], this.galleryItems[this.selection][2], 0, 3, false, -1);
                    } else {
                        this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth, 100, this.galleryItems[this.selection][0], this.galleryItems[this.selection][1], 0, 3, false, -1);
                    }
                } else if (com.ea.sdk.Keys.isPressed(8200)) {
                    if (this.galleryItems[this.selection][3] != -1) {
                        AssetTable.unloadFrameSet(this.galleryItems[this.selection][3]);
                    }

                    this.selection = (byte) ((this.selection + 1) % this.galleryItems.length);
                    if (this.galleryItems[this.selection][3] != -1) {
                        AssetTable.loadFrameSet(this.galleryItems[this.selection][3]);
                    }

                    if (GameCore.isUnlocked(this.selection)) {
                        this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth, 100, this.galleryItems[this.selection][0], this.galleryItems[this.selection][2], 0, 3, false, -1);
                    } else {
                        this.textBlocks = GameCore.wrapTextWithNumber(GameCore.screenWidth, 100, this.galleryItems[this.selection][0], this.galleryItems[this.selection][1], 0, 3, false, -1);
                    }
                }

                // Scrolling runs every tick with the heading of the item on show.
                GameCore.scrollPanelWithNumber(this.textBlocks, 100, this.galleryItems[this.selection][0]);
                break;
            case 19:
                if (com.ea.sdk.Keys.isPressed(524352)) {
                    this.transitioning = true;
                    this.beginTransition((byte) 13);
                } else if (com.ea.sdk.Keys.isPressed(513)) {
                    // Moving up stops at the first row of the page. With 4 rows per page and the
                    // cursor on 4, the decrement gives 3 < 4, so it is set back to 4.
                    if (this.rankCursor >= 0 && --this.rankCursor < this.rankPage * this.rankPerPage) {
                        this.rankCursor = this.rankPage * this.rankPerPage;
                    }
                } else if (com.ea.sdk.Keys.isPressed(32770)) {
                    // Moving down stops at the last overall row and at the last row of the page.
                    // With 4 per page on page 0, the cursor goes no further than 3.
                    if (this.rankCursor < this.rankIds.length - 1 && ++this.rankCursor >= this.rankPage * this.rankPerPage + this.rankPerPage) {
                        this.rankCursor = this.rankPage * this.rankPerPage + this.rankPerPage - 1;
                    }
                } else if (com.ea.sdk.Keys.isPressed(2052)) {
                    // A page change puts the cursor on the new page's first row.
                    if (this.rankPage > 0) {
                        --this.rankPage;
                        this.rankCursor = this.rankPage * this.rankPerPage;
                    }
                } else if (com.ea.sdk.Keys.isPressed(8200) && this.rankPage < this.rankPageCount - 1) {
                    ++this.rankPage;
                    this.rankCursor = this.rankPage * this.rankPerPage;
                }
                break;
            case 20:
                // A backdrop pan runs one offset per tick, then starts the slide-in of
                // currentState. The flag transitioning was set when the slide-out ended.
                if (this.popupMode != 0) {
                    if (this.popupStep < this.backdropOffsets.length - 1) {
                        ++this.popupStep;
                        return;
                    }
                    this.popupMode = 0;
                    this.beginTransition(this.currentState);
                    return;
                }

                // Slide-in: after the last offset the panel has arrived. Fast pages enter their
                // state at once, and other panels go on to the highlight slide.
                if (this.transitioning) {
                    ++this.slideStep;
                    if (this.slideStep > slideOffsets.length - 1) {
                        this.transitioning = false;
                        this.previousState = this.currentState;
                        if (this.fastTransition) {
                            this.panelArrived = true;
                            this.changeState(this.currentState);
                        } else {
                            this.panelArrived = true;
                        }

                        this.slideStep = 0;
                        break;
                    }
                } else if (this.exiting) {
                    // Slide-out: counting down to below 0 ends it, and the slide-in of
                    // currentState begins.
                    --this.slideStep;
                    if (this.slideStep < 0) {
                        this.exiting = false;
                        this.panelArrived = false;
                        this.transitioning = true;
                        if (this.currentState == 13 && this.previousState == 7) {
                            this.popupStep = 0;
                            this.popupMode = 1;
                            return;
                        }

                        if (this.previousState == 13 && this.currentState == 7) {
                            this.popupStep = 0;
                            this.popupMode = 2;
                            return;
                        }

                        if (this.fastTransition && this.currentState != 11 && this.currentState != 10) {
                            this.fastTransition = false;
                        }

                        // Menu panels get a new slide-in through beginTransition. Any other target
                        // is entered directly.
                        byte target = this.currentState;
                        boolean isMenuState = target == 11 || target == 10 || target == 7 || target == 25 || target == 1 || target == 13 || target == 17;
                        if (isMenuState) {
                            this.beginTransition(this.currentState);
                            return;
                        }

                        this.changeState(this.currentState);
                        break;
                    }
                }

                if (this.panelArrived && !this.exiting) {
                    // The highlight slides in after the panel. On the right it rests at
                    // screenWidth - 140 - 15, which is 85 on a 240 screen, and at the end the
                    // target state is entered.
                    if (!this.fastTransition) {
                        ++this.slideStep;
                        if (this.slideStep > slideOffsets.length - 1) {
                            this.changeState(this.currentState);
                            break;
                        }
                        if (isRightPanelState(this.currentState)) {
                            this.highlightX = GameCore.screenWidth + slideOffsets[this.slideStep] - 15;
                            break;
                        }
                        this.highlightX = -1 * (142 + slideOffsets[this.slideStep]);
                        break;
                    }
                } else if (this.fastTransition) {
                    // Fast pages keep the side offset, except that a text page sliding out moves
                    // by plain offsets.
                    if (this.currentState != 11 && this.currentState != 10) {
                        this.panelX = GameCore.screenWidth + slideOffsets[this.slideStep] - Loadable.sidePanelOffset;
                    } else {
                        this.panelX = GameCore.screenWidth + slideOffsets[this.slideStep] - (this.exiting ? 0 : Loadable.sidePanelOffset);
                    }

                    if (this.exiting) {
                        this.highlightX = this.panelX - 15;
                    }
                } else if (isRightPanelState(this.transitioning ? this.currentState : this.previousState)) {
                    this.panelX = GameCore.screenWidth + slideOffsets[this.slideStep];
                    if (this.exiting) {
                        this.highlightX = this.panelX - 15;
                    }
                } else {
                    this.panelX = -1 * (142 + slideOffsets[this.slideStep]);
                    if (this.exiting) {
                        this.highlightX = this.panelX;
                    }
                }
                break;
            case 21:
                GameCore.scrollPanelWithNumber(this.textBlocks, Loadable.completePanelHeight, 431);
                // The panel slides 40 pixels a tick from -screenWidth, and keys wait until it
                // reaches 0.
                if (this.completePanelX < 0) {
                    this.completePanelX += 40;
                    if (this.completePanelX > 0) {
                        this.completePanelX = 0;
                    }
                } else if (this.subState == 4) {
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        this.subState = -1;
                        this.changeState((byte) 18);
                        this.returnToLevels = true;
                    } else if (com.ea.sdk.Keys.isPressed(524352)) {
                        this.subState = -1;
                        this.modeType = GameCore.getModeType();
                        if (this.modeType == 1) {
                            this.selectedWorld = GameCore.getQuestWorld();
                        } else if (this.modeType == 2) {
                            this.selectedWorld = GameCore.getPuzzleWorld();
                        }

                        this.changeState((byte) 14);
                        GameCore.setSelection((byte) 0, (byte) 3);
                    }
                } else if (com.ea.sdk.Keys.isPressed(4144)) {
                    // The variant is moved up to the next one not yet finished: variant 0 with
                    // flag 0 becomes 1, or 2 when flag 1 is set too.
                    if (this.subMode == 0 && GameCore.isFlagSet(this.selectedWorld, 0)) {
                        if (!GameCore.isFlagSet(this.selectedWorld, 1)) {
                            this.subMode = 1;
                        } else {
                            this.subMode = 2;
                        }
                    } else if (this.subMode == 1 && GameCore.isFlagSet(this.selectedWorld, 1)) {
                        this.subMode = 2;
                    }

                    // Finishing variant 2 of world 4 opens the final story.
                    if (GameCore.getQuestWorld() == 4 && GameCore.isFlagSet(this.selectedWorld, 2)) {
                        this.pendingAction = 21;
                        this.changeState((byte) 16);
                    } else if (this.unlockedItem != -1) {
                        com.ea.sdk.TextRenderer.loadString(490, this.titleText);
                        this.textBlocks = com.ea.sdk.TextRenderer.wrapText(this.titleText, null, GameCore.screenWidth - 12, (short) 124);
                        this.titleId = 490;
                        GameCore.setSelection((byte) 0, (byte) 1);
                        this.subState = 4;
                    } else {
                        this.modeType = GameCore.getModeType();
                        if (this.modeType == 1) {
                            this.selectedWorld = GameCore.getQuestWorld();
                        } else if (this.modeType == 2) {
                            this.selectedWorld = GameCore.getPuzzleWorld();
                        }

                        this.changeState((byte) 14);
                        GameCore.setSelection((byte) 0, (byte) 3);
                    }
                }
                break;
            case 22:
                if (this.moreGamesMenu.isOpen()) {
                    this.moreGamesMenu.update();
                } else {
                    // When the more-games menu reports closed, the main menu is entered directly.
                    this.changeState((byte) 7);
                }
                break;
            case 23:
                if (com.ea.sdk.Keys.isPressed(4144)) {
                    switch (this.selection) {
                        case 0:
                            GameCore.unlockTierOne();
                            break;
                        case 1:
                            GameCore.unlockTierTwo();
                            break;
                        case 2:
                            GameCore.unlockTierThree();
                            break;
                        case 3:
                            GameCore.unlockFastTier();
                            break;
                        case 4:
                            GameCore.maxHints();
                            break;
                        case 5:
                            GameCore.unlockAllProgress();
                            break;
                        default:
                            break;
                    }

                    // Any valid row slides back to the main menu after its unlock call.
                    if (this.selection >= 0 && this.selection < this.cheatLabels.length) {
                        this.beginTransition((byte) 7);
                    }
                } else if (com.ea.sdk.Keys.isPressed(524352)) {
                    this.beginTransition((byte) 7);
                } else if (com.ea.sdk.Keys.isPressed(513)) {
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = (byte) (this.cheatLabels.length - 1);
                    }
                } else if (com.ea.sdk.Keys.isPressed(32770)) {
                    this.selection = (byte) ((this.selection + 1) % this.cheatLabels.length);
                }
                break;
            case 25:
                // subState 0 asks before resetting, and 4144 resets progress and saves at once.
                if (this.subState == 0) {
                    if (com.ea.sdk.Keys.isPressed(4144)) {
                        GameCore.resetProgress();
                        GameCore.saveState();
                        this.subState = -1;
                    } else if (com.ea.sdk.Keys.isPressed(524352)) {
                        this.subState = -1;
                    }
                } else if (com.ea.sdk.Keys.isPressed(4144)) {
                    // Each settings row is matched by id, so the rows can be reordered freely.
                    if (this.settingsIds[this.selection] == 23) {
                        GameCore.setSoundOn(!GameCore.isSoundOn());
                        if (GameCore.isSoundOn()) {
                            GameCore.playSound((short) 10, 1);
                        } else {
                            GameCore.stopAudio();
                        }
                    }

                    if (this.settingsIds[this.selection] == 476) {
                        GameCore.setSfxOn(!GameCore.isSfxOn());
                    }

                    if (this.settingsIds[this.selection] == 24) {
                        GameCore.setMusicOn(!GameCore.isMusicOn());
                        if (GameCore.isMusicOn()) {
                            // Turning music on also sets the volume to 100.
                            GameCore.setVolume(100);
                        }
                    }

                    if (this.settingsIds[this.selection] == 604) {
                        this.exiting = true;
                        this.pendingAction = 25;
                        this.loadScreenTexts();
                        this.beginTransition((byte) 1);
                    }

                    if (this.settingsIds[this.selection] == 25) {
                        this.subState = 0;
                        com.ea.sdk.TextRenderer.loadString(28, this.titleText);
                        this.textBlocks = com.ea.sdk.TextRenderer.wrapText(this.titleText, null, GameCore.screenWidth - 12, (short) 124);
                        this.titleId = 28;
                        GameCore.setSelection((byte) 0, (byte) 1);
                    }
                } else if (com.ea.sdk.Keys.isPressed(524352)) {
                    // Leaving settings saves them before sliding to the main menu.
                    this.exiting = true;
                    GameCore.saveState();
                    this.beginTransition((byte) 7);
                } else if (com.ea.sdk.Keys.isPressed(513)) {
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = (byte) (this.rowCount - 1);
                    }
                } else if (com.ea.sdk.Keys.isPressed(32770)) {
                    this.selection = (byte) ((this.selection + 1) % this.rowCount);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restarts sound 0 after a key press while not paused, with sound on, when isSoundPlaying(0)
     * is false. It consumes keyHandled.
     */
    private static void checkAudio() {
        if (!GameCore.paused && GameCore.keyHandled && GameCore.isSoundOn() && !GameCore.isSoundPlaying(0)) {
            GameCore.keyHandled = false;
            GameCore.playSound((short) 0, -1);
        }
    }

    /**
     * Draws the current state. Several states share paintMenu, paintTextPage and paintLevelSelect,
     * and some paths advance drawTicks, animFrame or tickCounter, so their animations follow paint
     * calls.
     */
    public final void paint(com.ea.sdk.Graphics2 graphics) {
        switch (this.state) {
            case 1:
                this.paintMenu(graphics);
                return;
            case 2: {
                // Each tile is three 30-pixel strips. A remainder adds one tile, so a 240 screen
                // gets 2 + 1 = 3 tiles covering 270 pixels.
                if (this.loadProgress / 3 < 17) {
                    ++this.drawTicks;
                    int x = 0;
                    int y = this.panelTop + 32 - 4;
                    int tiles = GameCore.screenWidth / 90;
                    int tileCount = GameCore.screenWidth % 90 > 0 ? tiles + 1 : tiles;
                    for (int tile = 0; tile < tileCount; ++tile) {
                        this.loadingSprite.drawAnimFrame(1, this.drawTicks % 7, x, y, 0);
                        x += 30;
                        this.loadingSprite.drawAnimFrame(0, this.drawTicks % 7, x, y, 0);
                        x += 30;
                        this.loadingSprite.drawAnimFrame(2, this.drawTicks % 8, x, y, 0);
                        x += 30;
                    }
                    y -= 5;
                    graphics.setColor(2626311);
                    // The dark cover starts at loadingBarSpan * loadProgress / 51 and runs to the
                    // right edge. With a span of 240 at progress 17 it starts at 80, so the bar
                    // looks filled up to there.
                    graphics.fillRect(Loadable.loadingBarSpan * this.loadProgress / 51, y, GameCore.screenWidth, this.panelBottom - y);
                }

                FrameSet frames = AssetTable.frameSets[6];
                // The curtain frames are drawn at panelTop and panelBottom, which update moves
                // apart.
                frames.drawFrame(7, 0, this.panelTop, 0);
                frames.drawFrame(1, 0, this.panelBottom, 0);
                return;
            }
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.showHint(true);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
                com.ea.sdk.TextRenderer.loadString(8, this.titleText);
                graphics.setColor(11769119);
                com.ea.sdk.TextRenderer.drawText(this.titleText, (GameCore.screenWidth >> 1) - 40, (GameCore.screenHeight >> 1) - 10, 20);
                return;
            case 4:
                graphics.drawImage(AssetTable.splashImage, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 3);
                return;
            case 5:
                graphics.setColor(103423);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                AssetTable.effectBank.drawFrame(0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0);
                return;
            case 6:
                AssetTable.primaryBank.drawFrame(0, 0, 0, 0);
                ++this.animFrame;
                if (this.animFrame > 120) {
                    this.animFrame = 1;
                }

                // Bit 1 of animFrame gates the prompt, so it shows for two paints and hides for
                // two.
                if ((this.animFrame >> 1 & 1) == 0) {
                    com.ea.sdk.TextRenderer.loadString(7, this.titleText);
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                    graphics.setColor(16776960);
                    com.ea.sdk.TextRenderer.drawText(this.titleText, GameCore.screenWidth >> 1, GameCore.screenHeight - 22, 17);
                }
                return;
            case 7:
                this.paintMenu(graphics);
                return;
            case 8: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                this.drawBackdrop(0, 0);
                GameCore.showHint(true);
                int centerX = GameCore.screenWidth >> 1;
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
                com.ea.sdk.TextRenderer.loadString(60, this.titleText);
                com.ea.sdk.TextRenderer.drawText(this.titleText, centerX, 52, 33);
                graphics.setColor(11769119);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                com.ea.sdk.TextRenderer.loadString(this.styleNameIds[this.styleChoice], this.titleText);
                com.ea.sdk.TextRenderer.drawText(this.titleText, centerX, 52, 17);
                ++this.drawTicks;
                // The arrows beside the active row swap frames on drawTicks parity.
                if (this.selection == 0) {
                    if (this.drawTicks % 2 == 0) {
                        this.iconSprite.drawFrame(12, centerX - 85 - 4, 52, 0);
                        this.iconSprite.drawFrame(13, centerX + 85 + 4, 52, 0);
                    } else {
                        this.iconSprite.drawFrame(14, centerX - 85 - 4, 52, 0);
                        this.iconSprite.drawFrame(15, centerX + 85 + 4, 52, 0);
                    }
                }

                FrameSet avatars = AssetTable.frameSets[10];
                avatars.drawFrame(this.avatarChoice, centerX, 84, 0);
                graphics.setColor(11769119);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                com.ea.sdk.TextRenderer.loadString(this.avatarNameIds[this.avatarChoice], this.titleText);
                com.ea.sdk.TextRenderer.drawText(this.titleText, centerX, 154, 17);
                if (this.selection == 1) {
                    if (this.drawTicks % 2 == 0) {
                        this.iconSprite.drawFrame(12, centerX - 55 - 4, 114, 0);
                        this.iconSprite.drawFrame(13, centerX + 55 + 4, 114, 0);
                    } else {
                        this.iconSprite.drawFrame(14, centerX - 55 - 4, 114, 0);
                        this.iconSprite.drawFrame(15, centerX + 55 + 4, 114, 0);
                    }
                }

                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
                com.ea.sdk.TextRenderer.loadString(521, this.titleText);
                com.ea.sdk.TextRenderer.drawText(this.titleText, centerX, 194, 33);
                graphics.setColor(11769119);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                com.ea.sdk.TextRenderer.loadString(this.paceNameIds[this.paceChoice], this.titleText);
                com.ea.sdk.TextRenderer.drawText(this.titleText, centerX, 194, 17);
                if (this.selection == 2) {
                    if (this.drawTicks % 2 == 0) {
                        this.iconSprite.drawFrame(12, centerX - 55 - 4, 194, 0);
                        this.iconSprite.drawFrame(13, centerX + 55 + 4, 194, 0);
                    } else {
                        this.iconSprite.drawFrame(14, centerX - 55 - 4, 194, 0);
                        this.iconSprite.drawFrame(15, centerX + 55 + 4, 194, 0);
                    }
                }
                return;
            }
            case 10:
            case 11:
                this.paintTextPage(graphics);
                return;
            case 13:
                this.paintMenu(graphics);
                return;
            case 14:
                this.paintLevelSelect(graphics);
                return;
            case 15: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.showHint(true);
                FrameSet frames = null;
                switch (this.selectedWorld) {
                    case 0:
                        frames = AssetTable.frameSets[4];
                        break;
                    case 1:
                        frames = AssetTable.frameSets[1];
                        break;
                    case 2:
                        frames = AssetTable.frameSets[5];
                        break;
                    case 3:
                        frames = AssetTable.frameSets[3];
                        break;
                    case 4:
                        frames = AssetTable.frameSets[2];
                        break;
                    default:
                        break;
                }

                frames.drawFrame(0, this.anchorX, 52, 0);
                int slotSize = frames.getFrameWidth(1, 0);

                for (int slot = 0; slot < GameCore.levelLimit(this.selectedWorld, this.modeType); ++slot) {
                    int[] pos = frames.getPartPosition(1, GameCore.screenWidth - frames.getFrameWidth(0, 0) >> 1, 52, slot);
                    if (this.levelIndex == slot) {
                        this.starSprite.drawFrame(4, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                    }

                    // Quest slots: done in variant 2 uses frame 2, done in 0 or 1 uses frame 3. An
                    // open slot in variant 0 uses frame 0, or frame 1 when firstSlotOnly locks it.
                    // Open slots in variants 1 and 2 use frame 3.
                    if (this.modeType == 1) {
                        if (GameCore.checkStarSlot(this.selectedWorld, slot, this.subMode)) {
                            if (this.subMode != 0 && this.subMode != 1) {
                                if (this.subMode == 2) {
                                    this.starSprite.drawFrame(2, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                                }
                            } else {
                                this.starSprite.drawFrame(3, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                            }
                        } else if (this.subMode == 0) {
                            if (this.firstSlotOnly && slot != 0) {
                                this.starSprite.drawFrame(1, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                            } else {
                                this.starSprite.drawFrame(0, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                            }
                        } else if (this.subMode == 1) {
                            this.starSprite.drawFrame(3, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                        } else if (this.subMode == 2) {
                            this.starSprite.drawFrame(3, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                        }
                    } else if (this.modeType == 2) {
                        if (GameCore.hasPieceBit(this.selectedWorld, slot)) {
                            this.starSprite.drawFrame(3, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                        } else {
                            this.starSprite.drawFrame(0, pos[0] + (slotSize >> 1), pos[1] + (slotSize >> 1), 0);
                        }
                    }
                }

                for (int slot = 0; slot < GameCore.levelLimit(this.selectedWorld, this.modeType); ++slot) {
                    int[] pos = frames.getPartPosition(1, GameCore.screenWidth - frames.getFrameWidth(0, 0) >> 1, 52, slot);
                    if (this.levelIndex == slot) {
                        // Each world has its own base for slot names, so world 1, slot 2 is 546 +
                        // 2 = 548.
                        int slotTextId = -1;
                        switch (this.selectedWorld) {
                            case 0:
                                slotTextId = slot + 540;
                                break;
                            case 1:
                                slotTextId = slot + 546;
                                break;
                            case 2:
                                slotTextId = slot + 553;
                                break;
                            case 3:
                                slotTextId = slot + 560;
                                break;
                            case 4:
                                slotTextId = slot + 567;
                                break;
                            default:
                                break;
                        }

                        com.ea.sdk.TextRenderer.loadString(slotTextId, this.titleText);
                        int anchor;
                        if (this.modeType == 1) {
                            short stars = GameCore.getScore(this.selectedWorld, this.levelIndex, this.subMode);
                            int starWidth = this.iconSprite.getFrameWidth(23, 0);
                            // The stars and the name go right of the slot when both fit inside the
                            // screen. Otherwise anchor 40 is used and the stars start left of the
                            // slot.
                            if (pos[0] + 10 + 16 + stars * starWidth <= GameCore.screenWidth && pos[0] + slotSize + com.ea.sdk.TextRenderer.getTextWidth(this.titleText) <= GameCore.screenWidth) {
                                anchor = 36;
                            } else {
                                anchor = 40;
                            }

                            int starX;
                            if (anchor == 36) {
                                starX = pos[0] + 10 + 16;
                            } else {
                                // Left of the slot, 3 stars 10 wide start at pos - (21 + 2 * 10) =
                                // pos - 41.
                                starX = pos[0] - (21 + (stars - 1) * starWidth);
                            }

                            for (int star = 0; star < stars; ++star) {
                                this.iconSprite.drawFrame(23, starX + starWidth * star, pos[1] + 5, 0);
                            }
                        } else {
                            // Outside quest mode there are no stars, and only the name's fit
                            // decides which side the text takes.
                            anchor = 0x20 | (pos[0] + slotSize + com.ea.sdk.TextRenderer.getTextWidth(this.titleText) > GameCore.screenWidth ? 8 : 4);
                        }

                        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
                        graphics.setColor(16776960);
                        // In the locked first-slot case, names of slots other than 0 get a lock
                        // icon and shift right past it.
                        if (this.firstSlotOnly) {
                            if (this.levelIndex != 0 && this.subMode == 0 && this.selectedWorld == 0) {
                                this.iconSprite.drawFrame(24, pos[0] + slotSize, pos[1] - com.ea.sdk.TextRenderer.getFontHeight(), 0);
                                com.ea.sdk.TextRenderer.drawText(this.titleText, pos[0] + slotSize + this.iconSprite.getFrameWidth(24, 0) + 5, pos[1], anchor);
                            } else {
                                com.ea.sdk.TextRenderer.drawText(this.titleText, pos[0] + slotSize, pos[1], anchor);
                            }
                        } else {
                            com.ea.sdk.TextRenderer.drawText(this.titleText, pos[0] + slotSize, pos[1], anchor);
                        }
                    }
                }

                this.iconSprite.drawFrame(0, this.anchorX, 32, 0);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                int barY = GameCore.screenHeight - 15 - 30;
                graphics.setColor(2758406);
                graphics.fillRect(2, barY, GameCore.screenWidth - 4, com.ea.sdk.TextRenderer.getFontHeight() + 2);
                graphics.setColor(16776960);
                com.ea.sdk.TextRenderer.loadString(this.worldNameId, this.titleText);
                com.ea.sdk.TextRenderer.drawText(this.titleText, 7, barY, 20);
                if (this.modeType == 1) {
                    int scoreY = GameCore.screenHeight - 15 - 30;
                    int iconWidth = this.iconSprite.getFrameWidth(21, 0);
                    // The score is right-aligned before the icon, so its x is screenWidth minus
                    // text width, icon width and 11.
                    int scoreX = GameCore.screenWidth - com.ea.sdk.TextRenderer.getTextWidth(this.statusText) - iconWidth - 10 - 1;
                    com.ea.sdk.TextRenderer.drawText(this.statusText, scoreX, scoreY, 20);
                    int iconX = GameCore.screenWidth - iconWidth - 4;
                    this.iconSprite.drawFrame(21, iconX, scoreY + 4, 0);
                }

                graphics.setColor(11769119);
                graphics.drawRect(2, GameCore.screenHeight - 15 - 30, GameCore.screenWidth - 4, com.ea.sdk.TextRenderer.getFontHeight() + 2);
                AssetTable.frameSets[17].drawFrame(3, this.cursorPixelX - 10, this.cursorPixelY - 10, 0);
                if (this.showingDetail) {
                    // The detail panel hides the ticker, and in quest mode the score is drawn
                    // again at the panel top.
                    GameCore.drawPanelWithNumber(graphics, 0, GameCore.screenHeight - 15 - 180, GameCore.screenWidth, 180, this.textBlocks, this.worldNameId, this.textId, 0, 3, 2758406, 11769119, 0, false, -1, true, false);
                    if (this.modeType == 1) {
                        int scoreY = GameCore.screenHeight - 15 - 180;
                        int iconWidth = this.iconSprite.getFrameWidth(21, 0);
                        int scoreX = GameCore.screenWidth - com.ea.sdk.TextRenderer.getTextWidth(this.statusText) - iconWidth - 10 - 1;
                        com.ea.sdk.TextRenderer.drawText(this.statusText, scoreX, scoreY, 20);
                        int iconX = GameCore.screenWidth - iconWidth - 4;
                        this.iconSprite.drawFrame(21, iconX, scoreY + 4, 0);
                    }
                } else {
                    GameCore.drawTicker();
                }
                return;
            }
            case 16: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                this.drawBackdrop(18, 0);
                GameCore.showHint(true);
                int panelWidth = GameCore.screenWidth;
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
                int midY = GameCore.screenHeight >> 1;
                FrameSet story = AssetTable.frameSets[88];
                // The story frame sits at the right edge, and a portrait, when loaded, sits at the
                // left.
                story.drawFrame(1, GameCore.screenWidth, midY, 0);
                if (this.portraitId != -1) {
                    FrameSet portrait = AssetTable.frameSets[this.portraitId];
                    portrait.drawFrame(1, 0, midY, 1);
                }

                GameCore.drawPanelWithNumber(graphics, 0, midY, panelWidth, Loadable.storyPanelHeight, this.textBlocks, this.pendingAction == -1 ? 431 : 539, this.storyTextId, 0, 3, 2233609, 5386256, 0, false, -1, true, true);
                if (this.subState != -1) {
                    this.paintDialog(graphics);
                }
                return;
            }
            case 17:
                this.paintMenu(graphics);
                return;
            case 18: {
                graphics.setColor(2758406);
                graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.showHint(true);
                ++this.drawTicks;
                FrameSet frame = AssetTable.frameSets[92];
                // Items 4..16 are drawn inside frame set 92. When unlocked, a glow is added and
                // the item picture sits over it; other items are drawn alone.
                if (this.selection > 3 && this.selection < 17) {
                    if (GameCore.isUnlocked(this.selection)) {
                        FrameSet item = AssetTable.frameSets[this.galleryItems[this.selection][3]];
                        frame.drawFrame(1, GameCore.screenWidth >> 1, 52, 0);
                        if (this.galleryItems[this.selection][3] != -1) {
                            item.drawFrame(0, (GameCore.screenWidth >> 1) - (item.getFrameWidth(0, 0) >> 1) - 3, 62, 0);
                        }

                        FrameSet glow = AssetTable.frameSets[103];
                        glow.drawFrame(0, GameCore.screenWidth >> 1, 74, 0);
                        GameCore.drawPanelWithNumber(graphics, 0, GameCore.screenHeight - 15 - 100, GameCore.screenWidth, 100, this.textBlocks, this.galleryItems[this.selection][0], this.galleryItems[this.selection][2], 0, 3, 2758406, 11769119, 0, false, -1, true, false);
                    } else {
                        frame.drawFrame(0, GameCore.screenWidth >> 1, 52, 0);
                        GameCore.drawPanelWithNumber(graphics, 0, GameCore.screenHeight - 15 - 100, GameCore.screenWidth, 100, this.textBlocks, this.galleryItems[this.selection][0], this.galleryItems[this.selection][1], 0, 3, 2758406, 11769119, 0, false, -1, true, false);
                    }
                } else if (GameCore.isUnlocked(this.selection)) {
                    FrameSet item = AssetTable.frameSets[this.galleryItems[this.selection][3]];
                    if (this.selection <= 3) {
                        item.drawFrame(0, (GameCore.screenWidth >> 1) - (item.getFrameWidth(0, 0) >> 1) - 3, 42, 0);
                    } else {
                        item.drawFrame(0, GameCore.screenWidth >> 1, 42, 0);
                    }

                    GameCore.drawPanelWithNumber(graphics, 0, GameCore.screenHeight - 15 - 100, GameCore.screenWidth, 100, this.textBlocks, this.galleryItems[this.selection][0], this.galleryItems[this.selection][2], 0, 3, 2758406, 11769119, 0, false, -1, true, false);
                } else {
                    frame.drawFrame(0, GameCore.screenWidth >> 1, 52, 0);
                    GameCore.drawPanelWithNumber(graphics, 0, GameCore.screenHeight - 15 - 100, GameCore.screenWidth, 100, this.textBlocks, this.galleryItems[this.selection][0], this.galleryItems[this.selection][1], 0, 3, 2758406, 11769119, 0, false, -1, true, false);
                }

                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                // The counter reads position over total, for example 5/23.
                com.ea.sdk.Text counter = new com.ea.sdk.Text(10, 1);
                counter.append(this.selection + 1);
                counter.append("/");
                counter.append(this.galleryItems.length);
                com.ea.sdk.TextRenderer.drawText(counter, GameCore.screenWidth - com.ea.sdk.TextRenderer.getTextWidth(counter) - 5, GameCore.screenHeight - 15 - 100, 20);
                if (this.drawTicks % 2 == 0) {
                    this.iconSprite.drawFrame(13, GameCore.screenWidth - 32, 92, 0);
                    this.iconSprite.drawFrame(12, 32, 92, 0);
                } else {
                    this.iconSprite.drawFrame(13, GameCore.screenWidth - 30, 92, 0);
                    this.iconSprite.drawFrame(12, 30, 92, 0);
                }
                return;
            }
            case 19: {
                com.ea.sdk.Graphics2 screen = FrameSet.getGraphics();
                screen.setColor(1969920);
                screen.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.showHint(true);
                screen.setColor(16572445);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                int labelX = Loadable.rankTextX - 10;
                com.ea.sdk.TextRenderer.loadString(491, this.rankLabelText);
                com.ea.sdk.TextRenderer.drawText(this.rankLabelText, labelX, 60, 20);
                FrameSet hud = AssetTable.frameSets[6];
                int scoreX = Loadable.rankTextX + com.ea.sdk.TextRenderer.getTextWidth(this.rankLabelText) + 2;
                com.ea.sdk.TextRenderer.drawText(this.infoText, scoreX, 60, 20);
                hud.drawFrame(5, scoreX + (com.ea.sdk.TextRenderer.getTextWidth(this.infoText) + 4), 60, 0);
                screen.setColor(5386256);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                int rowY = 90;
                int total = this.rankIds.length;
                // Rows per page come from the free height. A 320 screen with a 16-pixel font gives
                // (320 - 162) / 20 = 7, then 11 rows give 1 full page plus 4 rows, so 2 pages.
                this.rankPerPage = (GameCore.screenHeight - 90 - 2 - 70) / (com.ea.sdk.TextRenderer.getFontHeight() + 4);
                this.rankPageCount = total / this.rankPerPage;
                if (total % this.rankPerPage != 0) {
                    ++this.rankPageCount;
                }

                int end;
                if ((end = this.rankPage * this.rankPerPage + this.rankPerPage) >= total) {
                    end = total;
                }

                int nextArrowY = 0;
                int prevArrowY = 0;

                for (int row = this.rankPage * this.rankPerPage; row < end; ++row) {
                    FrameSet icons = AssetTable.frameSets[9];
                    // The cursor row is drawn 74 pixels tall with description, record and medals.
                    // Other rows take one font height.
                    if (row == this.rankCursor) {
                        screen.setColor(16640865);
                        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[2]);
                        screen.setColor(3415822);
                        screen.fillRect(0, rowY - 4, GameCore.screenWidth, 74);
                        screen.setColor(5451792);
                        screen.fillRect(0, rowY, GameCore.screenWidth, com.ea.sdk.TextRenderer.getFontHeight() - 2);
                        screen.setColor(16572193);
                        screen.drawLine(0, rowY + com.ea.sdk.TextRenderer.getFontHeight() - 2, GameCore.screenWidth, rowY + com.ea.sdk.TextRenderer.getFontHeight() - 2);
                        screen.drawLine(0, rowY + 70, GameCore.screenWidth, rowY + 70);
                        com.ea.sdk.TextRenderer.loadString(this.rankIds[row], this.rankLabelText);
                        screen.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(this.rankLabelText, 10, rowY - 1, 20);
                        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[4]);
                        com.ea.sdk.TextRenderer.loadString(this.rankLabels[row], this.rankLabelText);
                        com.ea.sdk.TextRenderer.drawText(this.rankLabelText, 10, rowY + com.ea.sdk.TextRenderer.getFontHeight() + 4, 20);
                        // -1 means no record, and 0 is drawn in its place.
                        if (GameCore.bestTimes[row] == -1) {
                            GameCore.drawNumber(0L, GameCore.screenWidth >> 3, rowY + 30 + 8);
                        } else {
                            GameCore.drawNumber(GameCore.bestTimes[row], GameCore.screenWidth >> 3, rowY + 30 + 8);
                        }

                        int medalWidth = icons.getFrameWidth(2, 0);

                        for (int medal = 0; medal < 3; ++medal) {
                            icons.drawFrame(2, (GameCore.screenWidth >> 1) + medal * (medalWidth + (medalWidth >> 1)), rowY + 30, 0);
                        }

                        int medalX = GameCore.screenWidth >> 1;
                        int bronze = this.rankValues[this.rankCursor][0];
                        int silver = this.rankValues[this.rankCursor][1];
                        int gold = this.rankValues[this.rankCursor][2];
                        // higher-is-better records rise across the thresholds, time records fall
                        if (silver > bronze && GameCore.bestTimes[row] != -1) {
                            if (GameCore.bestTimes[row] >= bronze) {
                                icons.drawFrame(22, medalX, rowY + 30, 0);
                            }

                            if (GameCore.bestTimes[row] >= silver) {
                                icons.drawFrame(4, medalX + (medalWidth + (medalWidth >> 1)), rowY + 30, 0);
                            }

                            if (GameCore.bestTimes[row] >= gold) {
                                // Shift binds after addition, so medal 3 sits 2 * 1.5 widths
                                // right. With a width of 16 that is 48.
                                icons.drawFrame(6, medalX + (medalWidth + (medalWidth >> 1) << 1), rowY + 30, 0);
                            }
                        } else if (silver < bronze && GameCore.bestTimes[row] != -1) {
                            if (GameCore.bestTimes[row] <= bronze) {
                                icons.drawFrame(22, medalX, rowY + 30, 0);
                            }

                            if (GameCore.bestTimes[row] <= silver) {
                                icons.drawFrame(4, medalX + (medalWidth + (medalWidth >> 1)), rowY + 30, 0);
                            }

                            if (GameCore.bestTimes[row] <= gold) {
                                icons.drawFrame(6, medalX + (medalWidth + (medalWidth >> 1) << 1), rowY + 30, 0);
                            }
                        }

                        String bronzeText = Integer.toString(bronze);
                        String silverText = Integer.toString(silver);
                        String goldText = Integer.toString(gold);
                        int length = silverText.length();
                        int textX = (GameCore.screenWidth >> 1) + 8;
                        int extra = 0;
                        // The threshold texts shift with silver's length. Length 6 (150000) moves
                        // left 24 and spreads by 6, length 3 moves left 3 and length 1 right 1,
                        // and lengths 2 and 4 stay put.
                        if (length > 4) {
                            textX -= length << 2;
                            extra = length;
                        }

                        if (length > 2 && length < 4) {
                            textX -= length;
                        }

                        if (length < 2) {
                            textX += length;
                        }

                        int textY = rowY + 60 - 4;
                        screen.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(new com.ea.sdk.Text(bronzeText), textX, textY, 20);
                        com.ea.sdk.TextRenderer.drawText(new com.ea.sdk.Text(silverText), textX + (medalWidth + (medalWidth >> 1)) + extra, textY, 20);
                        com.ea.sdk.TextRenderer.drawText(new com.ea.sdk.Text(goldText), textX + (medalWidth + (medalWidth >> 1) << 1) + (extra << 1), textY, 20);
                        // Page arrows show only where another page exists.
                        if (this.rankPage != 0) {
                            icons.drawFrame(17, 15, GameCore.screenHeight - 30, 0);
                        }

                        if (this.rankPage != this.rankPageCount - 1) {
                            icons.drawFrame(16, GameCore.screenWidth - 15, GameCore.screenHeight - 30, 0);
                        }

                        nextArrowY = rowY + 70 + 2;
                        prevArrowY = rowY - 2;
                        rowY += 74;
                    } else {
                        screen.setColor(16572445);
                        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                        screen.setColor(2759179);
                        screen.fillRect(0, rowY, GameCore.screenWidth, com.ea.sdk.TextRenderer.getFontHeight() - 2);
                        com.ea.sdk.TextRenderer.loadString(this.rankIds[row], this.rankLabelText);
                        screen.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(this.rankLabelText, Loadable.rankTextX, rowY, 20);
                        rowY += com.ea.sdk.TextRenderer.getFontHeight();
                    }

                    if (this.rankCursor < this.rankIds.length - 1 && nextArrowY != 0 && this.rankCursor != this.rankPage * this.rankPerPage + (this.rankPerPage - 1)) {
                        icons.drawFrame(18, GameCore.screenWidth - 30, nextArrowY, 0);
                    }

                    if (prevArrowY != 0 && this.rankCursor != this.rankPage * this.rankPerPage) {
                        icons.drawFrame(19, GameCore.screenWidth - 30, prevArrowY, 0);
                    }
                }
                return;
            }
            case 20:
                if (this.popupMode != 0) {
                    if (this.popupMode == 1) {
                        // Mode 1 reads the offsets forward and mode 2 reads them from the end, so
                        // the pans are mirror images.
                        this.backdropSprite.drawFrame(0, this.backdropOffsets[this.popupStep], 0, 0);
                    } else {
                        int reverseStep = this.backdropOffsets.length - 1 - this.popupStep;
                        this.backdropSprite.drawFrame(0, this.backdropOffsets[reverseStep], 0, 0);
                    }

                    this.drawBackdrop(-1, this.backdropOffsets[this.popupMode == 1 ? this.popupStep : this.backdropOffsets.length - 1 - this.popupStep]);
                    GameCore.showHint(true);
                    return;
                }

                // The text pages keep their own layout while sliding in or out, and every other
                // slide draws a menu panel.
                if (this.transitioning && (this.currentState == 11 || this.currentState == 10) || this.exiting && (this.previousState == 11 || this.previousState == 10)) {
                    this.paintTextPage(graphics);
                    return;
                }

                this.paintMenu(graphics);
                return;
            case 21: {
                // selection is forced to the completed world so paintLevelSelect shows it under
                // the panel.
                this.selection = this.selectedWorld;
                this.paintLevelSelect(graphics);
                int panelWidth = GameCore.screenWidth;
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
                int midY = GameCore.screenHeight >> 1;
                FrameSet story = AssetTable.frameSets[88];
                story.drawFrame(2, (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 2) + this.completePanelX, (GameCore.screenHeight >> 1) + 20, 1);
                GameCore.drawPanelWithNumber(graphics, this.completePanelX, midY, panelWidth, Loadable.completePanelHeight, this.textBlocks, 431, this.completeTextId, 0, 3, 2758406, 11769119, 0, false, -1, true, false);
                if (this.subState != -1) {
                    this.paintDialog(graphics);
                }
                return;
            }
            case 22:
                this.moreGamesMenu.paint(graphics);
                return;
            case 23: {
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
                int count = this.cheatLabels.length;
                int lineHeight = com.ea.sdk.TextRenderer.getFontHeight();
                int rowHeight = lineHeight + 2;
                int boxHeight = (count + 1) * rowHeight;
                // The box is centred: 6 labels with 16-pixel rows give 7 * 16 = 112, so it starts
                // at (320 - 112) / 2 = 104 on a 320 screen.
                int top = GameCore.screenHeight - boxHeight >> 1;
                int textY = top + lineHeight;
                graphics.setColor(1708040);
                graphics.fillRect(0, top, GameCore.screenWidth, boxHeight);
                graphics.setColor(11769119);
                graphics.drawRect(-5, top, GameCore.screenWidth + 5, boxHeight);
                com.ea.sdk.TextRenderer.drawText(new com.ea.sdk.Text("CHEAT MENU"), GameCore.screenWidth >> 1, top, 17);

                for (int row = 0; row < count; ++row) {
                    if (row == this.selection) {
                        graphics.setColor(10368552);
                        graphics.fillRect(0, textY + 2, GameCore.screenWidth, rowHeight);
                        graphics.setColor(11769119);
                    }

                    com.ea.sdk.TextRenderer.drawText(new com.ea.sdk.Text(this.cheatLabels[row]), GameCore.screenWidth >> 1, textY, 17);
                    textY += rowHeight;
                }
                return;
            }
            case 25:
                this.paintMenu(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the prompt named by subState. Its size comes from textBlocks and its body from
     * titleId, both set by the code that raised the prompt.
     */
    private void paintDialog(com.ea.sdk.Graphics2 graphics) {
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
        int rowHeight = com.ea.sdk.TextRenderer.getFontHeight() + 4;
        // The box holds the wrapped lines plus two rows for heading and margin. 3 lines with
        // 20-pixel rows make it 100 tall.
        int boxHeight = rowHeight * (this.textBlocks[0] + 2);

        int top;
        // Prompts 4 and 5 sit near the bottom, over the panels they follow. Others are centred.
        if (this.subState == 5) {
            top = GameCore.screenHeight - boxHeight - rowHeight - 5;
        } else if (this.subState == 4) {
            top = GameCore.screenHeight - boxHeight - rowHeight - 5;
        } else {
            top = GameCore.screenHeight - boxHeight >> 1;
        }

        int textY = top + rowHeight;

        graphics.setColor(1708040);
        graphics.fillRect(0, top, GameCore.screenWidth, boxHeight);
        graphics.setColor(11769119);
        graphics.drawRect(-5, top, GameCore.screenWidth + 5, boxHeight);
        graphics.setColor(10368552);
        graphics.fillRect(0, textY + 4, GameCore.screenWidth, rowHeight * this.textBlocks[0]);
        switch (this.subState) {
            case 0:
                com.ea.sdk.TextRenderer.loadString(25, this.titleText);
                break;
            case 1:
                com.ea.sdk.TextRenderer.loadString(14, this.titleText);
                break;
            case 2:
                com.ea.sdk.TextRenderer.loadString(51, this.titleText);
                break;
            case 3:
                com.ea.sdk.TextRenderer.loadString(51, this.titleText);
                break;
            case 4:
                com.ea.sdk.TextRenderer.loadString(489, this.titleText);
                break;
            case 5:
                com.ea.sdk.TextRenderer.loadString(590, this.titleText);
                break;
            default:
                break;
        }

        graphics.setColor(11769119);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        com.ea.sdk.TextRenderer.drawText(this.titleText, GameCore.screenWidth >> 1, top + 2, 17);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
        // The body is reloaded from titleId because the heading just overwrote titleText.
        com.ea.sdk.TextRenderer.loadString(this.titleId, this.titleText);
        com.ea.sdk.TextRenderer.drawWrapped(this.titleText, this.textBlocks, 1, this.textBlocks[0], GameCore.screenWidth >> 1, textY + 4, 17);
    }

    /**
     * Row 52 counts stars against 2 * sumLimits(1), row 54 counts pieces against sumLimits(2), and
     * row 55 counts hints against 12. Any other row hides the bar.
     */
    private void setupRate(int index) {
        this.hasRate = true;
        if (this.menuItems[index] == 52) {
            this.rateBase = (byte) (GameCore.sumLimits(1) << 1);
            this.rateCount = (byte) GameCore.countStars();
        } else if (this.menuItems[index] == 54) {
            this.rateBase = (byte) GameCore.sumLimits(2);
            this.rateCount = (byte) GameCore.countPieces();
        } else if (this.menuItems[index] == 55) {
            this.rateBase = 12;
            this.rateCount = (byte) GameCore.getHintCount();
        } else {
            this.hasRate = false;
        }

        if (this.hasRate) {
            this.barWidth = (GameCore.screenWidth << 1) / 3;
            // The percentage truncates, so 15 of 60 gives 25.
            this.ratePercent = this.rateCount * 100 / this.rateBase;
            // The fill is kept times 100 to reduce rounding, and paintMenu divides by 100. With
            // barWidth 160, base 60 and count 15: 160*100/60 = 266, *15 = 3990, so 39 pixels at 25
            // percent.
            this.barFill = this.barWidth * 100 / this.rateBase * this.rateCount;
            com.ea.sdk.TextRenderer.loadString(589, this.rateText);
            this.rateText = this.rateText.formatNumber(this.ratePercent);
        }
    }

    private void paintTextPage(com.ea.sdk.Graphics2 graphics) {
        // When GameCanvas.checkSeedPart2() returns true nothing is drawn.
        if (GameCanvas.checkSeedPart2()) {
            return;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        this.drawBackdrop(0, 0);
        GameCore.showHint(true);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        com.ea.sdk.TextRenderer.loadString(this.headerId, this.titleText);
        graphics.setColor(16776960);
        com.ea.sdk.TextRenderer.drawText(this.titleText, this.panelX + 147 + 12, Loadable.pageTitleY, 20);
        this.menuSprite.drawFrame(4, this.panelX, this.panelY, 0);
        this.menuSprite.drawFrame(5, this.panelX, this.panelY + Loadable.pageHeight, 0);
        graphics.setColor(2112382);
        graphics.fillRect(this.panelX + 1, this.panelY, Loadable.pageWidth, Loadable.pageHeight);
        int lineY = this.panelY;
        int lineHeight = this.menuSprite.getFrameHeight(12, 0);

        // Ruled lines fill the page, one per frame height, spaced one pixel apart.
        for (int line = 0; line < Loadable.pageHeight / lineHeight; ++line) {
            this.menuSprite.drawFrame(12, this.panelX + 1, lineY, 0);
            lineY += lineHeight + 1;
        }

        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
        // Id 20 is drawn with the MIDlet-Version property, matching how setTextBlock wrapped it.
        if (this.titleId == 20) {
            String version = SDKMIDlet.getProperty("MIDlet-Version");
            GameCore.drawPanelWithString(graphics, this.panelX + 6, this.panelY, Loadable.pageWidth - 12, Loadable.pageHeight, this.textBlocks, -1, this.titleId, 0, 3, 2758406, 11769119, 1, true, version, false, false);
            return;
        }

        com.ea.sdk.TextRenderer.loadString(this.titleId, this.titleText);
        com.ea.sdk.Text[] args = new com.ea.sdk.Text[2];
        args[0] = new com.ea.sdk.Text();
        args[1] = new com.ea.sdk.Text();
        com.ea.sdk.TextRenderer.loadString(614, args[0]);
        com.ea.sdk.TextRenderer.loadString(615, args[1]);
        // Strings 614 and 615 are put into the text here as in setTextBlock, so the drawn text
        // matches the wrapped blocks.
        this.titleText = this.titleText.format(args);
        GameCore.drawPanelWithIndex(graphics, this.panelX + 6, this.panelY, Loadable.pageWidth - 12, Loadable.pageHeight, this.textBlocks, null, this.titleText, 0, 3, 2758406, 11769119, 1, false, -1, false, false);
    }

    /**
     * Draws the world panel, lock or open icon, world name with side arrows and, in quest mode,
     * the difficulty rows. The state 21 paint also calls it.
     */
    private void paintLevelSelect(com.ea.sdk.Graphics2 graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        this.drawBackdrop(18, 0);
        GameCore.showHint(true);
        com.ea.sdk.TextRenderer.setFont(this.selection == 0 ? GameCore.fonts[0] : GameCore.fonts[1]);
        com.ea.sdk.TextRenderer.loadString(this.modeMenuIds[this.selection], this.titleText);
        FrameSet panel = null;
        switch (this.modeMenuIds[this.selection]) {
            case 29:
                panel = AssetTable.frameSets[1];
                break;
            case 30:
                panel = AssetTable.frameSets[2];
                break;
            case 31:
                panel = AssetTable.frameSets[3];
                break;
            case 32:
                panel = AssetTable.frameSets[4];
                break;
            case 33:
                panel = AssetTable.frameSets[5];
                break;
            default:
                break;
        }

        panel.drawFrame(0, this.anchorX, 52, 0);
        // A locked world shows icon 1 and a lock mark at mid-screen.
        if (this.canAdvance) {
            this.iconSprite.drawFrame(0, this.anchorX, 32, 0);
        } else {
            this.iconSprite.drawFrame(1, this.anchorX, 32, 0);
            this.iconSprite.drawFrame(11, this.anchorX, GameCore.screenHeight >> 1, 0);
        }

        int y;
        // Puzzle mode needs no difficulty rows, so the lower panel is shorter. Quest mode leaves
        // room for two rows.
        if (this.modeType == 2) {
            y = GameCore.screenHeight - 15 - 40;
        } else {
            int rowHeight = this.iconSprite.getFrameHeight(26, 0) + 5;
            y = GameCore.screenHeight - 15 - 40 - (rowHeight << 1);
        }

        graphics.setColor(2758406);
        int panelHeight = GameCore.screenHeight - y - AssetTable.frameSets[6].getFrameHeight(1, 0);
        graphics.fillRect(0, y, GameCore.screenWidth, panelHeight);
        y += 5;
        graphics.setColor(2758406);
        graphics.fillRect(this.anchorX - (Loadable.worldLabelWidth >> 1), y, Loadable.worldLabelWidth, 20);
        graphics.setColor(11769119);
        graphics.drawRect(this.anchorX - (Loadable.worldLabelWidth >> 1), y, Loadable.worldLabelWidth, 20);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        com.ea.sdk.TextRenderer.loadString(this.modeMenuIds[this.selection], this.titleText);
        com.ea.sdk.TextRenderer.drawText(this.titleText, this.anchorX, y, 17);
        if (this.lastArrowKey == 2052) {
            this.iconSprite.drawFrame(10, this.anchorX - (Loadable.worldLabelWidth >> 1) - 18, y - 1, 0);
            this.iconSprite.drawFrame(7, this.anchorX + (Loadable.worldLabelWidth >> 1) + 4, y - 1, 0);
            this.lastArrowKey = 10000;
        } else if (this.lastArrowKey == 8200) {
            this.iconSprite.drawFrame(9, this.anchorX - (Loadable.worldLabelWidth >> 1) - 15, y - 1, 0);
            this.iconSprite.drawFrame(8, this.anchorX + (Loadable.worldLabelWidth >> 1) + 7, y - 1, 0);
            this.lastArrowKey = 10000;
        } else {
            this.iconSprite.drawFrame(9, this.anchorX - (Loadable.worldLabelWidth >> 1) - 15, y - 1, 0);
            this.iconSprite.drawFrame(7, this.anchorX + (Loadable.worldLabelWidth >> 1) + 4, y - 1, 0);
        }

        if (this.modeType == 1) {
            y += 22;
            int barWidth = this.iconSprite.getFrameWidth(26, 0);
            int barHeight = this.iconSprite.getFrameHeight(26, 0);
            int barX = GameCore.screenWidth - barWidth >> 1;
            int iconWidth = this.iconSprite.getFrameWidth(4, 0);
            int iconX = barX - (iconWidth >> 1) - 5;
            int iconHeight = this.iconSprite.getFrameHeight(4, 0);
            int rowHeight = barHeight + 4;
            if (this.canAdvance) {
                if (GameCore.isFlagSet(this.selection, 1) && this.anchorX <= GameCore.screenWidth >> 1) {
                    int noteX = GameCore.screenWidth - panel.getFrameWidth(0, 0) >> 1;
                    // The note is drawn steadily, except during the unlock animation for focus 1,
                    // when it shows for four ticks of every eight.
                    if (this.unlockAnimActive && GameCore.menuFocus == 1 && this.waitTicks % 8 < 4 || !this.unlockAnimActive || GameCore.menuFocus != 1) {
                        this.iconSprite.drawFrame(5, noteX, 57, 0);
                        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                        com.ea.sdk.TextRenderer.loadString(36, this.titleText);
                        com.ea.sdk.TextRenderer.drawText(this.titleText, noteX + 30, 57, 20);
                        com.ea.sdk.TextRenderer.loadString(519, this.titleText);
                        com.ea.sdk.TextRenderer.drawText(this.titleText, noteX + 30, 52 + com.ea.sdk.TextRenderer.getFontHeight() + 5, 20);
                    }
                }

                // Below rank 2 only the first row is live. The second row is drawn locked, and
                // variantRow is forced to 0.
                if (this.subMode == 0 || this.subMode == 1) {
                    if (this.subMode == 1 && this.anchorX <= GameCore.screenWidth >> 1) {
                        int boxY = y - 50;
                        graphics.setColor(11769119);
                        graphics.fillRect(this.anchorX - (Loadable.worldLabelWidth >> 1), boxY - 20, Loadable.worldLabelWidth, 40);
                        graphics.setColor(2758406);
                        graphics.fillRect(this.anchorX - (Loadable.worldLabelWidth >> 1) + 2, boxY - 20 + 2, Loadable.worldLabelWidth - 4, 36);
                        boxY -= 10;
                        this.iconSprite.drawFrame(5, this.anchorX - (Loadable.worldLabelWidth >> 1) + 30, boxY - 5, 0);
                        com.ea.sdk.TextRenderer.loadString(36, this.titleText);
                        com.ea.sdk.TextRenderer.drawText(this.titleText, this.anchorX - (Loadable.worldLabelWidth >> 1) + 60, boxY, 20);
                    }

                    if (this.variantRow == 0) {
                        graphics.setColor(11125446);
                        graphics.fillRect(barX, y + 4, barWidth + 2 + 1, rowHeight);
                    }

                    this.iconSprite.drawFrame(26, GameCore.screenWidth >> 1, y + 5 + 1, 0);
                    if (GameCore.isFlagSet(this.selection, 0) && (!this.unlockAnimActive || GameCore.menuFocus != 0 || this.waitTicks % 8 < 4)) {
                        this.iconSprite.drawFrame(25, barX + barWidth + 5, y + 5 + 2, 0);
                    }

                    this.iconSprite.drawFrame(4, iconX, y, 0);
                    com.ea.sdk.TextRenderer.loadString(34, this.titleText);
                    graphics.setColor(16777215);
                    com.ea.sdk.TextRenderer.drawText(this.titleText, iconX + iconWidth + 5, y + 5 + 3, 20);
                    this.variantRow = 0;
                    y += iconHeight + 2;
                    graphics.setColor(0);
                    graphics.fillRect(barX, y + 4, barWidth, rowHeight);
                    graphics.setColor(1380864);
                    graphics.fillRect(barX, y + 4 + 2 + 1, barWidth - 3, rowHeight - 6);
                    this.iconSprite.drawFrame(2, iconX, y, 0);
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[1]);
                    com.ea.sdk.TextRenderer.loadString(35, this.titleText);
                    graphics.setColor(16776960);
                    com.ea.sdk.TextRenderer.drawText(this.titleText, iconX + iconWidth + 5, y + 5 + 3, 20);
                    this.iconSprite.drawFrame(24, barX + barWidth + 5, y + 5 + 2 + 1, 0);
                }

                // At rank 2 both rows are live, and the highlight follows variantRow.
                if (this.subMode == 2) {
                    if (this.variantRow == 0) {
                        graphics.setColor(11125446);
                        graphics.fillRect(barX, y + 4, barWidth + 2 + 1, rowHeight);
                    }

                    this.iconSprite.drawFrame(26, GameCore.screenWidth >> 1, y + 5 + 1, 0);
                    if (!this.unlockAnimActive || GameCore.menuFocus != 0 || this.waitTicks % 8 < 4) {
                        this.iconSprite.drawFrame(25, barX + barWidth + 5, y + 5 + 2, 0);
                    }

                    this.iconSprite.drawFrame(4, iconX, y, 0);
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                    com.ea.sdk.TextRenderer.loadString(34, this.titleText);
                    graphics.setColor(16777215);
                    com.ea.sdk.TextRenderer.drawText(this.titleText, iconX + iconWidth + 5, y + 5 + 3, 20);
                    int secondY = y + (iconHeight + 2);
                    if (this.variantRow == 1) {
                        graphics.setColor(12694274);
                        graphics.fillRect(barX, secondY + 4, barWidth + 2 + 1, rowHeight);
                    }

                    this.iconSprite.drawFrame(27, GameCore.screenWidth >> 1, secondY + 5 + 1, 0);
                    if (GameCore.isFlagSet(this.selection, 2) && (!this.unlockAnimActive || GameCore.menuFocus != 2 || this.waitTicks % 8 < 4)) {
                        this.iconSprite.drawFrame(25, barX + barWidth + 5, secondY + 5 + 2, 0);
                    }

                    this.iconSprite.drawFrame(6, iconX, secondY, 0);
                    com.ea.sdk.TextRenderer.loadString(35, this.titleText);
                    graphics.setColor(16776960);
                    com.ea.sdk.TextRenderer.drawText(this.titleText, iconX + iconWidth + 5, secondY + 5 + 3, 20);
                }
            } else {
                // A locked world shows both rows locked and the highlight forced to row 0.
                this.variantRow = 0;
                graphics.setColor(0);
                graphics.fillRect(barX, y + 4, barWidth, rowHeight);
                graphics.setColor(1380864);
                graphics.fillRect(barX, y + 4 + 2 + 1, barWidth - 3, rowHeight - 6);
                this.iconSprite.drawFrame(2, iconX, y, 0);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[1]);
                com.ea.sdk.TextRenderer.loadString(34, this.titleText);
                graphics.setColor(16777215);
                com.ea.sdk.TextRenderer.drawText(this.titleText, iconX + iconWidth + 5, y + 5 + 3, 20);
                this.iconSprite.drawFrame(24, barX + barWidth + 5, y + 5 + 2 + 1, 0);
                int secondY = y + (iconHeight + 2);
                graphics.setColor(0);
                graphics.fillRect(barX, secondY + 4, barWidth, rowHeight);
                graphics.setColor(1380864);
                graphics.fillRect(barX, secondY + 4 + 2 + 1, barWidth - 3, rowHeight - 6);
                this.iconSprite.drawFrame(2, iconX, secondY, 0);
                com.ea.sdk.TextRenderer.loadString(35, this.titleText);
                graphics.setColor(16776960);
                com.ea.sdk.TextRenderer.drawText(this.titleText, iconX + iconWidth + 5, secondY + 5 + 3, 20);
                this.iconSprite.drawFrame(24, barX + barWidth + 5, secondY + 5 + 2 + 1, 0);
            }

            // The ticker shows only while tickerText exists and the current variant is 0 and
            // finished.
            if (this.tickerText != null && GameCore.isFlagSet(GameCore.getQuestWorld(), GameCore.getVariant()) && GameCore.getVariant() == 0) {
                GameCore.drawTicker();
            }
        }

        if (this.subState != -1) {
            this.paintDialog(graphics);
        }
    }

    /**
     * Column variant is the grid text and column variant + 3 the completion text, so world 1,
     * variant 2, completion reads column 5, 296. Returns 0 when checkSeedPart5 is true.
     */
    private int lookupCell(int world, int variant, boolean primary) {
        if (GameCanvas.checkSeedPart5()) {
            return 0;
        }
        return this.gridValues[world][variant + (primary ? 0 : 3)];
    }

    /**
     * Wraps page text to Loadable.pageWidth by Loadable.pageHeight and records its id.
     * paintTextPage must build the same text for the blocks to fit.
     */
    private void setTextBlock(int id) {
        if (id == 20) {
            String version = SDKMIDlet.getProperty("MIDlet-Version");
            this.textBlocks = GameCore.wrapTextWithString(Loadable.pageWidth, Loadable.pageHeight, -1, id, 0, 3, true, version);
        } else {
            com.ea.sdk.TextRenderer.loadString(id, this.titleText);
            com.ea.sdk.Text[] args = new com.ea.sdk.Text[2];
            args[0] = new com.ea.sdk.Text();
            args[1] = new com.ea.sdk.Text();
            com.ea.sdk.TextRenderer.loadString(614, args[0]);
            com.ea.sdk.TextRenderer.loadString(615, args[1]);
            this.titleText = this.titleText.format(args);
            this.textBlocks = GameCore.wrapTextWithIndex(Loadable.pageWidth, Loadable.pageHeight, null, this.titleText, 0, 3, false, -1);
        }

        this.titleId = id;
    }

    /**
     * Parks the machine in state 20 with target currentState. When transitioning is set it builds
     * the target panel and places it at slide step 0; when exiting is set it starts the slide-out
     * from the last step.
     */
    private void beginTransition(byte target) {
        this.popupMode = 0;
        GameCore.setSelection((byte) -1, (byte) -1);
        this.state = 20;
        this.currentState = target;
        // Menus start at menuTop, text pages at pageTitleY + 26 (= menuTop), under their title.
        this.panelY = Loadable.menuTop;
        if (this.transitioning) {
            this.menuItems = null;
            this.headerId = 0;
            switch (this.currentState) {
                case 1:
                    this.menuItems = this.menuItemIds;
                    this.headerId = -1;
                    break;
                case 7:
                    this.previousState = 6;
                    this.menuItems = this.menuItemIds;
                    this.headerId = -1;
                    break;
                case 10:
                    this.headerId = 58;
                    this.panelY = Loadable.pageTitleY + 26;
                    this.setTextBlock(59);
                    break;
                case 11:
                    this.headerId = 19;
                    this.panelY = Loadable.pageTitleY + 26;
                    this.setTextBlock(20);
                    break;
                case 13: {
                    this.menuItems = this.levelMenuIds;

                    boolean started = false;

                    int slot;
                    // The loop stops at the first slot with a variant-0 star, so started is true
                    // when any quest slot has one.
                    for (slot = 0; slot < GameCore.levelLimit(0, 1) && !(started = GameCore.checkStarSlot(0, slot, 0)); ++slot) {
                    }

                    // hide the first entry until the quest has been started
                    if (!started && !GameCore.isFlagSet(0, 1)) {
                        int[] trimmed = new int[this.menuItems.length - 1];

                        for (slot = 0; slot < this.menuItems.length - 1; ++slot) {
                            trimmed[slot] = this.menuItems[slot + 1];
                        }

                        this.menuItems = trimmed;
                    }

                    this.headerId = -1;
                    break;
                }
                case 17: {
                    this.headerId = 55;
                    this.menuItems = this.puzzleRowIds;
                    // The puzzle list always shows a six-row window, and paintMenu refills it
                    // around the selection.
                    int[] visible = new int[6];

                    for (int row = 0; row < 6; ++row) {
                        visible[row] = this.puzzleRowIds[0];
                    }

                    this.menuItems = visible;
                    break;
                }
                case 25:
                    this.menuItems = this.settingsIds;
                    this.headerId = 57;
                    break;
                default:
                    break;
            }

            // Every slide-in starts at row 0 with the highlight aligned to the panel top.
            this.selection = 0;
            this.slideStep = 0;
            this.panelArrived = false;
            this.highlightY = this.panelY;
            if (this.fastTransition) {
                this.panelX = GameCore.screenWidth + slideOffsets[this.slideStep] - Loadable.sidePanelOffset;
                return;
            }
            // Right panels start at screenWidth, fully off-screen. Left panels start at -142.
            if (isRightPanelState(this.currentState)) {
                this.panelX = GameCore.screenWidth + slideOffsets[this.slideStep];
                this.highlightX = this.panelX - 15;
                return;
            }
            this.panelX = -1 * (142 + slideOffsets[this.slideStep]);
            this.highlightX = this.panelX - 15;
            return;
        }

        if (this.exiting) {
            // A slide-out starts from the resting step and counts down.
            this.slideStep = slideOffsets.length - 1;
            this.panelArrived = true;
            if (this.fastTransition && this.currentState != 11 && this.currentState != 10) {
                this.panelY = Loadable.pageTitleY + 26;
                this.panelX = GameCore.screenWidth + slideOffsets[this.slideStep] - Loadable.sidePanelOffset;
                return;
            }
            if (isRightPanelState(this.previousState)) {
                this.panelX = GameCore.screenWidth + slideOffsets[this.slideStep];
                this.highlightX = this.panelX - 15;
                return;
            }
            this.panelX = -1 * (142 + slideOffsets[this.slideStep]);
            this.highlightX = this.panelX;
        }
    }

    /**
     * Draws a menu panel on the side the screen uses, its rows and highlight, the level-menu bar
     * and, in state 17, the stage stars. The language list takes its row count from screenTexts.
     */
    private void paintMenu(com.ea.sdk.Graphics2 graphics) {
        int length = this.menuItems.length;
        if (this.state == 1 || this.currentState == 1 && !this.exiting && (this.transitioning || this.panelArrived) || this.previousState == 1 && this.exiting) {
            length = this.screenTexts.length;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        if (isRightPanelState(this.transitioning ? this.currentState : this.previousState)) {
            this.drawBackdrop(0, 0);
        } else {
            this.drawBackdrop(18, 0);
        }

        GameCore.showHint(true);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        if (isRightPanelState(this.transitioning ? this.currentState : this.previousState)) {
            if (this.headerId != -1) {
                com.ea.sdk.TextRenderer.loadString(this.headerId, this.titleText);
                graphics.setColor(16776960);
                com.ea.sdk.TextRenderer.drawText(this.titleText, this.panelX + 32 + 6, Loadable.menuTitleY, 20);
            }
            this.menuSprite.drawFrame(0, this.panelX, this.panelY, 0);
        } else {
            if (this.headerId != -1) {
                com.ea.sdk.TextRenderer.loadString(this.headerId, this.titleText);
                graphics.setColor(16776960);
                com.ea.sdk.TextRenderer.drawText(this.titleText, this.panelX + 6, Loadable.menuTitleY, 20);
            }
            this.menuSprite.drawFrame(2, this.panelX, this.panelY, 0);
        }

        if (isRightPanelState(this.transitioning ? this.currentState : this.previousState)) {
            // The bottom cap sits below the last row, each row being 20 pixels tall.
            this.menuSprite.drawFrame(1, this.panelX, this.panelY + length * 20, 0);
        } else {
            this.menuSprite.drawFrame(3, this.panelX, this.panelY + length * 20, 0);
        }

        int rowY = this.panelY;
        if (this.state != 17 && (this.currentState != 17 || this.exiting || !this.transitioning && !this.panelArrived) && (this.previousState != 17 || !this.exiting)) {
            for (int row = 0; row < length; ++row) {
                if (isRightPanelState(this.transitioning ? this.currentState : this.previousState)) {
                    graphics.setColor(2112382);
                    graphics.fillRect(this.panelX + 1, rowY, 193, 20);
                    this.menuSprite.drawFrame(8, this.panelX, rowY, 0);
                } else {
                    graphics.setColor(8269088);
                    graphics.fillRect(this.panelX - 1, rowY, 193, 20);
                    this.menuSprite.drawFrame(9, this.panelX + 193 - 5, rowY, 0);
                }

                graphics.setColor(0);
                graphics.drawLine(this.panelX + 1, rowY + 20 - 1, this.panelX + 193, rowY + 20 - 1);
                // The highlight and the level-menu bar appear only after the panel has arrived.
                if (this.selection == row && this.panelArrived) {
                    this.highlightY = rowY;
                    if (!isRightPanelState(this.transitioning ? this.currentState : this.previousState) && this.state == 13 && this.hasRate) {
                        int barY = GameCore.screenHeight - 15 - 6 + 4 - (this.menuSprite.getFrameHeight(19, 0) - 5);
                        int barX = (GameCore.screenWidth - this.barWidth >> 1) - 10;
                        this.menuSprite.drawFrame(19, barX, barY, 0);
                        this.menuSprite.drawFrame(19, barX + this.barWidth + 20, barY, 1);
                        barY += 2;
                        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                        com.ea.sdk.TextRenderer.drawText(this.rateText, barX + 10, barY + 3, 20);
                        graphics.setColor(0);
                        graphics.fillRect(barX + 10, barY + com.ea.sdk.TextRenderer.getFontHeight(), this.barWidth, 6);
                        graphics.setColor(12694274);
                        // barFill is kept times 100, so dividing gives pixels.
                        graphics.fillRect(barX + 10, barY + com.ea.sdk.TextRenderer.getFontHeight(), this.barFill / 100, 6);
                        graphics.setColor(0);
                        graphics.drawRect(barX + 10 - 1, barY + com.ea.sdk.TextRenderer.getFontHeight() - 1, this.barWidth + 1, 7);
                    }

                    graphics.setColor(65280);
                    graphics.fillRect(this.highlightX, this.highlightY, 0, 0);
                }

                com.ea.sdk.TextRenderer.loadString(this.menuItems[row], this.titleText);
                // Row 22 uses font 2 on the main menu.
                if (this.menuItems[row] == 22 && (this.currentState == 7 || this.previousState == 7 || this.state == 7)) {
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[2]);
                } else {
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                }

                // The three toggle rows get an on or off suffix: 26 when on, 27 when off.
                if (this.menuItems[row] != 23 && this.menuItems[row] != 24 && this.menuItems[row] != 476) {
                    if (this.state != 1 && (this.currentState != 1 || this.exiting || !this.transitioning && !this.panelArrived) && (this.previousState != 1 || !this.exiting)) {
                        com.ea.sdk.TextRenderer.drawText(this.titleText, this.panelX + 12, rowY + 3, 20);
                    } else {
                        com.ea.sdk.TextRenderer.drawText(this.screenTexts[row], this.panelX + 12, rowY + 3, 20);
                    }
                } else {
                    com.ea.sdk.Text line = new com.ea.sdk.Text(20, 0);
                    if (this.menuItems[row] == 23) {
                        com.ea.sdk.Text value = new com.ea.sdk.Text("");
                        com.ea.sdk.TextRenderer.loadString(GameCore.isSoundOn() ? 26 : 27, value);
                        line.append(this.titleText);
                        line.append(value);
                    } else if (this.menuItems[row] == 24) {
                        com.ea.sdk.Text value = new com.ea.sdk.Text("");
                        com.ea.sdk.TextRenderer.loadString(GameCore.isMusicOn() ? 26 : 27, value);
                        line.append(this.titleText);
                        line.append(value);
                    } else if (this.menuItems[row] == 476) {
                        com.ea.sdk.Text value = new com.ea.sdk.Text("");
                        com.ea.sdk.TextRenderer.loadString(GameCore.isSfxOn() ? 26 : 27, value);
                        line.append(this.titleText);
                        line.append(value);
                    }
                    com.ea.sdk.TextRenderer.drawText(line, this.panelX + 12, rowY + 3, 20);
                }

                rowY += 20;
            }
        } else {
            // the puzzle list scrolls in a window of six rows
            int[] visible = new int[6];
            // The window keeps the cursor on its last row once past row 5. Selection 8 gives rows
            // 3..8, labelled 4..9.
            byte visibleSelection;
            if ((visibleSelection = this.selection) >= 6) {
                visibleSelection = 5;
            }

            int first;
            if (this.selection >= 6) {
                first = this.selection - 5;
            } else {
                first = 0;
            }

            int number = first;
            for (int row = 0; row < 6; ++row) {
                visible[row] = this.puzzleRowIds[first];
                first++;
            }

            this.menuItems = visible;
            for (int row = 0; row < this.menuItems.length; ++row) {
                graphics.setColor(8269088);
                graphics.fillRect(this.panelX - 1, rowY, 193, 20);
                this.menuSprite.drawFrame(9, this.panelX + 193 - 5, rowY, 0);
                graphics.setColor(0);
                graphics.drawLine(this.panelX + 1, rowY + 20 - 1, this.panelX + 193, rowY + 20 - 1);
                if (visibleSelection == row && this.panelArrived) {
                    this.highlightY = this.panelY + visibleSelection * 20;
                    graphics.setColor(65280);
                    graphics.fillRect(this.highlightX, this.highlightY, 0, 0);
                }

                // Rows past getHintCount use font 1 and get a lock icon.
                if (number <= GameCore.getHintCount()) {
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                } else {
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[1]);
                }

                com.ea.sdk.TextRenderer.loadString(this.menuItems[row], this.titleText);
                this.titleText = this.titleText.formatNumber(number + 1);
                com.ea.sdk.TextRenderer.drawText(this.titleText, this.panelX + 12, rowY + 3, 20);
                if (number > GameCore.getHintCount()) {
                    this.iconSprite.drawFrame(24, this.panelX + this.menuSprite.getFrameWidth(11, 0) - this.iconSprite.getFrameWidth(24, 0) - 24, rowY, 0);
                }

                number++;
                com.ea.sdk.Text arrowText = new com.ea.sdk.Text("");
                int arrowY = rowY;
                ++this.drawTicks;
                if (this.drawTicks % 5 == 0) {
                    arrowY += 2;
                } else {
                    arrowY -= 2;
                }

                // Arrows bob by 2 pixels at the first and last visible rows, with drawTicks % 5
                // choosing up or down.
                if (row == 0) {
                    com.ea.sdk.TextRenderer.loadString(this.puzzleRowIds[0], arrowText);
                    arrowText.formatNumber(1);
                    int arrowCenterY = arrowY + (com.ea.sdk.TextRenderer.getFontHeight() >> 1);
                    this.menuSprite.drawFrame(14, this.panelX + 12 + com.ea.sdk.TextRenderer.getTextWidth(this.titleText) + 15, arrowCenterY, 0);
                } else if (row == 5) {
                    com.ea.sdk.TextRenderer.loadString(this.puzzleRowIds[this.puzzleRowIds.length - 1], arrowText);
                    arrowText.formatNumber(this.puzzleRowIds.length);
                    int arrowCenterY = arrowY + (com.ea.sdk.TextRenderer.getFontHeight() >> 1);
                    this.menuSprite.drawFrame(13, this.panelX + 12 + com.ea.sdk.TextRenderer.getTextWidth(this.titleText) + 15, arrowCenterY, 0);
                }

                rowY += 20;
            }
        }

        short stars;
        // In state 17 the selected row's stage score is drawn as that many centred stars.
        if (this.state == 17 && (stars = GameCore.getStageScore(this.selection)) != 0) {
            int starWidth = this.iconSprite.getFrameWidth(23, 0);
            int starHeight = this.iconSprite.getFrameHeight(23, 0);
            int starX = (GameCore.screenWidth >> 1) - (starWidth * stars >> 1);
            for (int star = 0; star < stars; ++star) {
                this.iconSprite.drawFrame(23, starX + starWidth * star, GameCore.screenHeight - starHeight - 2, 0);
            }
        }

        if (this.subState != -1) {
            this.paintDialog(graphics);
        }
    }

    // true for the screens whose menu panel sits on the right-hand side
    private static boolean isRightPanelState(int target) {
        if (target != 11 && target != 10 && target != 7 && target != 25 && target != 1) {
            return false;
        }
        return true;
    }

    /**
     * Draws the backdrop and its animated layers at x. Mode 18 pins x to the last pan offset, -77,
     * and other modes use offset.
     */
    private void drawBackdrop(int mode, int offset) {
        ++this.tickCounter;
        if (this.tickCounter < 0) {
            this.tickCounter = 0;
        }

        int x = offset;
        switch (mode) {
            case 18:
                x = this.backdropOffsets[this.backdropOffsets.length - 1];
                break;
            default:
                break;
        }

        this.backdropSprite.drawFrame(0, x, 18, 0);
        FrameSet topLayer = AssetTable.frameSets[99];
        FrameSet blinkLayer = AssetTable.frameSets[100];
        FrameSet animLayer = AssetTable.frameSets[101];
        // A blink starts every 30 ticks and runs frames 0..4. It then rests on frame 4 until the
        // next one.
        if (this.tickCounter % 30 == 0 && !this.blinkActive) {
            this.blinkActive = true;
            this.blinkFrame = 0;
        } else if (this.blinkActive) {
            ++this.blinkFrame;
            if (this.blinkFrame >= 5) {
                this.blinkFrame = 4;
                this.blinkActive = false;
            }
        }

        if (this.blinkActive) {
            blinkLayer.drawAnimFrame(0, this.blinkFrame, x + 95, 88, 0);
            animLayer.drawAnimFrame(1, this.tickCounter % 9, x + 357, 156, 0);
        } else {
            animLayer.drawAnimFrame(6, this.blinkFrame % 2, x + 357, 156, 0);
        }

        // The layers are placed relative to x, so they move with the pan.
        topLayer.drawAnimFrame(0, this.tickCounter % 16, x + 335, 40, 0);
        animLayer.drawAnimFrame(3, this.tickCounter % 8, x + 232, 75, 0);
        animLayer.drawAnimFrame(4, this.tickCounter % 13, x + 83, 188, 0);
        animLayer.drawAnimFrame(0, this.tickCounter % 7, x + 284, 62, 0);
        animLayer.drawAnimFrame(2, this.tickCounter % 3, x + 288, 97, 0);
        animLayer.drawAnimFrame(5, this.tickCounter % 15, x + 345, 70, 0);
    }

    /**
     * Draws the soft-key plates from frame set 0 using GameCore.selectionRow and selectionColumn.
     * -1 hides a side, and label n is frame n + 2.
     */
    public static void drawSoftKeys() {
        FrameSet softkeys = AssetTable.frameSets[0];
        byte left = GameCore.selectionRow;
        byte right = GameCore.selectionColumn;
        int width = softkeys.getFrameWidth(0, 0);
        int height = softkeys.getFrameHeight(0, 0);
        int rightX = GameCore.screenWidth - width;
        int y = GameCore.screenHeight - height;
        if (left != -1) {
            softkeys.drawFrame(0, 0, y, 0);
            softkeys.drawFrame(left + 2, 0, y, 0);
        }

        if (right != -1) {
            softkeys.drawFrame(1, rightX, y, 0);
            softkeys.drawFrame(right + 2, rightX, y, 0);
        }
    }

    /**
     * Builds the language names once and reuses them later.
     */
    private void loadScreenTexts() {
        if (this.screenTexts == null) {
            com.ea.sdk.Text[] texts = new com.ea.sdk.Text[GameCore.languageCount];

            for (int index = 0; index < GameCore.languageCount; ++index) {
                texts[index] = com.ea.sdk.TextRenderer.getLanguageName(index, 0, null);
            }

            this.screenTexts = texts;
        }
    }

    /**
     * Only the more-games screen takes raw key codes. Other screens read keys through
     * Keys.isPressed in tick.
     */
    public final void keyPressed(int key) {
        if (GameCanvas.checkSeedPart5()) {
            return;
        }
        if (this.state == 22) {
            this.moreGamesMenu.keyPressed(key);
        }
    }

    static byte getStateOf(MainMenuScreen screen) {
        return screen.state;
    }
}
