package unnamed;

import com.ea.sdk.Graphics2;
import com.ea.sdk.Keys;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SDKMIDlet;
import com.ea.sdk.Text;
import com.ea.sdk.TextRenderer;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen holding board, scoring and menu state. Lookup tables are static and shared by all
 * instances, and the per-game fields are reset in the constructor and by the load and begin
 * methods.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private boolean comboArmed;
    private static short[] levelTypeFlags;
    private static int[] gemTypeFlags;
    private static byte[] cellTypeFlags;
    private static short[][] characterResources;
    private static short[] itemResources;
    private static short[][] enemyResources;
    private short[] stageTitleTextIds;
    private static byte[] modeSequence;
    private static short[] levelResources;
    private byte mode;
    private byte worldIndex;
    private byte levelIndex;
    private byte variant;
    private byte stageIndex;
    private byte selection;
    private byte slot;
    private boolean noNextLevel;
    private int bonusGoalValue;
    private byte backgroundFrameSet;
    private byte backgroundFrame;
    private byte boardFrameSet;
    private byte boardFrameBase;
    private byte levelType; // HUD layout id, also tested as a flag mask
    private byte targetGemType; // Frame offset of the target gem icon
    private int goalAmount; // Target count for the bonus panel
    private int resultTextId;
    private int titleTextId;
    private int goalTextId;
    private int storyTextId;
    private long timeLimit; // Full length of the time bar
    static int boardOriginX; // the x coordinate of the game grid
    static int boardOriginY; // the y coordinate of the game grid
    private Actor[][] cells;
    private byte[][] cellGems;
    private int[][] cellMatchFlags;
    private int rows;
    private int cols;
    /**
     * One mask per first index, where bit c marks cell [i][c] for collapse and refill. Because it
     * is an int, the second index must stay below 32.
     */
    private int[] rowMarkMasks;
    private byte[][] gemSpecs;
    private byte[] gemPool;
    private int poolIndex;
    private int screenState;
    private int playPhase;
    private int endPhase;
    private int boardUpdateStage;
    private byte boardStage;
    private int loadStep;
    private byte stageDiagonal;
    private int stageStep; // Slide-in / slide-out step (0-6)
    private int coins;
    private int experience;
    private int specialGemsRemoved;
    private int chainGemCount;
    private int mochiGemCount;
    private int specialCellCount;
    private int extraDropCount;
    private int gemSlotCount;
    private int hudSlide; // Side panel slide offset (-5..5)
    private int gemSlotMask; // Bit per collected gem slot
    private int initialTime;
    private int crushCount;
    private int gemFrameBase;
    private int undoCount;
    private int goalProgress; // Progress towards goalAmount
    private long[][] undoHistory;
    private Animator swapTileA;
    private Animator swapTileB;
    private boolean animating;
    private byte moveType;
    private boolean softKeyEnabled;
    private boolean itemUsed;
    private boolean hintItemActive;
    private boolean freezeActive;
    private static int shopIndex;
    private static int shopLastIndex;
    private int[] shopTextIds;
    /** Amount that confirming shop entry i subtracts from coins. */
    private int[] shopCosts;
    private long levelClock;
    private long timeLeft; // Remaining time
    private long playMillis;
    private long bonusTime;
    private int segmentTime;
    private int tickCounter;
    private long sweepTimer;
    private byte sweepFlags;
    private int sweepDiagonal;
    private int selRow;
    private int selCol;
    private int prevCursorRow;
    private int prevCursorCol;
    private int cursorOffsetX;
    private int cursorOffsetY;
    private byte cursorFrame;
    private byte moveDirection;
    private int placeState;
    private int pickRow;
    /**
     * pickCol and pickRow hold the column and row of the first pick; both are -1 when there is
     * none.
     */
    private int pickCol;
    private int firstMatchCount;
    private int secondMatchCount;
    private int largestMatch;
    private boolean cursorMoving;
    private int bannerKind;
    private int bannerMode;
    private int bannerStage;
    private int bannerStyle;
    private int bannerBandHeight;
    private int bannerBandStep;
    private int bannerColor;
    private int bannerSubTextId;
    private int bannerTextId;
    private int bannerDismissKey;
    private int bannerX;
    private int bannerVelX;
    private int bannerTicks;
    private byte freezeState;
    private byte warningState;
    private long warningTime;
    private long freezeTime;
    private long clockTickPhase;
    private byte timeFlash;
    private Sequencer freezeAnim;
    private Sequencer clockAnim;
    private int scoreDelta; // Pending score animation (negative while counting up)
    private int scoreDeltaStep;
    private int playerScore;
    private int gemBonus;
    private int maxCombo;
    private int currentCombo;
    private int matchedCount;
    private int specialMatchedCount;
    public static boolean secondPlayerTurn;
    private static boolean aiMoved;
    private boolean skipGaugeAction;
    private boolean goalMessageShown;
    private int playerOneCells;
    private int playerTwoCells;
    private int goalType;
    private int levelTarget;
    private int levelGoalCount;
    private boolean savedShowGoal;
    private int savedGoalValue;
    private int confirmKind;
    private static int[] resultLabelIds;
    private static int[] resultValues;
    private int countUpOffset;
    private int countUpStep;
    private int resultsPanelHeight;
    private com.ea.sdk.Text titleText;
    private static int[] bonusIcons;
    private static int[] resultStats;
    private boolean comboAnimOn;
    private Sequencer comboAnim;
    private byte gaugeAction;
    private int gaugeFill;
    private long gaugeTime;
    private boolean timeWarningBlink; // Time bar is blinking
    private long hintIdleTime;
    private int[] possibleMoves;
    private int[] linkRecords;
    private boolean hintEffectsShown;
    private static final int[] menuIds;
    private int[] optionItemIds;
    private String[] cheatNames;
    private static boolean cheatOneMoveWin;
    private static boolean cheatTimerStop;
    private int pauseMenuIndex;
    private int optionMenuIndex;
    private com.ea.sdk.Text textBuffer;
    private com.ea.sdk.Text timeText;
    private short[] summaryLines;
    private short[] goalLines;
    private com.ea.sdk.Text goalText;
    private int messageTextId;
    private short[] infoLines;
    private boolean rewardAlreadyGiven;
    private boolean rewardGivenThisGame;
    private com.ea.sdk.Sprite backBuffer;
    private com.ea.sdk.Graphics2 backBufferGraphics;
    private int[] markedBits;
    private int[] matchRowMask;
    private int groupSize;
    private int otherCursorRow;
    private int otherCursorCol;
    private int otherPrevRow;
    private int otherPrevCol;
    private int aiTargetRow;
    private int aiTargetCol;
    private int aiDirection;
    private int aiTick;
    private int aiDelay;
    private boolean timeUp;
    private int endReason;
    private com.ea.sdk.Text messageText;
    private short[] textLines; // Wrapped message lines, [0] holds the line count
    private int textLineCount;
    private short[] bannerLines;
    private int bannerLineCount;
    private short[] dialogLines;
    private static int enabledTips; // Bitfield of hints that may be shown
    static int shownTips; // Bitfield of hints already shown
    private static int currentTip;
    private static boolean tipChained;
    private static int currentTipTextId; // String id of the current hint
    private static com.ea.sdk.Text currentTipText;
    private boolean canPlayAnim;
    private int popupX;
    private int messageY;
    private int popupSide;
    private int popupIcon;
    private int popupIconFrame;
    private int popupIconX;
    private int popupIconY;
    private int phaseTimer;
    private int cellCol;
    private int cellRow;
    private int directionMask;
    private int popupHeight;
    private int popupTargetHeight; // Height of the message box
    private boolean popupWaiting;
    private int popupTicks;
    private static int popupPhase;
    private static int queuedTips; // Bitfield of hints waiting in the queue
    private int[][] tipQueue;
    private int tipQueueCount;
    private static int speechState; // 0 idle, 1 start, 2 rising, 4 staying, 6 falling
    private com.ea.sdk.Text speechLine;
    private com.ea.sdk.Text speechLine2;
    private static int speechScore;
    private int lastTimeWarning;
    private short[] speechEase;
    private short[] comboMilestoneBonus;
    private short[] gaugeBasePoints;
    private short[] gaugeMultipliers;
    private short[] comboTextIds;
    private int speechBonus;
    private int speechEaseIndex;
    private int speechX;
    private int speechY;
    private int starRevealWidth;
    /** Head sentinel of the effect list; real items start at effectList.next. */
    private static BattleEffect effectList;
    private int[] cheatKeys;
    private int cheatLength;
    private int cheatProgress;
    private static String[] cachedStrings;
    private static byte[] data;
    private int stringOffset = 0;
    private int tickCount;
    private long tickTime;
    private static long startTime;
    private static MIDlet midlet;
    private Image backgroundImage;
    private byte displayMode = 2;
    private final byte[] keyStates = new byte[256];
    private int keyPressed;
    private int keyReleased;
    private int keyHeld;
    private int pointerX;
    private int pointerY;
    private int screenWidth;
    private int screenHeight;
    private long lastPaint;
    private int paintCount;
    private byte[] chunk;
    private int[] pixels;
    private static int resourceIndex;
    private static int integrityIntFirst = -1757983097;
    private static long integrityLongFirst = -1480820885;
    private static int integrityIntSecond = 19526;
    private static long integrityLongSecond = -779149751;
    private static int integrityIntThird = 23300549;
    private static long integrityLongThird = 335468100;
    private static int integrityIntFourth = -1276212828;
    private static long integrityLongFourth = 1320981104;
    private static int integrityIntFifth = 758787312;
    private static long integrityLongFifth = 19526;
    private static int integrityIntSixth = 466702241;
    private static long integrityLongSixth = 466702241;
    private static int integrityIntSeventh = -1915468192;
    private static long integrityLongSeventh = -1614353535;
    private static int integrityIntEighth = -140614749;
    private static long integrityLongEighth = 464103664;
    private static int integrityIntNinth = -882594364;
    private static long integrityLongNinth = -1634563036;
    private static int integrityIntTenth = -1073706443;
    private static long integrityLongTenth = 1402502940;

    static {
        // The class tables are built once when the class loads, before any instance exists.
        cachedStrings = new String[20];
        data = new byte[6944];
        resourceIndex = 0;
        levelTypeFlags = new short[]{8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
        gemTypeFlags = new int[]{15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305,
                305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
        cellTypeFlags = new byte[]{3, 64, 5, 32, 19, 8, 3, 3, 3};
        characterResources = new short[][]{{233, 234, 235, 236, 233, 237, 238, 239, 233, 240, 241, 242, 233, 243, 244,
                245, 233, 246, 247, 248, 233, 249, 250, 251},
                {252, 253, 254, 255, 252, 256, 257, 258, 252, 259, 260, 261, 252, 262, 263, 264, 252, 265, 266, 267,
                252, 268, 269, 270, 252, 271, 272, 273},
                {274, 275, 276, 277, 274, 278, 279, 280, 274, 281, 282, 283, 274, 284, 285, 286, 274, 287, 288, 289,
                274, 290, 291, 292, 274, 293, 294, 295},
                {296, 297, 298, 299, 296, 300, 301, 302, 296, 303, 304, 305, 296, 306, 307, 308, 296, 309, 310, 311,
                296, 312, 313, 314, 296, 315, 316, 317},
                {318, 319, 320, 321, 318, 322, 323, 324, 318, 325, 326, 327, 318, 328, 329, 330, 318, 331, 332, 333,
                318, 334, 335, 336, 318, 337, 338, 339, 318, 340, 341, 342}};
        itemResources = new short[]{343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357, 358, 359,
                360, 361, 362, 363, 364, 365, 366};
        enemyResources = new short[][]{{367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 382,
                383, 384},
                {385, 386, 387, 388, 389, 390, 391, 392, 393, 394, 395, 396, 397, 398, 399, 400, 401, 402},
                {403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 419, 420},
                {421, 422, 423, 424, 425, 426, 427, 428, 429, 430, 431, 432, 433, 434, 435, 436, 437, 438},
                {439, 440, 441, 442, 443, 444, 445, 446, 447, 448, 449, 450, 451, 452, 453, 454, 455, 456}};
        byte[] sequence = new byte[4];
        sequence[1] = 1;
        sequence[2] = 6;
        sequence[3] = 3;
        modeSequence = sequence;
        levelResources = new short[]{457, 458, 459, 460, 461, 462, 463, 464};
        boardOriginX = 0;
        boardOriginY = 0;
        shopIndex = 0;
        shopLastIndex = 0;
        secondPlayerTurn = false;
        aiMoved = false;
        resultLabelIds = new int[]{432, 607, 608, 434, 478, 479, 480, 481, 482, 483, 435};
        resultValues = new int[11];
        bonusIcons = new int[]{337, 340, 343, 334};
        resultStats = new int[11];
        menuIds = new int[]{10, 516, 13, 57, 58, 595, 9};
        enabledTips = 0;
        shownTips = 0;
        currentTip = 0;
        tipChained = false;
        currentTipTextId = -1;
        popupPhase = 0;
        queuedTips = 0;
        speechState = 0;
        speechScore = 0;
        Object placeholder = null;
        byte[] scratch = new byte[6944];
        try {
            // The leading slash makes the resource path absolute, so the class used to look it up
            // does not change which file is opened.
            InputStream is = "".getClass().getResourceAsStream("/_bb");
            // A single read call fills at most the 6944 bytes of data. Any exception, including a
            // missing resource, is swallowed and leaves data unfilled.
            is.read(data);
            is.close();
        } catch (Exception e) {
        }
    }

    /**
     * Fields set to -1 here are treated as unset until loadLevel or loadScene overwrites them.
     */
    public GameCanvas() {
        this.comboArmed = false;
        this.stageTitleTextIds = new short[]{152, 153, 154, 155};
        this.mode = -1;
        this.worldIndex = -1;
        this.levelIndex = -1;
        this.variant = -1;
        this.stageIndex = -1;
        this.selection = -1;
        this.slot = -1;
        this.noNextLevel = false;
        this.bonusGoalValue = -1;
        this.timeLimit = 0L;
        this.rows = 0;
        this.cols = 0;
        this.poolIndex = 0;
        this.endPhase = -1;
        this.loadStep = 0;
        this.stageDiagonal = 0;
        this.coins = 0;
        this.experience = 0;
        this.specialGemsRemoved = 0;
        this.chainGemCount = 0;
        this.mochiGemCount = 0;
        this.specialCellCount = 0;
        this.extraDropCount = 0;
        this.gemSlotCount = 0;
        this.hudSlide = 0;
        this.gemSlotMask = 0;
        this.initialTime = -5;
        this.crushCount = 0;
        this.gemFrameBase = 0;
        this.swapTileA = null;
        this.swapTileB = null;
        this.animating = false;
        this.moveType = -1;
        this.softKeyEnabled = false;
        this.itemUsed = false;
        this.shopTextIds = new int[]{43, 46, 44};
        this.shopCosts = new int[]{3, 3, 6};
        this.tickCounter = 0;
        this.bannerMode = 0;
        this.bannerStage = 0;
        this.bannerSubTextId = -1;
        this.bannerTextId = -1;
        this.bannerDismissKey = -1;
        this.scoreDelta = 0;
        this.scoreDeltaStep = 0;
        this.playerScore = 0;
        this.gemBonus = 0;
        this.maxCombo = 0;
        this.currentCombo = 0;
        this.matchedCount = 0;
        this.specialMatchedCount = 0;
        this.skipGaugeAction = false;
        this.playerOneCells = 0;
        this.playerTwoCells = 0;
        this.savedShowGoal = false;
        this.savedGoalValue = -1;
        this.confirmKind = -1;
        this.countUpOffset = 0;
        this.countUpStep = 0;
        this.resultsPanelHeight = 0;
        this.comboAnimOn = false;
        this.gaugeFill = 0;
        this.hintIdleTime = 0L;
        this.hintEffectsShown = false;
        this.optionItemIds = new int[]{23, 24, 476};
        this.cheatNames = new String[]{"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
        this.pauseMenuIndex = 0;
        this.optionMenuIndex = 0;
        this.textBuffer = new com.ea.sdk.Text();
        this.timeText = new com.ea.sdk.Text();
        this.summaryLines = null;
        this.goalText = null;
        this.infoLines = null;
        this.rewardAlreadyGiven = false;
        this.rewardGivenThisGame = false;
        this.backBuffer = null;
        this.backBufferGraphics = null;
        this.markedBits = new int[8];
        this.groupSize = 0;
        this.otherCursorRow = 4;
        this.otherCursorCol = 4;
        this.otherPrevRow = 4;
        this.otherPrevCol = 4;
        this.aiTargetRow = -1;
        this.aiTargetCol = -1;
        this.aiDirection = 0;
        this.aiTick = 0;
        this.aiDelay = 5;
        this.timeUp = false;
        this.endReason = -1;
        this.canPlayAnim = true;
        this.popupX = 0;
        this.messageY = Loadable.textY;
        this.popupSide = 1;
        this.popupIcon = -1;
        this.popupIconFrame = 1;
        this.popupIconX = 0;
        this.popupIconY = 0;
        this.phaseTimer = 0;
        this.cellCol = 0;
        this.cellRow = 0;
        this.directionMask = 0;
        this.popupHeight = 7;
        this.popupTargetHeight = 70;
        this.popupWaiting = false;
        this.popupTicks = 0;
        // Only the outer array is allocated, so each of the 10 inner arrays stays null until one
        // is assigned.
        this.tipQueue = new int[10][];
        this.tipQueueCount = 0;
        this.speechLine = null;
        this.speechLine2 = null;
        this.lastTimeWarning = 0;
        this.speechEase = new short[]{100, 60, 30, 10, 5, 3, 2, 1};
        // Indices 0, 15, 17, 19, 21 and 23 are never assigned and stay 0.
        short[] _scoreTable = new short[25];
        _scoreTable[1] = 1;
        _scoreTable[2] = 2;
        _scoreTable[3] = 3;
        _scoreTable[4] = 4;
        _scoreTable[5] = 5;
        _scoreTable[6] = 8;
        _scoreTable[7] = 10;
        _scoreTable[8] = 12;
        _scoreTable[9] = 15;
        _scoreTable[10] = 20;
        _scoreTable[11] = 22;
        _scoreTable[12] = 25;
        _scoreTable[13] = 30;
        _scoreTable[14] = 35;
        _scoreTable[16] = 40;
        _scoreTable[18] = 45;
        _scoreTable[20] = 50;
        _scoreTable[22] = 55;
        _scoreTable[24] = 60;
        this.comboMilestoneBonus = _scoreTable;
        this.gaugeBasePoints = new short[]{50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800};
        this.gaugeMultipliers = new short[]{1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        this.comboTextIds = new short[]{-1, -2, 597, -2, 467, -2, 597, -2, 468, -2, 597, -2, 469, -2, 597, -1, 470, -1, 597, -1, 471,
                -1, 597, -1, 472, -1, 597, -1, 473};
        this.speechBonus = 0;
        this.speechEaseIndex = 0;
        this.speechX = 40;
        this.speechY = Loadable.bottom;
        this.starRevealWidth = 0;
        this.cheatKeys = new int[]{131072, 131072, 2048, 512, 8192, 1024, 131072};
        // Length of the cheat key sequence.
        this.cheatLength = this.cheatKeys.length;
        this.cheatProgress = 0;
        this.messageText = new com.ea.sdk.Text("");
        currentTipText = new com.ea.sdk.Text("");
        // The back buffer is sized from GameCore's screen dimensions at construction and is not
        // resized here afterwards.
        this.backBuffer = com.ea.sdk.TextRenderer.createImage(GameCore.screenWidth, GameCore.screenHeight);
        this.backBufferGraphics = this.backBuffer.getGraphics();
        // This is the last step, so the state entered here sees every field already initialised
        // above.
        this.applyState(1);
    }

    /**
     * Loads level-mode settings. The slot selects the level resource, and stageIndex must lie in
     * 0..3 for stageTitleTextIds. selection must lie in 0..2 because it indexes the three targets
     * outside the try block, so a bad value throws to the caller.
     */
    public final void loadLevel(byte mode, byte stageIndex, byte selection, byte slot) {
        this.mode = mode;
        this.stageIndex = stageIndex;
        this.selection = selection;
        this.slot = slot;
        this.levelIndex = slot;
        // -1 keeps world-based branches written for scene mode from matching in level mode.
        this.worldIndex = -1;
        int[] targets = new int[3];
        try {
            // Only even entries are used here. Slot 2 opens levelResources[4], and the 8-entry
            // table allows slots 0..3.
            com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(levelResources[this.slot << 1]);
            int recordIndex = 0;
            int found = 0;
            // scan tagged records until the stage's record of tag 11 is read
            while (found == 0) {
                byte tag;
                if ((tag = (byte) in.read()) == 0) {
                    in.skip(6L);
                    continue;
                }
                if (tag == 1) {
                    in.skip(2L);
                    continue;
                }
                if (tag == 4) {
                    in.skip(2L);
                    continue;
                }
                if (tag == 11) {
                    if (recordIndex == this.stageIndex) {
                        targets[0] = in.readInt();
                        targets[1] = in.readInt();
                        targets[2] = in.readInt();
                        found = 1;
                    } else {
                        // A tag-11 record that is not the wanted one carries 12 more bytes, which
                        // are skipped.
                        in.skip(12L);
                    }
                    recordIndex++;
                }
            }
            in.close();
            System.gc();
        } catch (Exception e) {
        }
        this.levelTarget = targets[selection];
        this.titleTextId = this.stageTitleTextIds[stageIndex];
        // Level mode has no result text, and its goal text id is fixed rather than read from the
        // resource.
        this.resultTextId = -1;
        this.goalTextId = 436;
    }

    /**
     * Reads result, title and goal text ids from the first tag-3 record of the chosen resource.
     * If no tag-3 record exists, or reading fails, the three fields keep whatever values they held
     * before.
     */
    public final void loadScene(byte mode, byte worldIndex, byte levelIndex, byte variant) {
        this.mode = mode;
        this.worldIndex = worldIndex;
        this.levelIndex = levelIndex;
        this.variant = variant;
        switch (mode) {
            case 1:
                try {
                    // Each levelIndex owns four entries. Variant 2 picks the entry at offset 2
                    // and every other variant picks offset 1. For example, levelIndex 3 with
                    // variant 2 gives index 14. worldIndex must lie in 0..4, and row 0 holds 24
                    // entries, so levelIndex there may be at most 5.
                    int entryOffset = this.variant == 2 ? 2 : 1;
                    com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(characterResources[this.worldIndex][(this.levelIndex << 2) + entryOffset]);
                    // skip records until the scene record (tag 3)
                    while (in.available() > 0) {
                        byte tag;
                        if ((tag = (byte) in.read()) == 0) {
                            in.skip(6L);
                            continue;
                        }
                        if (tag == 1) {
                            in.skip(2L);
                            continue;
                        }
                        if (tag == 2) {
                            in.skip(5L);
                            continue;
                        }
                        if (tag == 4) {
                            in.skip(2L);
                            continue;
                        }
                        if (tag != 3) {
                            continue;
                        }
                        // A tag-3 record holds 2 leading bytes followed by the result, title and
                        // goal text ids, in that order.
                        in.skip(2L);
                        this.resultTextId = in.readShort();
                        // For this one world and variant the stored title text id is skipped and
                        // replaced by a fixed id, so the read position still lands on the goal
                        // text id.
                        if (this.worldIndex == 2 && this.variant == 1) {
                            in.skip(2L);
                            this.titleTextId = 613;
                        } else {
                            this.titleTextId = in.readShort();
                        }
                        this.goalTextId = in.readShort();
                        break;
                    }
                    in.close();
                    System.gc();
                    // Modes 1 and 2 return here, so the resultTextId reset that follows mode 3
                    // never applies to them.
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2:
                try {
                    // Enemy entries come in groups of three per levelIndex. An 18-entry row
                    // allows levelIndex 0..5.
                    com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(enemyResources[this.worldIndex][this.levelIndex * 3]);
                    while (in.available() > 0) {
                        byte tag;
                        if ((tag = (byte) in.read()) == 0) {
                            in.skip(6L);
                            continue;
                        }
                        // Tag 10 carries a 6-byte payload in enemy resources. Tags 1, 2 and 4 are
                        // not skipped here and consume only their tag byte.
                        if (tag == 10) {
                            in.skip(6L);
                            continue;
                        }
                        if (tag != 3) {
                            continue;
                        }
                        in.skip(2L);
                        this.resultTextId = in.readShort();
                        this.titleTextId = in.readShort();
                        this.goalTextId = in.readShort();
                        break;
                    }
                    in.close();
                    System.gc();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 3:
                try {
                    // Item entries come in pairs per levelIndex. The 24-entry table allows
                    // levelIndex 0..11.
                    com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(itemResources[this.levelIndex << 1]);
                    while (in.available() > 0) {
                        byte tag;
                        if ((tag = (byte) in.read()) == 0) {
                            in.skip(6L);
                            continue;
                        }
                        if (tag == 1) {
                            in.skip(2L);
                            continue;
                        }
                        if (tag == 4) {
                            in.skip(2L);
                            continue;
                        }
                        if (tag != 3) {
                            continue;
                        }
                        in.skip(2L);
                        this.resultTextId = in.readShort();
                        this.titleTextId = in.readShort();
                        this.goalTextId = in.readShort();
                        break;
                    }
                    in.close();
                    System.gc();
                } catch (Exception e) {
                }
                // This runs whether the read succeeded or failed, so item scenes always end with
                // no result text, while the title and goal text ids read above are kept.
                this.resultTextId = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Prepares feature flags for a new play and enters state 2. The counters are reset before the
     * state switch, so the new state starts from cleared values.
     */
    public final void beginPlay() {
        this.endReason = -1;
        speechState = 0;
        enabledTips = 0;
        // The first two tests are implied by the third, so features are set only in mode 1 and
        // every other mode keeps enabledTips at 0.
        if (this.mode != 3 && this.mode != 0 && this.mode == 1) {
            if (this.worldIndex == 0 && this.variant == 0 && this.levelIndex == 0) {
                enabledTips = 6398;
                // Clearing mask 0xfe drops bits 1 to 7 of shownTips and keeps bit 0 and
                // every bit from 8 up.
                shownTips &= ~0xfe;
            } else {
                enabledTips = 4185600;
            }
        }
        this.applyState(2);
    }

    private void restart() {
        this.beginPlay();
        // This runs after beginPlay has entered state 2, so anything that state did to loadStep
        // is overwritten with 0 before updateStage.
        this.loadStep = 0;
        this.updateStage();
    }

    public final void handleInterrupt() {
        // Interrupts are ignored in every phase except 4.
        if (this.screenState == 4) {
            this.applyState(6);
        }
    }

    /**
     * Advances one frame. delta is the elapsed time in milliseconds, as shown by the conversions
     * to seconds and the 5000/20000/30000 thresholds below.
     */
    public final void update(long delta) {
        tickCounter++;
        // Keeps the counter within 28 bits, so it wraps to 0 and never goes negative.
        tickCounter &= 0xfffffff;
        stateSwitch: switch (screenState) {
            case 1:
                return;
            case 2:
                updateStage();
                return;
            case 3:
                {
                    updateItems();
                    updateCells();
                    updateTiles();
                    switch (boardStage) {
                        case 1:
                            {
                                // The intro stays in this phase while any flag-1 cell has not
                                // started (phase -1) or is in phase 1.
                                int allStarted = 1;
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        if (hasAnyByteFlag(cells[row][col].getAction(), 1)) {
                                            int phase;
                                            if ((phase = cells[row][col].getStage()) == -1) {
                                                // cells start one diagonal at a time
                                                if (row + col == stageDiagonal) {
                                                    cells[row][col].setStage(1);
                                                }
                                                allStarted = 0;
                                            } else if (phase == 1) {
                                                allStarted &= cells[row][col].getStage() == 0 ? 1 : 0;
                                            }
                                        }
                                    }
                                }
                                // The diagonal index row + col runs from 0 to rows + cols - 2, so
                                // the last diagonal starts on that tick.
                                stageDiagonal++;
                                if (allStarted != 0) {
                                    // Once the flag-1 cells are done, every other non-empty cell
                                    // animates. If there are none, phase 2 is skipped.
                                    int hasOthers = 0;
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < cols; col++) {
                                            if (cells[row][col].getAction() != -1 && !hasAnyByteFlag(cells[row][col].getAction(), 1)) {
                                                hasOthers = 1;
                                                cells[row][col].setStage(1);
                                            }
                                        }
                                    }
                                    if (hasOthers != 0) {
                                        setStage((byte) 2);
                                    } else {
                                        setStage((byte) 3);
                                    }
                                }
                                break;
                            }
                        case 2:
                            {
                                int allDone = 1;
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        if (cells[row][col].getAction() != -1 && !hasAnyByteFlag(cells[row][col].getAction(), 1)) {
                                            allDone &= cells[row][col].getStage() == 0 ? 1 : 0;
                                        }
                                    }
                                }
                                if (allDone != 0) {
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < cols; col++) {
                                            if (hasAnyByteFlag(cells[row][col].getAction(), 4)) {
                                                cells[row][col].motion.setStage(0);
                                            }
                                        }
                                    }
                                    setStage((byte) 3);
                                }
                                break;
                            }
                        case 3:
                            // Pauses until stageStep reaches 6. Phases 3 and 4 both rely on the
                            // value stageStep has on entry.
                            if (stageStep < 6) {
                                stageStep++;
                                break;
                            }
                            setStage((byte) 4);
                            break;
                        case 4:
                            if (stageStep < 6) {
                                stageStep++;
                                break;
                            }
                            setStage((byte) 5);
                            break;
                        case 5:
                            {
                                if (hasOtherTiles(0)) {
                                    stageStep++;
                                    int row;
                                    // every third tick the next row from the bottom starts its animation
                                    if (stageStep % 3 == 0 && (row = rows - stageStep / 3) >= 0) {
                                        for (int col = 0; col < cols; col++) {
                                            if (hasAnyByteFlag(cells[row][col].getAction(), 1) && cells[row][col].motion.getStage() == -1) {
                                                cells[row][col].motion.setStage(8);
                                            }
                                        }
                                    }
                                    break;
                                }
                                int exploded = 0;
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        if (cells[row][col].getAction() != -1 && hasAnyByteFlag(cells[row][col].getAction(), 4)) {
                                            BattleEffect effect;
                                            (effect = new BattleEffect()).init(9, 35, boardOriginX + col * 22, boardOriginY + row * 22, row, col, 0);
                                            linkFirst(effect);
                                            exploded = 1;
                                        }
                                    }
                                }
                                // Reset here so that phase 6 waits exactly 7 increments before
                                // finishing.
                                stageStep = 0;
                                if (exploded != 0) {
                                    setStage((byte) 6);
                                    break;
                                }
                                // Mode 2 has no time count-down: levelClock is zeroed and phase 7
                                // is skipped.
                                if (mode == 2) {
                                    levelClock = 0L;
                                    setStage((byte) 8);
                                    break;
                                }
                                setStage((byte) 7);
                                break;
                            }
                        case 6:
                            if (stageStep <= 6) {
                                stageStep++;
                                break;
                            }
                            for (int row = 0; row < rows; row++) {
                                for (int col = 0; col < cols; col++) {
                                    if (hasAnyByteFlag(cells[row][col].getAction(), 4)) {
                                        cells[row][col].motion.setStage(0);
                                    }
                                }
                            }
                            if (mode == 2) {
                                levelClock = 0L;
                                setStage((byte) 8);
                                break;
                            }
                            setStage((byte) 7);
                            break;
                        case 7:
                            if (levelClock > 0L) {
                                // Drains levelClock by a seventh of the limit per tick. Example:
                                // limit 70000 and elapsed 35000 drain 10000 per tick and reach 0
                                // after 4 ticks. This requires timeLimit of at least 7, otherwise
                                // the step is 0.
                                levelClock -= timeLimit / 7L;
                                if (levelClock < 0L) {
                                    levelClock = 0L;
                                }
                                break;
                            }
                            levelClock = 0L;
                            setStage((byte) 8);
                            break;
                        case 8:
                            // Phases 8 and 9 both wait for the outro to reach step 3 with a count
                            // of at least 3.
                            if (bannerMode == 3 && bannerTicks >= 3) {
                                setStage((byte) 9);
                            }
                            break;
                        case 9:
                            if (bannerMode == 3 && bannerTicks >= 3) {
                                GameCore.playSound((short) 3, 1);
                                setSoftKeyEnabled(true);
                                setFreezeState((byte) 0);
                                applyState(4);
                                changeState(1);
                                startTip(2, false);
                                if (isPlayable()) {
                                    // An award is queued only when it is earned, its bit is set in
                                    // enabledTips and it is not yet set in shownTips. The
                                    // first array element is the same bit: 524288 = 0x80000.
                                    if (hasAnyEntry() && (enabledTips & 0x80000) != 0 && (shownTips & 0x80000) == 0) {
                                        int[] award;
                                        (award = new int[3])[0] = 524288;
                                        queueTip(award);
                                    }
                                    if (hasTwoEntries() && (enabledTips & 0x200000) != 0 && (shownTips & 0x200000) == 0) {
                                        int[] award;
                                        (award = new int[3])[0] = 2097152;
                                        queueTip(award);
                                    }
                                    if (hasThreeEntries() && (enabledTips & 0x100000) != 0 && (shownTips & 0x100000) == 0) {
                                        int[] award;
                                        (award = new int[3])[0] = 1048576;
                                        queueTip(award);
                                    }
                                }
                                // Called last so that possibleMoves is ready for hints and the AI
                                // when play begins.
                                findPossibleMoves();
                            }
                            break;
                        default:
                            break;
                    }
                    updateAnimation();
                    return;
                }
            case 4:
                {
                    handled: {
                        try {
                            // Input is read except while a round is ending. Within play state 4,
                            // only end phase 0 still accepts it.
                            if (playPhase != 4 || endPhase == 0) {
                                int continueUpdate = 1;
                                byte primaryKey = GameCore.selectionRow;
                                if (GameCore.selectionColumn != -1 && Keys.isPressed(524352)) {
                                    applyState(6);
                                    // Clearing continueUpdate skips timers and board updates for
                                    // this frame. updateAnimation after the try still runs.
                                    continueUpdate = 0;
                                } else if (primaryKey != -1 && Keys.isPressed(32)) {
                                    if (playPhase == 1) {
                                        if (mode == 2) {
                                            if (undoCount > 0) {
                                                // restore the previous board from the packed undo history
                                                undoCount--;
                                                for (int row = 0; row < rows; row++) {
                                                    // Each undo entry stores two longs per row. The even
                                                    // slot packs the gems at 4 bits per column, lowest
                                                    // column first, with 15 standing for an empty cell.
                                                    // The odd slot is a bitmask of the columns whose
                                                    // kind is restored to 2. Example: a row of gems 3,
                                                    // empty, 5 is stored as 0x5F3. Because of the 4-bit
                                                    // packing, a row can hold at most 16 columns and a
                                                    // gem value of at most 14.
                                                    long packedGems = undoHistory[undoCount][row << 1];
                                                    long packedKinds = undoHistory[undoCount][(row << 1) + 1];
                                                    for (int col = 0; col < cols; col++) {
                                                        byte gem = (byte) (packedGems & 0xfL);
                                                        packedGems >>= 4;
                                                        cellGems[row][col] = gem == 15 ? (byte) -1 : gem;
                                                    }
                                                    int col = 0;
                                                    for (; col < cols && packedKinds != 0L; packedKinds >>= 1, col++) {
                                                        if ((packedKinds & 1L) != 0L) {
                                                            // Columns whose bit is clear are left as they are.
                                                            // The loop stops as soon as no bits remain.
                                                            cells[row][col].setAction((byte) 2);
                                                            cells[row][col].motion.setOverlayVisible(true);
                                                        }
                                                    }
                                                }
                                                // The second-to-last long holds the cursor column in
                                                // its low 8 bits and the cursor row in the next 8
                                                // bits. The last long holds goalProgress. The shift
                                                // below is done in place on the stored entry.
                                                selCol = (int) (undoHistory[undoCount][undoHistory[undoCount].length - 2] & 0xffL);
                                                undoHistory[undoCount][undoHistory[undoCount].length - 2] >>= 8;
                                                selRow = (int) (undoHistory[undoCount][undoHistory[undoCount].length - 2] & 0xffL);
                                                goalProgress = (int) undoHistory[undoCount][undoHistory[undoCount].length - 1];
                                                pickCol = -1;
                                                pickRow = -1;
                                                // Selection is cleared and the board goes through
                                                // the falling/settle pass before play resumes.
                                                changeState(3);
                                            }
                                        } else if (mode == 1 && softKeyEnabled) {
                                            applyState(7);
                                        }
                                    }
                                    continueUpdate = 0;
                                } else {
                                    boolean select = false;
                                    boolean moveLeft = false;
                                    boolean moveRight = false;
                                    boolean moveUp = false;
                                    boolean moveDown = false;
                                    if (secondPlayerTurn && isVersusLevel()) {
                                        if (!aiMoved) {
                                            aiTick++;
                                            // The AI acts once every aiDelay frames, so aiDelay
                                            // must be positive.
                                            aiTick %= aiDelay;
                                            if (aiTick == 0) {
                                                if (pickCol != -1 && pickRow != -1) {
                                                    // Direction codes: 1 up, 2 down, 4 right, 8 left.
                                                    // The same codes are used for aiDirection and for
                                                    // the bits of possibleMoves.
                                                    moveLeft = aiDirection == 8;
                                                    moveRight = aiDirection == 4;
                                                    moveUp = aiDirection == 1;
                                                    moveDown = aiDirection == 2;
                                                } else if (aiTargetRow != -1 && aiTargetCol != -1) {
                                                    if (aiTargetRow == selRow && aiTargetCol == selCol) {
                                                        select = true;
                                                    } else {
                                                        // step the cursor towards the target, going around blocked cells
                                                        int rowDiff = aiTargetRow - selRow;
                                                        int colDiff = aiTargetCol - selCol;
                                                        // Moves along the axis with the larger distance,
                                                        // with ties going to rows. A blocked neighbour on
                                                        // that axis makes it sidestep along the other axis.
                                                        // If already on the target's line it keeps going,
                                                        // and the wrap loop below skips the blocked cell. A
                                                        // neighbour index is read only in the direction of
                                                        // the target, so it stays on the board.
                                                        if (Math.abs(rowDiff) < Math.abs(colDiff)) {
                                                            if (colDiff < 0) {
                                                                if (cells[selRow][selCol - 1].isBlocked()) {
                                                                    if (rowDiff < 0) {
                                                                        moveUp = true;
                                                                    } else if (rowDiff > 0) {
                                                                        moveDown = true;
                                                                    } else {
                                                                        moveLeft = true;
                                                                    }
                                                                } else {
                                                                    moveLeft = true;
                                                                }
                                                            } else if (cells[selRow][selCol + 1].isBlocked()) {
                                                                if (rowDiff < 0) {
                                                                    moveUp = true;
                                                                } else if (rowDiff > 0) {
                                                                    moveDown = true;
                                                                } else {
                                                                    moveRight = true;
                                                                }
                                                            } else {
                                                                moveRight = true;
                                                            }
                                                        } else if (rowDiff < 0) {
                                                            if (cells[selRow - 1][selCol].isBlocked()) {
                                                                if (colDiff < 0) {
                                                                    moveLeft = true;
                                                                } else if (colDiff > 0) {
                                                                    moveRight = true;
                                                                } else {
                                                                    moveUp = true;
                                                                }
                                                            } else {
                                                                moveUp = true;
                                                            }
                                                        } else if (cells[selRow + 1][selCol].isBlocked()) {
                                                            if (colDiff < 0) {
                                                                moveLeft = true;
                                                            } else if (colDiff > 0) {
                                                                moveRight = true;
                                                            } else {
                                                                moveDown = true;
                                                            }
                                                        } else {
                                                            moveDown = true;
                                                        }
                                                    }
                                                } else {
                                                    if (possibleMoves == null || possibleMoves.length <= 0) {
                                                        // no known moves: pick a filled neighbour of an empty cell
                                                        for (int row = 0; row < rows; row++) {
                                                            for (int col = 0; col < cols; col++) {
                                                                if (cells[row][col].isGrounded() && cells[row][col].getMotionAction() == -1) {
                                                                    int leftFilled = col > 0 && cells[row][col - 1].isGrounded()
                                                                            && cellGems[row][col - 1] != -1 ? 1 : 0;
                                                                    int rightFilled = col < cols - 1 && cells[row][col + 1].isGrounded()
                                                                            && cellGems[row][col + 1] != -1 ? 1 : 0;
                                                                    int side = 0;
                                                                    if (leftFilled != 0 && rightFilled != 0) {
                                                                        // Math.abs(Integer.MIN_VALUE) is still negative, but
                                                                        // % 2 & 1 keeps the result at 0 or 1 either way.
                                                                        side = (Math.abs(GameCore.random.nextInt()) % 2 & 1) == 0 ? 1
                                                                                : 2;
                                                                    } else if (leftFilled != 0) {
                                                                        side = 1;
                                                                    } else if (rightFilled != 0) {
                                                                        side = 2;
                                                                    }
                                                                    // Side 1 pushes the left neighbour right into the
                                                                    // empty cell, and side 2 pushes the right neighbour
                                                                    // left. Setting row and col to their limits ends
                                                                    // both loops after the first hit.
                                                                    if (side == 1) {
                                                                        aiTargetRow = row;
                                                                        aiTargetCol = col - 1;
                                                                        aiDirection = 4;
                                                                        row = rows;
                                                                        col = cols;
                                                                    } else if (side == 2) {
                                                                        aiTargetRow = row;
                                                                        aiTargetCol = col + 1;
                                                                        aiDirection = 8;
                                                                        row = rows;
                                                                        col = cols;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else if (!hasAnyFlag(levelType, 1024)) {
                                                        // try every known move and keep the one that clears the most cells
                                                        int bestRow = -1;
                                                        int bestCol = -1;
                                                        int bestDir = 0;
                                                        int bestCount = 0;
                                                        for (int move = 0; move < possibleMoves.length; move++) {
                                                            // A move is packed as direction mask in bits 8-11,
                                                            // row in bits 4-7 and column in bits 0-3. Example:
                                                            // 0x437 means directions 4 (right), row 3, column 7.
                                                            // Rows and columns are therefore limited to 0..15.
                                                            int dirs = (possibleMoves[move] & 0xf00) >> 8;
                                                            int moveRow = (possibleMoves[move] & 0xff) >> 4;
                                                            int moveCol = possibleMoves[move] & 0xf;
                                                            int[] dirBits = {dirs & 1, dirs & 2, dirs & 4, dirs & 8};
                                                            byte[][] board = new byte[rows][cols];
                                                            // System.arraycopy on a two-dimensional array copies
                                                            // only the row references, so board shares its rows
                                                            // with cellGems and every trial swap below changes
                                                            // cellGems itself. The swap back at the end of each
                                                            // direction is what restores the real board, so no path
                                                            // may leave this loop between the two swaps.
                                                            System.arraycopy(cellGems, 0, board, 0, rows);
                                                            for (int dir = 0; dir < 4; dir++) {
                                                                int fromRow = moveRow;
                                                                int fromCol = moveCol;
                                                                int toRow = moveRow;
                                                                int toCol = moveCol;
                                                                // Each dirBits entry is either 0 or its own bit
                                                                // value. A 0 falls through to continue.
                                                                if (dirBits[dir] == 1) {
                                                                    toRow = moveRow - 1;
                                                                } else if (dirBits[dir] == 2) {
                                                                    toRow = moveRow + 1;
                                                                } else if (dirBits[dir] == 8) {
                                                                    toCol = moveCol - 1;
                                                                } else {
                                                                    if (dirBits[dir] != 4) {
                                                                        continue;
                                                                    }
                                                                    toCol = moveCol + 1;
                                                                }
                                                                byte swap = board[fromRow][fromCol];
                                                                board[fromRow][fromCol] = board[toRow][toCol];
                                                                board[toRow][toCol] = swap;
                                                                int[] lineMatches;
                                                                (lineMatches = new int[4])[0] = scanLine(0, fromRow, 1, 0, board);
                                                                lineMatches[1] = scanLine(0, toRow, 1, 0, board);
                                                                lineMatches[2] = scanLine(fromCol, 0, 0, 1, board);
                                                                lineMatches[3] = scanLine(toCol, 0, 0, 1, board);
                                                                int count = 0;
                                                                boolean[][] matched = new boolean[rows][cols];
                                                                for (int c = 0; c < cols; c++) {
                                                                    matched[fromRow][c] |= (lineMatches[0] & 1 << c) != 0;
                                                                    matched[toRow][c] |= (lineMatches[1] & 1 << c) != 0;
                                                                }
                                                                for (int r = 0; r < rows; r++) {
                                                                    matched[r][fromCol] |= (lineMatches[2] & 1 << r) != 0;
                                                                    matched[r][toCol] |= (lineMatches[3] & 1 << r) != 0;
                                                                }
                                                                for (int r = 0; r < rows; r++) {
                                                                    for (int c = 0; c < cols; c++) {
                                                                        if (matched[r][c]) {
                                                                            // With flag 2048 every matched cell counts. With
                                                                            // 4096 only cells whose kind is not 7 count. With
                                                                            // neither flag nothing counts, so the best stays at
                                                                            // -1 and planning repeats on the next AI tick.
                                                                            if (hasAnyFlag(levelType, 2048)) {
                                                                                count++;
                                                                            } else if (hasAnyFlag(levelType, 4096)
                                                                                    && cells[r][c].getAction() != 7) {
                                                                                count++;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // Strict comparison keeps the first move found among
                                                                // equal scores.
                                                                if (count > bestCount) {
                                                                    bestRow = moveRow;
                                                                    bestCol = moveCol;
                                                                    bestDir = dirBits[dir];
                                                                    bestCount = count;
                                                                }
                                                                byte swapBack = board[fromRow][fromCol];
                                                                board[fromRow][fromCol] = board[toRow][toCol];
                                                                board[toRow][toCol] = swapBack;
                                                            }
                                                        }
                                                        aiTargetRow = bestRow;
                                                        aiTargetCol = bestCol;
                                                        aiDirection = bestDir;
                                                    } else {
                                                        int pick = Math.abs(GameCore.random.nextInt()) % possibleMoves.length;
                                                        int dirs = (possibleMoves[pick] & 0xf00) >> 8;
                                                        int moveRow = (possibleMoves[pick] & 0xff) >> 4;
                                                        int moveCol = possibleMoves[pick] & 0xf;
                                                        int[] dirBits = {dirs & 1, dirs & 2, dirs & 4, dirs & 8};
                                                        // Takes the highest direction bit set, in the order
                                                        // 8, 4, 2, 1. If none is set, dir stays -1.
                                                        int index = 3;
                                                        int dir = -1;
                                                        while (index >= 0 && dir == -1) {
                                                            if (dirBits[index] != 0) {
                                                                dir = dirBits[index];
                                                                continue;
                                                            }
                                                            index--;
                                                        }
                                                        // The swap is rewritten as seen from the upper or
                                                        // left cell. Up becomes down from the row above, and
                                                        // left becomes right from the column to the left.
                                                        // Any other value, including -1, ends up as
                                                        // direction 2.
                                                        aiTargetRow = moveRow + (dir == 1 ? -1 : 0);
                                                        aiTargetCol = moveCol + (dir == 8 ? -1 : 0);
                                                        aiDirection = dir != 8 && dir != 4 ? 2 : 4;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        select = Keys.isPressed(4112);
                                        // Held direction keys repeat, while select reacts only to
                                        // a fresh press.
                                        moveLeft = Keys.isRepeated(2052);
                                        moveRight = Keys.isRepeated(8200);
                                        moveUp = Keys.isRepeated(513);
                                        moveDown = Keys.isRepeated(32770);
                                    }
                                    if (select) {
                                        if (!cursorMoving && cells[selRow][selCol].isGrounded()) {
                                            if (playPhase == 6) {
                                                if (placeState != 2) {
                                                    setMoveDirection((byte) 5);
                                                }
                                            } else if (playPhase == 1 && cellGems[selRow][selCol] != -1) {
                                                if (pickCol != -1 && pickRow != -1) {
                                                    // Selecting the selected cell again deselects it.
                                                    // Selecting a different cell leaves the selection as
                                                    // it is here, and the action is passed to
                                                    // setMoveDirection either way.
                                                    if (pickCol == selCol && pickRow == selRow) {
                                                        cells[pickRow][pickCol].motion.setStage(2);
                                                        pickCol = -1;
                                                        pickRow = -1;
                                                    }
                                                } else {
                                                    pickCol = selCol;
                                                    pickRow = selRow;
                                                    cells[pickRow][pickCol].motion.setStage(1);
                                                }
                                                setMoveDirection((byte) 5);
                                            }
                                        }
                                    } else if (!cursorMoving && playPhase != 0 && (playPhase != 6 || placeState != 2)) {
                                        if (moveLeft) {
                                            // The previous position is saved before moving so that
                                            // the old cursor location can still be used after the
                                            // move.
                                            prevCursorRow = selRow;
                                            prevCursorCol = selCol;
                                            // Moves wrap around the board edge and skip blocked
                                            // cells. The loop ends because a full lap returns to
                                            // the starting cell, so this requires the cursor to be
                                            // on a cell that is not blocked.
                                            do {
                                                selCol = (selCol + cols - 1) % cols;
                                            } while (cells[selRow][selCol].isBlocked());
                                            setMoveDirection((byte) 2);
                                            handleSwap();
                                        } else if (moveRight) {
                                            prevCursorRow = selRow;
                                            prevCursorCol = selCol;
                                            do {
                                                selCol = (selCol + 1) % cols;
                                            } while (cells[selRow][selCol].isBlocked());
                                            setMoveDirection((byte) 3);
                                            handleSwap();
                                        } else if (moveUp) {
                                            prevCursorRow = selRow;
                                            prevCursorCol = selCol;
                                            do {
                                                selRow = (selRow + rows - 1) % rows;
                                            } while (cells[selRow][selCol].isBlocked());
                                            setMoveDirection((byte) 1);
                                            handleSwap();
                                        } else if (moveDown) {
                                            prevCursorRow = selRow;
                                            prevCursorCol = selCol;
                                            do {
                                                selRow = (selRow + 1) % rows;
                                            } while (cells[selRow][selCol].isBlocked());
                                            setMoveDirection((byte) 4);
                                            handleSwap();
                                        }
                                    }
                                }
                                if (continueUpdate == 0) {
                                    break handled;
                                }
                            }
                            if (hasAnyFlag(levelType, 128)) {
                                // cheatTimerStop stops the timers, but the time-out check below
                                // still runs.
                                if (!cheatTimerStop) {
                                    if (mode == 3) {
                                        // Mode 3 ends with banner 0 once timeLeft is back
                                        // at or above the limit while endReason is not 0.
                                        if (timeLeft >= timeLimit && endReason != 0) {
                                            bonusTime = 0L;
                                            setGaugeAction(GAUGE_NEUTRAL);
                                            endReason = 0;
                                            showBanner(0);
                                            endPhase = 1;
                                            changeState(4);
                                        } else {
                                            int totalSeconds;
                                            // Example: playMillis 125000 gives "02:05". Negative
                                            // values are shown as 00:00.
                                            int minutes = (totalSeconds = Math.max(0, (int) (playMillis / 1000L))) / 60;
                                            int seconds = totalSeconds % 60;
                                            timeText = new Text(new StringBuffer().append(minutes < 10 ? "0" : "")
                                                    .append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds)
                                                    .toString());
                                            if (freezeState == 0) {
                                                playMillis += delta;
                                                // The bonus meter drains four times as fast as real
                                                // time and is clamped at 0.
                                                bonusTime -= delta << 2;
                                                if (bonusTime < 0L) {
                                                    bonusTime = 0L;
                                                }
                                                // The countdown runs only once timeLeft is
                                                // below the limit. A full timer does not drain by
                                                // itself.
                                                if (timeLeft < timeLimit) {
                                                    timeLeft -= delta;
                                                }
                                                // timeUp makes the time-out fire only once.
                                                if (timeLeft <= 0L && !timeUp) {
                                                    timeUp = true;
                                                    timeLeft = 0L;
                                                    endReason = 1;
                                                    showBanner(3);
                                                    endPhase = 1;
                                                    changeState(4);
                                                }
                                            }
                                        }
                                    } else if (freezeState == 0) {
                                        if (levelClock < timeLimit) {
                                            levelClock += delta;
                                            long remaining = timeLimit - levelClock;
                                            if (screenState == 3) {
                                                clockTickPhase = 0L;
                                            } else if (clockTickPhase != 0L && (remaining / segmentTime != (remaining + delta) / segmentTime || levelClock >= timeLimit)) {
                                                clockTickPhase = 3L;
                                            } else {
                                                clockTickPhase = 2L;
                                            }
                                            clockAnim.tick();
                                            FrameSet clockFrames = AssetTable.frameSets[16];
                                            if (clockTickPhase == 2L) {
                                                int third;
                                                // Picks the clock frame from the third of the
                                                // current interval. Example: interval 9000 and
                                                // remaining 14000 give 5000 / 3000 = 1, which is
                                                // animation 3. segmentTime must be at least 3 to
                                                // avoid division by zero, and a result of 3
                                                // (interval not divisible by 3) uses animation 0.
                                                if ((third = (int) (remaining % segmentTime) / (segmentTime / 3)) == 1) {
                                                    clockAnim.play(clockFrames, 3, false, true, false);
                                                } else if (third == 2) {
                                                    clockAnim.play(clockFrames, 2, false, true, false);
                                                } else {
                                                    clockAnim.play(clockFrames, 0, false, true, false);
                                                }
                                            } else if (clockTickPhase == 3L) {
                                                int ticksLeft = (int) (remaining / segmentTime);
                                                // The HUD slots are 7 pixels apart. The slot for the
                                                // interval just used up is one past ticksLeft,
                                                // except at the very end.
                                                int extra = levelClock >= timeLimit ? 0 : 1;
                                                BattleEffect effect;
                                                (effect = new BattleEffect()).init(13, 16, Loadable.timeBarX + 10 + (ticksLeft + extra) * 7, 9, 0, 0, 0);
                                                linkFirst(effect);
                                                if (levelClock >= timeLimit) {
                                                    clockTickPhase = 4L;
                                                } else {
                                                    clockTickPhase = 2L;
                                                }
                                            }
                                            if (warningState == 1) {
                                                warningTime += delta;
                                                // The warning switches on below 20 seconds remaining
                                                // and off again if the remaining time goes back up
                                                // to 20 seconds.
                                                if (remaining >= 20000L) {
                                                    setWarningState((byte) 0);
                                                }
                                            } else if (warningState == 0 && remaining < 20000L) {
                                                setWarningState((byte) 1);
                                            }
                                            if (remaining < 60000L) {
                                                // Each threshold (60, 30, 10 seconds) is announced
                                                // once. Falling straight below 10 seconds shows only
                                                // that message.
                                                int messageId = -1;
                                                if (remaining < 10000L) {
                                                    if (lastTimeWarning != 10000) {
                                                        lastTimeWarning = 10000;
                                                        messageId = 524;
                                                    }
                                                } else if (remaining < 30000L) {
                                                    if (lastTimeWarning != 30000) {
                                                        lastTimeWarning = 30000;
                                                        messageId = 523;
                                                    }
                                                } else if (remaining < 60000L && lastTimeWarning != 60000) {
                                                    lastTimeWarning = 60000;
                                                    messageId = 522;
                                                }
                                                if (messageId != -1) {
                                                    TextRenderer.setFont(GameCore.fonts[5]);
                                                    TextRenderer.loadString(messageId, textBuffer);
                                                    textLines = TextRenderer.wrapText(textBuffer, null, Loadable.textWidth - 20, (short) 124);
                                                    textLineCount = textLines[0];
                                                    // textLines[0] is the line count, and the
                                                    // following entries are used as line boundary
                                                    // offsets into textBuffer. Two or more lines are
                                                    // split into the two banner parts.
                                                    if (textLineCount >= 2) {
                                                        startSpeech(textBuffer.substring(textLines[1], textLines[2]),
                                                                textBuffer.substring(textLines[2], textLines[textLines.length - 2]), 0);
                                                    } else {
                                                        // A single-line message is shown only in message
                                                        // mode 0. The sound plays in both cases.
                                                        if (speechState == 0 && messageId != -1) {
                                                            speechLine = TextRenderer.loadString(messageId, speechLine);
                                                            startSpeech(speechLine, null, 0);
                                                        }
                                                    }
                                                    GameCore.playSound((short) 11, 1);
                                                }
                                            }
                                        } else {
                                            levelClock = timeLimit;
                                        }
                                    } else if (freezeState == 1) {
                                        freezeTime += delta;
                                        // The freeze lasts 30 seconds. After that, hints are
                                        // allowed again and the board is settled before the timer
                                        // resumes.
                                        if (freezeTime > 30000L) {
                                            freezeTime = 0L;
                                            setFreezeState((byte) 2);
                                            freezeActive = false;
                                            comboArmed = hasActiveItem(2);
                                            changeState(3);
                                        }
                                    } else if (freezeState == 2) {
                                        freezeAnim.tick();
                                        // The timer resumes only when the freeze animation has
                                        // finished.
                                        if (!freezeAnim.isActive()) {
                                            setSoftKeyEnabled(true);
                                            setFreezeState((byte) 0);
                                        }
                                    }
                                }
                                // Time-out ends the round only from an idle or placing play state,
                                // so a running cascade finishes first. Bit 2 of the board status
                                // holds the end back.
                                if (levelClock >= timeLimit && (playPhase == 1 || playPhase == 6)) {
                                    timeUp = true;
                                    int status = evaluateStatus();
                                    // In mode 1 with variant 1, once the reward was given, a
                                    // time-out counts as a cleared result. It is recorded and
                                    // saved, and the round ends on the win path (end reason 0).
                                    if (rewardAlreadyGiven && mode == 1 && variant == 1 && (status & 2) == 0) {
                                        GameCore.setFlag(worldIndex, -1, 1);
                                        rewardAlreadyGiven = true;
                                        rewardGivenThisGame = true;
                                        GameCore.saveState();
                                        endReason = 0;
                                        showBanner(6);
                                        endPhase = 1;
                                        changeState(4);
                                    } else if ((status & 2) == 0) {
                                        endReason = 2;
                                        showBanner(1);
                                        endPhase = 1;
                                        changeState(4);
                                    }
                                }
                            }
                            // The gauge advances only while the timer is not frozen.
                            if (freezeState == 0) {
                                updateGauge(delta);
                            }
                            // The overlay flag is dropped once its animation stops, and the
                            // animation is updated only while the flag is set.
                            if (!comboAnim.isActive()) {
                                comboAnimOn = false;
                            }
                            if (comboAnimOn) {
                                comboAnim.tick();
                            }
                            updateCells();
                            updateTiles();
                            updateItems();
                            updateSpeech();
                            updateTimer(delta);
                            if (hasAnyFlag(levelType, 256)) {
                                if (freezeActive && hintEffectsShown) {
                                    clearSprites();
                                } else {
                                    // Idle time is not counted while a hint is merely shown. The
                                    // mask keeps it non-negative.
                                    if (!hintEffectsShown || hintItemActive) {
                                        hintIdleTime += delta;
                                        hintIdleTime &= 0x7fffffffL;
                                    }
                                    // An active hint is withdrawn after 30 seconds. A new hint
                                    // appears after 5 seconds idle, and only in play state 1.
                                    if (hintItemActive && hintIdleTime > 30000L) {
                                        clearSprites();
                                        hintIdleTime = 0L;
                                        hintItemActive = false;
                                        setSoftKeyEnabled(true);
                                    }
                                    if (hintIdleTime > 5000L && !hintItemActive && !freezeActive && !hintEffectsShown && playPhase == 1) {
                                        spawnSprites();
                                    }
                                }
                            }
                            switch (playPhase) {
                                case 0:
                                    updateBoard();
                                    break;
                                case 1:
                                    // With feature 2, a match on the idle board drops the
                                    // selection and sends the board into the settle pass.
                                    if (hasAnyFlag(levelType, 2) && hasMatches()) {
                                        if (pickRow != -1 && pickCol != -1) {
                                            cells[pickRow][pickCol].motion.setStage(2);
                                            pickCol = -1;
                                            pickRow = -1;
                                        }
                                        changeState(3);
                                    }
                                    break;
                                case 2:
                                    finishMove();
                                    break;
                                case 3:
                                    {
                                        resolveMatches();
                                        // rowMarkMasks[row] holds the columns still moving in that
                                        // row. The board counts as settled only when every marked
                                        // cell is idle and no matches remain.
                                        boolean settled = true;
                                        int row = 0;
                                        while (true) {
                                            if (row >= rows) {
                                                if (settled) {
                                                    // New moves are computed before match checking
                                                    // restarts in play state 0.
                                                    findPossibleMoves();
                                                    changeState(0);
                                                }
                                                break;
                                            }
                                            for (int col = 0; col < cols; col++) {
                                                if ((rowMarkMasks[row] & 1 << col) != 0) {
                                                    boolean idle = cells[row][col].canAct();
                                                    settled &= idle;
                                                    if (idle) {
                                                        if (hasAnyByteFlag(cells[row][col].previousAction, 4)) {
                                                            // The bit moves down to the active empty cells
                                                            // directly below, so the fall continues one cell per
                                                            // step.
                                                            cells[row][col].previousAction = -1;
                                                            rowMarkMasks[row] &= ~(1 << col);
                                                            // the empty cells below this one start falling too
                                                            for (int below = row + 1; below < rows
                                                                    && (cells[below][col].isGrounded() && cellGems[below][col] == -1); below++) {
                                                                rowMarkMasks[below] |= 1 << col;
                                                            }
                                                        } else if (hasAnyByteFlag(cells[row][col].getAction(), 8)) {
                                                            // A cell whose type has flag 8 is emptied once it goes
                                                            // idle.
                                                            rowMarkMasks[row] &= ~(1 << col);
                                                            cellGems[row][col] = -1;
                                                            cells[row][col].setMotionAction((byte) -1);
                                                        }
                                                        // Any remaining match keeps the pass from settling.
                                                        if (hasMatches()) {
                                                            settled = false;
                                                        }
                                                    }
                                                }
                                            }
                                            row++;
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        boolean settled = true;
                                        if (endPhase == 1) {
                                            int row = 0;
                                            while (true) {
                                                if (row >= rows) {
                                                    // The game finishes only when all cells are idle, no
                                                    // effects are pending and the overlay is in state 0,
                                                    // 2 or -1.
                                                    if (settled && scoreDelta == 0 && (gaugeAction == 0 || gaugeAction == 2 || gaugeAction == -1)) {
                                                        clearItems();
                                                        if (endReason == 0) {
                                                            applyState(11);
                                                            endPhase = -1;
                                                        } else if (endReason == 1) {
                                                            endPhase = -1;
                                                            setAnimation(4, 1);
                                                        } else if (endReason == 2) {
                                                            endPhase = -1;
                                                            setAnimation(4, 1);
                                                        } else if (endReason == 3) {
                                                            // End reason 3 shuffles instead of ending. End
                                                            // phases 3 and 4 then rebuild the board and return
                                                            // to play state 1.
                                                            setAnimation(2, 2);
                                                            resetCells(false);
                                                            endPhase = 3;
                                                        }
                                                    }
                                                    break;
                                                }
                                                for (int col = 0; col < cols; col++) {
                                                    if (!(settled &= cells[row][col].canAct())) {
                                                        // Stops at the first busy cell. The row++ that
                                                        // follows still leaves row at or past rows.
                                                        row = rows;
                                                        col = cols;
                                                    }
                                                }
                                                row++;
                                            }
                                            break;
                                        }
                                        if (endPhase == 3) {
                                            int allCleared = 1;
                                            for (int row = 0; row < rows; row++) {
                                                for (int col = 0; col < cols; col++) {
                                                    Animator sprite;
                                                    // Phase 3 waits until every cell playing animation
                                                    // 10 has stopped, and resets each cell as it stops.
                                                    if ((sprite = cells[row][col].motion).getAction() != -1 && sprite.getStage() == 10) {
                                                        if (!sprite.isPrimaryActive()) {
                                                            cells[row][col].reset(row, col);
                                                            cellGems[row][col] = -1;
                                                            allCleared &= 1;
                                                        } else {
                                                            allCleared = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            if (allCleared != 0) {
                                                // New gems appear with animation 11 only in cells
                                                // whose sprite has no gem yet.
                                                fillEmptyCells();
                                                for (int row = 0; row < rows; row++) {
                                                    for (int col = 0; col < cols; col++) {
                                                        Animator sprite;
                                                        if ((sprite = cells[row][col].motion).getAction() == -1 && cellGems[row][col] != -1) {
                                                            sprite.setActionAndStage(cellGems[row][col], 11);
                                                        }
                                                    }
                                                }
                                                endPhase = 4;
                                            }
                                            break;
                                        }
                                        if (endPhase == 4) {
                                            int allDropped = 1;
                                            for (int row = 0; row < rows; row++) {
                                                for (int col = 0; col < cols; col++) {
                                                    Animator sprite;
                                                    // Phase 4 waits for every animation 11 to stop, then
                                                    // returns those sprites to animation 0.
                                                    if ((sprite = cells[row][col].motion).getStage() == 11) {
                                                        if (!sprite.isPrimaryActive()) {
                                                            sprite.setStage(0);
                                                            allDropped &= 1;
                                                        } else {
                                                            allDropped = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            if (allDropped != 0) {
                                                setAnimation(3, 2);
                                                endPhase = -1;
                                                changeState(1);
                                            }
                                            break;
                                        }
                                        if (endPhase == 0) {
                                            // End phase 0 waits until stageDiagonal reaches 4, then
                                            // settles the board. stageDiagonal is reset for its next
                                            // use.
                                            if (stageDiagonal < 4) {
                                                stageDiagonal++;
                                                break;
                                            }
                                            changeState(3);
                                            stageDiagonal = 0;
                                            endPhase = -1;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            // Any exception in a play frame is printed and swallowed, so the frame
                            // loop and updateAnimation keep running.
                            System.out.println(new StringBuffer("ERROR ").append(playPhase).append(" EX ").append(ex)
                                    .toString());
                        }
                    }
                    updateAnimation();
                    return;
                }
            case 5:
                {
                    switch (popupPhase) {
                        case 1:
                            // The popup starts a full screen width off the side given by
                            // popupSide.
                            if (popupSide == 1) {
                                popupX = Loadable.textWidth;
                            } else {
                                popupX = -Loadable.textWidth;
                            }
                            popupHeight = 7;
                            popupPhase = 2;
                            break;
                        case 2:
                            if (popupSide == 1) {
                                if (popupX > 0) {
                                    // It slides 40 pixels per frame. Example: width 240 reaches 0
                                    // on the seventh frame.
                                    popupX -= 40;
                                } else {
                                    popupX = 0;
                                    popupPhase = 3;
                                }
                            } else if (popupX < 0) {
                                popupX += 40;
                            } else {
                                popupX = 0;
                                popupPhase = 3;
                            }
                            // A key press while sliding in skips straight to sliding out.
                            if (!Keys.isPressed(4112) && !Keys.isPressed(32)) {
                                break;
                            }
                            popupPhase = 6;
                            break;
                        case 3:
                            if (popupHeight < popupTargetHeight) {
                                // The height may overshoot the target by up to 15 pixels for one
                                // frame before it is clamped.
                                popupHeight += 15;
                            } else {
                                popupHeight = popupTargetHeight;
                                popupPhase = 4;
                            }
                            // A key press while growing skips to shrinking.
                            if (!Keys.isPressed(4112) && !Keys.isPressed(32)) {
                                break;
                            }
                            popupPhase = 5;
                            break;
                        case 4:
                            {
                                GameCore.scrollPanel(textLines, popupTargetHeight - 20, null);
                                if (popupIcon != -1) {
                                    FrameSet iconFrames = AssetTable.frameSets[98];
                                    // Cycles through the icon's frames, wrapping at the frame
                                    // count of animation popupIcon.
                                    popupIconFrame = ++popupIconFrame % iconFrames.frameCount(popupIcon);
                                }
                                switch (currentTip) {
                                    case 2:
                                        // Type 2 is followed by type 4, and type 64 by type 128.
                                        if (Keys.isPressed(4144)) {
                                            startTip(4, true);
                                        }
                                        break;
                                    case 4:
                                        // popupWaiting stays set until type 4 is dismissed.
                                        popupWaiting = true;
                                        if (Keys.isPressed(4144)) {
                                            popupPhase = 5;
                                            popupWaiting = false;
                                        }
                                        break;
                                    case 8:
                                        if (Keys.isPressed(4144)) {
                                            popupPhase = 5;
                                        }
                                        break;
                                    case 64:
                                        if (Keys.isPressed(4144)) {
                                            startTip(128, true);
                                        }
                                        break;
                                    case 4096:
                                    case 524288:
                                    case 1048576:
                                    case 2097152:
                                        // Award popups can also be closed with the back key.
                                        if (!Keys.isPressed(4144) && !Keys.isPressed(524352)) {
                                            break;
                                        }
                                        popupPhase = 5;
                                        break;
                                    default:
                                        if (Keys.isPressed(4144)) {
                                            popupPhase = 5;
                                        }
                                        break;
                                }
                                break;
                            }
                        case 5:
                            if (popupHeight > 7) {
                                popupHeight -= 15;
                                break;
                            }
                            popupHeight = 7;
                            // With tipChained the popup grows again with its new content instead
                            // of sliding out.
                            if (tipChained) {
                                tipChained = false;
                                popupPhase = 3;
                                break;
                            }
                            popupPhase = 6;
                            break;
                        case 6:
                            if (popupSide == 1) {
                                if (popupX < Loadable.textWidth) {
                                    popupX += 40;
                                    break;
                                }
                                advanceState();
                                break;
                            }
                            if (popupX > -Loadable.textWidth) {
                                popupX -= 40;
                                break;
                            }
                            advanceState();
                            break;
                        default:
                            break;
                    }
                    // Counts every frame spent in the popup state, whatever the phase.
                    popupTicks++;
                    return;
                }
            case 6:
                {
                    // a fixed key sequence entered in the pause menu opens state 19
                    int cheatKey;
                    // The expected key advances the sequence, and any other key resets it.
                    if (Keys.isPressed(cheatKey = cheatKeys[cheatProgress])) {
                        cheatProgress++;
                        if (cheatProgress == cheatLength) {
                            cheatProgress = 0;
                            applyState(19);
                        }
                    } else if (Keys.isPressed(~cheatKey)) {
                        cheatProgress = 0;
                    }
                    if (Keys.isPressed(32770)) {
                        // Menu navigation wraps in both directions.
                        pauseMenuIndex = (pauseMenuIndex + 1) % menuIds.length;
                        return;
                    }
                    if (Keys.isPressed(513)) {
                        pauseMenuIndex = (pauseMenuIndex + menuIds.length - 1) % menuIds.length;
                        return;
                    }
                    if (!Keys.isPressed(4112) && !Keys.isPressed(32)) {
                        if (Keys.isPressed(524352)) {
                            applyState(4);
                            return;
                        }
                        break;
                    }
                    // Items are matched by id, not by position, so the order of menuIds can
                    // change without touching this code.
                    if (menuIds[pauseMenuIndex] == 10) {
                        applyState(4);
                        return;
                    }
                    if (menuIds[pauseMenuIndex] == 516) {
                        applyState(15);
                        return;
                    }
                    if (menuIds[pauseMenuIndex] == 13) {
                        // Confirm type 6 restarts the level, 7 returns to the menu, and 8 returns
                        // to the menu screen for the current game mode.
                        this.confirmKind = 6;
                        applyState(12);
                        return;
                    }
                    if (menuIds[pauseMenuIndex] == 57) {
                        applyState(14);
                        return;
                    }
                    if (menuIds[pauseMenuIndex] == 58) {
                        applyState(16);
                        return;
                    }
                    if (menuIds[pauseMenuIndex] == 9) {
                        this.confirmKind = 7;
                        applyState(12);
                        return;
                    }
                    if (menuIds[pauseMenuIndex] == 595) {
                        this.confirmKind = 8;
                        applyState(12);
                        return;
                    }
                    break;
                }
            case 7:
                handleInput();
                return;
            case 8:
                return;
            case 9:
                updateMenu();
                return;
            case 10:
                stepPhase();
                updateAnimation();
                return;
            case 11:
                updatePhase2();
                updateAnimation();
                updateSpeech();
                return;
            case 12:
                {
                    switch (confirmKind) {
                        case 6:
                            if (Keys.isPressed(4144)) {
                                GameCore.returnState = 7;
                                restart();
                                break stateSwitch;
                            }
                            // Back from any confirmation returns to the pause menu.
                            if (Keys.isPressed(524352)) {
                                applyState(6);
                                break stateSwitch;
                            }
                            break;
                        case 7:
                            if (Keys.isPressed(4144)) {
                                GameCore.returnState = 7;
                                GameCore.startMenu();
                                break stateSwitch;
                            }
                            if (Keys.isPressed(524352)) {
                                applyState(6);
                                break stateSwitch;
                            }
                            break;
                        case 8:
                        case 9:
                            if (Keys.isPressed(4144)) {
                                // Modes with no matching branch leave GameCore.returnState unchanged.
                                if (mode == 0) {
                                    GameCore.returnState = 8;
                                } else if (mode == 3) {
                                    GameCore.returnState = 17;
                                } else if (mode == 1 || mode == 2) {
                                    GameCore.returnState = 15;
                                }
                                GameCore.startMenu();
                                break stateSwitch;
                            }
                            if (Keys.isPressed(524352)) {
                                applyState(6);
                                break stateSwitch;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 14:
                if (Keys.isPressed(32770)) {
                    optionMenuIndex = (optionMenuIndex + 1) % optionItemIds.length;
                    return;
                }
                if (Keys.isPressed(513)) {
                    optionMenuIndex = (optionMenuIndex + optionItemIds.length - 1) % optionItemIds.length;
                    return;
                }
                if (!Keys.isPressed(4112) && !Keys.isPressed(32)) {
                    if (Keys.isPressed(524352)) {
                        applyState(6);
                        return;
                    }
                    break;
                }
                if (optionItemIds[optionMenuIndex] == 23) {
                    GameCore.setSoundOn(!GameCore.isSoundOn());
                    // Turning sound on plays a sound and turning it off stops playback, as
                    // immediate feedback.
                    if (GameCore.isSoundOn()) {
                        GameCore.playSound((short) 10, 1);
                    } else {
                        GameCore.stopAudio();
                    }
                }
                if (optionItemIds[optionMenuIndex] == 476) {
                    GameCore.setSfxOn(!GameCore.isSfxOn());
                }
                if (optionItemIds[optionMenuIndex] == 24) {
                    GameCore.setMusicOn(!GameCore.isMusicOn());
                    // Turning vibration on gives a 100 ms vibration as feedback.
                    if (GameCore.isMusicOn()) {
                        GameCore.setVolume(100);
                        return;
                    }
                }
                break;
            case 15:
                if (Keys.isPressed(524352)) {
                    applyState(6);
                    return;
                }
                break;
            case 16:
                drawBonusPanel();
                return;
            case 17:
                updateAnimation();
                return;
            case 18:
                drawStoryPanel();
                break;
            case 19:
                handleMenuInput();
                return;
            default:
                break;
        }
    }

   private void updateMenu() {
      // confirmKind 9 means the popup opened below is showing. Only its two keys are checked, and the
      // rest of the menu is skipped.
      if (this.confirmKind == 9) {
         if (Keys.isPressed(4144)) {
            if (this.mode == 2) {
               GameCore.returnState = 15;

            } else if (this.mode == 3) {
               // Level 11 awards badge 3 and resets menuIndex only the first time. returnState
               // becomes 17 in mode 3 either way.
               if (this.levelIndex == 11
                  && !GameCore.hasBadge(3, false)) {
                  GameCore.returnState = 17;
                  GameCore.setBadge(3, true);
                  GameCore.menuIndex = -1;
               }

               GameCore.returnState = 17;
            }

            GameCore.startMenu();

         } else if (Keys.isPressed(524352)) {
            GameCore.setSelection((byte)0, (byte)3);
            this.confirmKind = -1;
         }
         return;
      } else if (this.mode == 2) {
         // Screen height minus 117; a height of 320 gives 203.
         GameCore.scrollPanelWithNumber(this.textLines, GameCore.screenHeight - 32 - 15 - 70, -1);

      } else if (this.countUpOffset < 0) {
         // countUpOffset moves toward 0 by countUpStep each call and is clamped there. countUpStep is
         // cleared so the movement stops, and the selection is reset once on arrival.
         this.countUpOffset += this.countUpStep;
         if (this.countUpOffset >= 0) {
            this.countUpOffset = 0;
            this.countUpStep = 0;
            GameCore.setSelection((byte)0, (byte)-1);
         }
      }

      // The confirm key counts only once countUpOffset reaches 0; before that, the press falls to
      // the else branch.
      if (this.countUpOffset == 0 && Keys.isPressed(4144)) {
         if (this.noNextLevel) {
            GameCore.startMenu();
            return;
         }

         if ((this.mode == 2 || this.mode == 3) && !this.noNextLevel) {
            this.applyState(18);
            return;
         }
      } else {
         // Only selection column 3 opens the popup; confirmKind 9 then routes later calls to the branch
         // above.
         if (Keys.isPressed(524352) && GameCore.selectionColumn == 3) {
            GameCore.setSelection((byte)0, (byte)1);
            this.dialogLines = GameCore.wrapTextWithNumber(
               GameCore.screenWidth,
               GameCore.screenHeight >> 1,
               14,
               15,
               0,
               3,
               false,
               -1
            );
            this.confirmKind = 9;
         }
      }
   }

   private void updateStage() {
      // Screen height minus 99; a height of 320 gives 221.
      int judge = GameCore.screenHeight
         - 32
         - 15
         - 12
         - 40;
      GameCore.scrollPanel(this.goalLines, judge, this.titleText);
      int index;
      // The stage is prepared one step per call; loadStep holds the current step.
      switch (this.loadStep) {
         case 0:
            index = -1;
            short presetId = -1;
            // Table strides differ per mode. characterResources has 4 entries per level index: the
            // readGrid id is at +3, and the readLevelMap id is at +1 or +2. enemyResources has 3
            // entries: stage data, rows, then preset. itemResources and levelResources have 2: stage
            // data, then rows.
            if (this.mode == 1) {
               this.readBonusGoal(this.levelIndex);
               index = characterResources[this.worldIndex][(this.levelIndex << 2) + 3];
            } else if (this.mode == 2) {
               index = enemyResources[this.worldIndex][this.levelIndex * 3 + 1];
               presetId = enemyResources[this.worldIndex][this.levelIndex * 3 + 2];
            } else if (this.mode == 3) {
               index = itemResources[(this.levelIndex << 1) + 1];
            } else if (this.mode == 0) {
               index = levelResources[(this.slot << 1) + 1];
            }

            byte[][] cellTypes;
            if ((cellTypes = readGrid(index)) != null) {
               judge = cellTypes.length;
               index = cellTypes[0].length;
               this.rows = judge;
               this.cols = index;
               this.cells = new Actor[this.rows][this.cols];
               this.cellGems = new byte[this.rows][this.cols];
               this.cellMatchFlags = new int[this.rows][this.cols];
               this.rowMarkMasks = new int[this.rows];
               // Centres the board at 22 px per column. The subtraction binds before the shift, so
               // width 240 with 8 columns gives (240 - 176) >> 1 = 32.
               boardOriginX = GameCore.screenWidth - this.cols * 22 >> 1;
               boardOriginY = 45;

               for (int i = 0; i < this.rows; i++) {
                  for (int j = 0; j < this.cols; j++) {
                     // -1 marks a cell with no gem type chosen yet.
                     this.cellGems[i][j] = -1;
                  }

                  this.rowMarkMasks[i] = 0;
               }
            }

            if (presetId != -1) {
               // A preset replaces the freshly filled -1 array as a whole.
               this.cellGems = readGrid(presetId);
            }

            this.specialCellCount = 0;
            this.extraDropCount = 0;

            for (int i = 0; i < this.rows; i++) {
               for (int j = 0; j < this.cols; j++) {
                  byte value = cellTypes[i][j];
                  this.cells[i][j] = new Actor(i, j);
                  (this.cells[i][j]).action = value;
                  this.cellMatchFlags[i][j] = 0;
                  // In mode 0 with stageIndex 0 or 3, flag 32 cells become action 0 and are not counted
                  // in specialCellCount.
                  if (hasAnyByteFlag(value, 32)) {
                     if (this.mode == 0
                        && (this.stageIndex == 0 || this.stageIndex == 3)) {
                        (this.cells[i][j]).action = 0;
                     } else {
                        this.specialCellCount++;
                        // The event is queued only when its bit is set in enabledTips and not yet in
                        // shownTips. The event id is that same bit, 0x4000 = 16384. Its
                        // point is the cell's draw position plus 11, half the 22 px cell.
                        if ((enabledTips & 0x4000) != 0
                           && (shownTips & 0x4000) == 0) {
                           int[] event = new int[3];
                           event[1] = this.cells[i][j].drawX + 11;
                           event[2] = this.cells[i][j].drawY + 11;
                           event[0] = 16384;
                           this.queueTip(event);
                        }
                     }
                  } else if (hasAnyByteFlag(value, 4)
                     && (enabledTips & 0x40000) != 0
                     && (shownTips & 0x40000) == 0) {
                     int[] event = new int[3];
                     event[1] = this.cells[i][j].drawX + 11;
                     event[2] = this.cells[i][j].drawY + 11;
                     event[0] = 262144;
                     this.queueTip(event);
                  }
               }
            }

            this.loadStep = 1;
            return;
         case 1:
            index = -1;
            if (this.mode == 1) {
               int entryOffset = 1;
               // Variant 2 reads the +2 column instead of +1.
               if (this.variant == 2) {
                  entryOffset = 2;
               }

               index = characterResources[this.worldIndex][(this.levelIndex << 2) + entryOffset];
            } else if (this.mode == 2) {
               index = enemyResources[this.worldIndex][this.levelIndex * 3];
            } else if (this.mode == 3) {
               index = itemResources[this.levelIndex << 1];
            } else if (this.mode == 0) {
               index = levelResources[this.slot << 1];
            }

            this.readLevelMap(index);
            this.loadStep = 2;
            return;
         case 2:
            // Mode 2 skips generation; its gem types come from the preset rows loaded in step 0.
            if (this.mode != 2) {
               index = 0;
               int countB = 0;
               int count32 = 0;
               int count8 = 0;
               byte[][] groupA = null;
               byte[][] groupB = null;
               byte[][] group8 = null;
               byte[][] group32 = null;

               // Entries flagged 32 go only to group32. Otherwise flag 1 sends an entry to groupA,
               // and to group8 as well when flag 8 is also set. Flag 2 adds the entry to groupB
               // independently of both.
               for (int i = 0; i < this.gemSpecs.length; i++) {
                  if (hasAnyIntFlag(this.gemSpecs[i][0], 32)) {
                     // Each group array grows by one per match and copies the earlier rows over.
                     // The new inner byte[2] arrays are replaced by gemSpecs rows at once.
                     if (++count32 == 1) {
                        group32 = new byte[1][2];
                        group32[0] = this.gemSpecs[i];
                        // group32 holds the same row array as gemSpecs[i], so setting [1] to 1
                        // writes into gemSpecs as well.
                        group32[0][1] = 1;
                     } else {
                        byte[][] temp = group32;
                        group32 = new byte[count32][2];
                        System.arraycopy(temp, 0, group32, 0, count32 - 1);
                        group32[count32 - 1] = this.gemSpecs[i];
                        group32[count32 - 1][1] = 1;
                     }
                  } else if (hasAnyIntFlag(this.gemSpecs[i][0], 1)) {
                     if (++index == 1) {
                        groupA = new byte[1][2];
                        groupA[0] = this.gemSpecs[i];
                     } else {
                        byte[][] temp = groupA;
                        groupA = new byte[index][2];
                        System.arraycopy(temp, 0, groupA, 0, index - 1);
                        groupA[index - 1] = this.gemSpecs[i];
                     }

                     if (hasAnyIntFlag(this.gemSpecs[i][0], 8)) {
                        if (++count8 == 1) {
                           group8 = new byte[1][2];
                           group8[0] = this.gemSpecs[i];
                        } else {
                           byte[][] temp = group8;
                           group8 = new byte[count8][2];
                           System.arraycopy(temp, 0, group8, 0, count8 - 1);
                           group8[count8 - 1] = this.gemSpecs[i];
                        }
                     }
                  }

                  if (hasAnyIntFlag(this.gemSpecs[i][0], 2)) {
                     if (++countB == 1) {
                        groupB = new byte[1][2];
                        groupB[0] = this.gemSpecs[i];
                     } else {
                        byte[][] temp = groupB;
                        groupB = new byte[countB][2];
                        System.arraycopy(temp, 0, groupB, 0, countB - 1);
                        groupB[countB - 1] = this.gemSpecs[i];
                     }
                  }
               }

               if (count8 > 0) {
                  this.fillPool(group8);

                  for (int i = 0; i < this.rows; i++) {
                     for (int j = 0; j < this.cols; j++) {
                        if (hasAnyByteFlag((this.cells[i][j]).action, 4)) {
                           this.cellGems[i][j] = this.drawFromPool();
                        }
                     }
                  }
               }

               if (group32 != null) {
                  // gemFrameBase ends as the smallest id among the flag 32 entries.
                  this.gemFrameBase = group32[0][0];

                  for (int i = 0; i < group32.length; i++) {
                     if (this.gemFrameBase > group32[i][0]) {
                        this.gemFrameBase = group32[i][0];
                     }
                  }
               }

               this.gemSlotCount = count32;
               int cellsPerRow;
               if (count32 > 0) {
                  this.fillPool(group32);
                  cellsPerRow = this.cells[0].length;
                  // spacing is the gap between evenly spread pieces. With 8 columns and 3
                  // pieces it is 2, so origin is 0 or 1 and the targets land near origin + 0, 2
                  // and 5. count32 must not exceed the column count, or the modulo divides by
                  // zero.
                  int spacing = cellsPerRow / count32;
                  int origin = Math.abs(GameCore.random.nextInt()) % spacing;
                  int lastRow = -1;

                  for (int i = 0; i < count32; i++) {
                     int col;
                     do {
                        // Rows are drawn from 0..2 only, so the board needs at least three rows.
                        judge = Math.abs(GameCore.random.nextInt()) % 3;
                        col = origin + i * cellsPerRow / count32;
                        // Jitter is rand % spacing minus half the spacing; with spacing 2 that is
                        // -1 or 0. It is added only when the drawn row differs from the previous
                        // piece's row. The loop retries until the chosen cell isGrounded.
                        if (lastRow != judge) {
                           col += Math.abs(GameCore.random.nextInt()) % spacing
                              - (spacing >> 1);
                           if (col < 0) {
                              col = 0;
                           }

                           if (col > cellsPerRow - 1) {
                              col = cellsPerRow - 1;
                           }

                           if (col < 0) {
                              col = 0;
                           } else if (col >= this.cols) {
                              col = this.cols - 1;
                           }
                        }
                     } while (!this.cells[judge][col].isGrounded());

                     // Remembers this piece's row, so the next piece's jitter depends on whether
                     // it lands in the same row.
                     lastRow = judge;
                     this.cellGems[judge][col] = this.drawFromPool();
                     if ((enabledTips & 1024) != 0 && (shownTips & 1024) == 0) {
                        int[] event = new int[3];
                        event[1] = this.cells[judge][col].drawX + 11;
                        event[2] = this.cells[judge][col].drawY + 11;
                        event[0] = 1024;
                        this.queueTip(event);
                     }
                  }
               }

               // groupA is built before fillEmptyCells, and groupB only after it.
               this.fillPool(groupA);
               this.fillEmptyCells();
               this.fillPool(groupB);
            }

            for (int i = 0; i < this.rows; i++) {
               for (int j = 0; j < this.cols; j++) {
                  (this.cells[i][j])
                     .setMotionAction(this.cellGems[i][j]);
               }
            }

            this.loadStep = 3;
            return;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
            if (this.loadStep == 3) {
               // Step 3 rebuilds the set of needed asset ids from an empty bitmask.
               for (int i = 0; i < this.markedBits.length; i++) {
                  this.markedBits[i] = 0;
               }

               this.markAsset(104);
               this.markAsset(6);
               this.markAsset(0);
               this.markAsset(15);
               this.markAsset(17);
               this.markAsset(18);
               this.markAsset(19);
               this.markAsset(14);
               this.markAsset(34);
               this.markAsset(42);
               this.markAsset(43);
               this.markAsset(44);
               this.markAsset(37);
               this.markAsset(88);
               this.markAsset(98);

               for (int i = 0; i < this.gemSpecs.length; i++) {
                  // Entry ids map to asset ids offset by 45.
                  this.markAsset(45 + this.gemSpecs[i][0]);
               }

               this.backgroundFrame = 0;
               this.boardFrameBase = (byte)(this.levelIndex * 3);
               if (this.mode == 0) {
                  this.backgroundFrameSet = 25;
                  this.boardFrameSet = 31;
               } else if (this.mode == 3) {
                  this.backgroundFrameSet = 25;
                  this.boardFrameSet = 32;
               } else if (this.mode == 2) {
                  // + binds before <<, so this is (worldIndex * 6 + levelIndex) * 2; worldIndex 1 and
                  // levelIndex 2 give 16.
                  this.backgroundFrameSet = (byte)(20 + this.worldIndex);
                  this.boardFrameSet = 97;
                  this.boardFrameBase = (byte)(this.worldIndex * 6
                     + this.levelIndex << 1);
               } else {
                  this.backgroundFrameSet = (byte)(20 + this.worldIndex);
                  this.boardFrameSet = (byte)(26 + this.worldIndex);
               }

               this.markAsset(this.backgroundFrameSet);
               this.markAsset(this.boardFrameSet);
               this.markAsset(33);
               index = 0;

               for (int i = 0; i < this.rows; i++) {
                  for (int j = 0; j < this.cols; j++) {
                     if (hasAnyByteFlag((this.cells[i][j]).action, 4)) {
                        index = 1;
                        // Setting i and j to their bounds leaves both loops at the first match.
                        i = this.rows;
                        j = this.cols;
                     }
                  }
               }

               if (index != 0) {
                  this.markAsset(35);
               }

               if (this.hasAnyCellFlag()) {
                  this.markAsset(38);
                  this.markAsset(41);
               }

               boolean found = false;

               for (int i = 0; i < this.rows; i++) {
                  for (int j = 0; j < this.cols; j++) {
                     if (found = hasAnyByteFlag((this.cells[i][j]).action,
                              64)) {
                        i = this.rows;
                        j = this.cols;
                     }
                  }
               }

               if (found) {
                  this.markAsset(40);
               }

               if (this.specialCellCount > 0) {
                  this.markAsset(36);
               }

               if (this.gemSlotCount > 0) {
                  this.markAsset(79);
                  this.markAsset(80);
               }

               index = 0;

               // The empty loop stops at the first entry whose id is 5, leaving index at 1;
               // otherwise index ends at 0.
               for (int i = 0; i < this.gemSpecs.length && (index = this.gemSpecs[i][0] == GEM_CHAIN ? 1 : 0) == 0; i++) {
               }

               if (index != 0) {
                  this.markAsset(81);
               }

               if (hasAnyFlag(this.levelType, 16512)) {
                  this.markAsset(9);
                  this.markAsset(16);
               }

               if (this.isVersusLevel()) {
                  this.markAsset(39);
                  if (hasAnyFlag(this.levelType, 1024)) {
                     this.markAsset(89);
                  } else if (hasAnyFlag(this.levelType, 2048)) {
                     this.markAsset(90);
                  } else if (hasAnyFlag(this.levelType, 4096)) {
                     this.markAsset(91);
                  }
               }

               shopLastIndex = GameCore.highestTier();
               if (this.hasAnyEntry()) {
                  this.markAsset(11);
               }

               if (hasTwoEntries() || this.hasAnyCellFlag()) {
                  this.markAsset(12);
               }

               if (hasThreeEntries()) {
                  this.markAsset(13);
               }

               // Every id in 0..104 that was not marked above is unloaded now. The marked ids keep
               // their bits so steps 4..11 load them. The i < 256 test never limits the loop,
               // since 105 is smaller.
               for (int i = 0; i < 256 && i < 105; i++) {
                  if (!this.isAssetMarked(i)) {
                     AssetTable.unloadFrameSet(i);
                     this.unmarkAsset(i);
                  }
               }

               // Set 33 is unloaded here while its mark stays set, so a later step passes it to
               // ensureTileLoaded again.
               AssetTable.unloadFrameSet(33);
            } else if (this.loadStep >= 4 && this.loadStep < 11) {
               // Steps 4 to 10 each load 13 ids: step 4 covers 0..12 and step 10 covers 78..90.
               // Step 11 takes the rest, 91..104. Each loaded id is unmarked, so markedBits is
               // empty once step 11 ends.
               judge = (index = (this.loadStep - 4) * 13)
                  + 13;

               for (int i = index; i < judge; i++) {
                  if (this.isAssetMarked(i)) {
                     ensureTileLoaded(i);
                     this.unmarkAsset(i);
                  }
               }
            } else if (this.loadStep == 11) {
               index = (this.loadStep - 4) * 13;

               for (int i = index; i < 105; i++) {
                  if (this.isAssetMarked(i)) {
                     ensureTileLoaded(i);
                     this.unmarkAsset(i);
                  }
               }
            }

            this.loadStep++;
            return;
         case 12:
            // Audio is stopped before the level slots start.
            GameCore.stopAudio();
            GameCore.loadSound((short)1);
            GameCore.loadSound((short)5);
            GameCore.loadSound((short)6);
            GameCore.loadSound((short)7);
            GameCore.loadSound((short)10);
            GameCore.loadSound((short)11);
            GameCore.loadSound((short)13);
            this.loadStep = 13;
            return;
         case 13:
            // Step 13 only spends one call before step 14 runs.
            this.loadStep = 14;
            return;
         case 14:
            if (this.mode != 1 || this.variant == 2) {
               this.rewardAlreadyGiven = true;
            } else {
               this.rewardAlreadyGiven = GameCore.isFlagSet(this.worldIndex,
                  1);
            }

            // Resets per-game state before play; the static secondPlayerTurn and aiMoved are cleared
            // too.
            this.timeUp = false;
            this.gaugeAction = -1;
            this.otherCursorRow = 4;
            this.otherCursorCol = 4;
            this.otherPrevRow = 4;
            this.otherPrevCol = 4;
            this.aiTargetRow = -1;
            this.aiTargetCol = -1;
            this.aiDirection = 0;
            this.aiTick = 0;
            secondPlayerTurn = false;
            aiMoved = false;
            this.initialTime = 0;
            this.playerOneCells = 0;
            this.playerTwoCells = 0;
            this.experience = 0;
            this.specialGemsRemoved = 0;
            this.crushCount = 0;
            this.extraDropCount = 0;
            this.gemSlotMask = 0;
            this.bannerKind = -1;
            this.skipGaugeAction = false;
            this.endPhase = -1;
            this.playerScore = 0;
            this.gemBonus = 0;
            this.chainGemCount = 0;
            this.mochiGemCount = 0;
            this.maxCombo = 0;
            this.currentCombo = 0;
            this.matchedCount = 0;
            this.specialMatchedCount = 0;
            if (this.mode != 2) {
               // selCol lies in cols/2 .. cols/2 + cols/2 - 2, so 8 columns give 4..6; selRow
               // works the same way. Rows and columns must both be at least 4, or the modulo
               // divides by zero. The loop retries until the cell is not free and has a motion
               // action.
               do {
                  this.selCol = (this.cols >> 1)
                     + Math.abs(GameCore.random.nextInt())
                        % (this.cols / 2 - 1);
                  this.selRow = (this.rows >> 1)
                     + Math.abs(GameCore.random.nextInt())
                        % (this.rows / 2 - 1);
               } while ((this.cells[this.selRow][this.selCol]).isFree()
                  || (this.cells[this.selRow][this.selCol]).motion.getAction() == -1);
            }

            this.cursorFrame = 0;
            this.placeState = 0;
            this.cursorOffsetX = 0;
            this.cursorOffsetY = 0;
            this.pickRow = -1;
            this.pickCol = -1;
            this.stageStep = 0;
            this.levelClock = 0L;
            // timeLimit * 7 / 84 is a twelfth, done in long arithmetic: 120000 gives 10000.
            this.segmentTime = (int)(this.timeLimit * 7L / 84L);
            this.clockTickPhase = 0L;
            this.hintIdleTime = 0L;
            this.gaugeTime = 0L;
            this.warningTime = 0L;
            this.freezeTime = 0L;
            this.hintEffectsShown = false;
            this.freezeActive = false;
            this.hintItemActive = false;
            this.animating = false;
            this.cursorMoving = false;
            this.timeWarningBlink = false;
            this.timeLeft = 15000L;
            this.playMillis = 0L;
            this.bonusTime = 0L;
            this.comboAnimOn = false;
            this.itemUsed = false;
            this.coins = GameCore.getCoins();
            shopLastIndex = GameCore.highestTier();
            resultValues = new int[11];
            resultStats = new int[11];

            // All resultStats start at -1 except entries 3, 4 and 5, which start at 0.
            for (int i = 0; i < resultStats.length; i++) {
               resultStats[i] = -1;
            }

            resultStats[3] = 0;
            resultStats[5] = 0;
            resultStats[4] = 0;
            if (this.mode == 2) {
               // Each of the 3 history rows holds 2 * rows + 2 longs; 8 rows give 18.
               this.undoHistory = new long[3][(this.rows
                              << 1)
                     + 2];
               this.undoCount = 0;
               this.goalProgress = 0;
            } else if (this.mode == 3) {
               // playMillis was just zeroed, so the text starts as "00:00". The format is mm:ss
               // with zero padding, e.g. 75000 ms gives "01:15".
               index = Math.max(0,
                  (int)(this.playMillis / 1000L));
               int minutes = index / 60;
               index %= 60;
               this.timeText = new Text(
                  new StringBuffer().append(minutes < 10 ? "0" : "")
                     .append(minutes)
                     .append(":")
                     .append(index < 10 ? "0" : "")
                     .append(index)
                     .toString());
            }

            this.sweepTimer = 0L;
            this.sweepDiagonal = 0;
            this.sweepFlags = 0;
            // sweepFlags is a bit set. Bits 1 and 2 come together from levelType bit 128, 4
            // from the flag 5 test, 8 when an entry has flag 256, and 16 when specialCellCount is
            // positive.
            if (hasAnyFlag(this.levelType, 128)) {
               this.sweepFlags |= 1;
               this.sweepFlags |= 2;
            }

            if (hasAnyFlag(this.levelType, 5)) {
               this.sweepFlags |= 4;
            }

            if (this.hasBonusEntry()) {
               this.sweepFlags |= 8;
            }

            if (this.specialCellCount > 0) {
               this.sweepFlags |= 16;
            }

            this.setSoftKeyEnabled(false);
            this.setFreezeState((byte)-1);
            this.setWarningState((byte)0);
            // effectList is static and kept between games; clearing next empties its chain.
            if (effectList == null) {
               effectList = new BattleEffect();
            }

            effectList.next = null;
            this.comboAnim = new Sequencer();
            this.freezeAnim = new Sequencer();
            if (hasAnyFlag(this.levelType, 128)) {
               this.clockAnim = new Sequencer();
            }

            // Only steps 14 and 15 break out to the selection and key check below; every other
            // step returns.
            this.loadStep = 15;
            break;
         case 15:
            break;
         default:
            return;
      }

      GameCore.setSelection((byte)0, (byte)-1);
      if (Keys.isPressed(4144)) {
         this.applyState(3);
      }
   }

   // Asset ids are kept as single bits in markedBits.
   private void markAsset(int index) {
      // The word is index / 32 and the bit is index % 32, so id 45 sets bit 13 of word 1. Ids up
      // to 104 need four ints.
      int n = index / 32;
      index %= 32;
      markedBits[n] |= 1 << index;
   }

   private void unmarkAsset(int index) {
      int n = index / 32;
      index %= 32;
      markedBits[n] &= ~(1 << index);
   }

   private boolean isAssetMarked(int index) {
      int n = index / 32;
      int shift = index % 32;
      return (markedBits[n] & 1 << shift) != 0;
   }

   /**
    * Loads a frame set only when its slot is null, so repeated calls for the same id do nothing
    * more.
    */
   private static void ensureTileLoaded(int index) {
      if (AssetTable.frameSets[index] == null) {
         AssetTable.loadFrameSet(index);
      }
   }

   private boolean isVersusLevel() {
      return hasAnyFlag(this.levelType, 4);
   }

   /**
    * True if any cell's action passes hasAnyByteFlag with 24; the scan stops at the first match.
    */
   private boolean hasAnyCellFlag() {
      boolean result = false;

      for (int i = 0; i < this.rows; i++) {
         for (int j = 0; j < this.cols; j++) {
            if (result = hasAnyByteFlag((this.cells[i][j]).action, 24)) {
               i = this.rows;
               j = this.cols;
            }
         }
      }

      return result;
   }

   /**
    * True at the first entry with flag 256; false for an empty gemSpecs.
    */
   private boolean hasBonusEntry() {
      for (int i = 0; i < this.gemSpecs.length; i++) {
         if (hasAnyIntFlag(this.gemSpecs[i][0], 256)) {
            return true;
         }
      }

      return false;
   }

   // Each entry of spec is {gem, count}; the pool holds every gem count times.
   private void fillPool(byte[][] spec) {
      int total = 0;

      for(int n = 0; n < spec.length; ++n) {
         total += spec[n][1];
      }

      this.gemPool = new byte[total];
      // poolIndex marks the last undrawn slot of the current round; draws move from the end
      // downward.
      this.poolIndex = total - 1;
      int pos = 0;

      for(int n = 0; n < spec.length; ++n) {
         byte gem = spec[n][0];
         byte count = spec[n][1];

         for(byte c = 0; c < count; ++c) {
            this.gemPool[pos++] = gem;
         }
      }

   }

   private byte drawFromPool() {
      byte drawn;
      // When only slot 0 is left, it is handed out and the index jumps back to the end. So every
      // slot is drawn exactly once per round before any repeats. The pool must hold at least one
      // gem.
      if(this.poolIndex == 0) {
         drawn = this.gemPool[this.poolIndex];
         this.poolIndex = this.gemPool.length - 1;
      } else {
         // pick lies in 0..poolIndex-1, so the returned slot is always swapped with a different,
         // earlier slot.
         int pick = Math.abs(GameCore.random.nextInt()) % this.poolIndex;
         byte swap = this.gemPool[this.poolIndex];
         this.gemPool[this.poolIndex] = this.gemPool[pick];
         this.gemPool[pick] = swap;
         drawn = this.gemPool[this.poolIndex];
         --this.poolIndex;
      }

      return drawn;
   }

   private void fillEmptyCells() {
      boolean noMoves;
      do {
         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               Actor cell = this.cells[row][col];
               if(this.cellGems[row][col] == -1 && cell.isGrounded()) {
                  byte gem;
                  boolean verticalRun;
                  boolean horizontalRun;

                  // Draw until the gem fits the cell below it and does not form a ready-made run of three.
                  do {
                     boolean fits;
                     do {
                        // Every rejected draw still uses up a pool slot, so the gems placed are
                        // not exactly one pool round.
                        gem = this.drawFromPool();
                        // Gems with flag 16 or 128 are refused on the bottom row and above a cell
                        // whose action is -1. Gems with flag 64 or 128 are refused above a cell
                        // whose action has flag 8.
                        fits = !this.hasEnough(gem)
                              && (!(hasAnyIntFlag(gem, 16) && (row >= this.rows - 1 || this.cells[row + 1][col].action == -1))
                              & !(hasAnyIntFlag(gem, 64) && row < this.rows - 1 && hasAllByteFlags(this.cells[row + 1][col].action, 8))
                              & !(hasAnyIntFlag(gem, 128) && row < this.rows - 1 && hasAllByteFlags(this.cells[row + 1][col].action, 8))
                              & !(hasAnyIntFlag(gem, 128) && (row >= this.rows - 1 || this.cells[row + 1][col].action == -1)));
                     } while(!fits);

                     // The three tests cover the new gem being the bottom, middle or top of a
                     // vertical three. Cells both above and below are read.
                     verticalRun = row > 1 && gem == this.cellGems[row - 1][col] && gem == this.cellGems[row - 2][col]
                           || row > 0 && row < this.rows - 1 && gem == this.cellGems[row - 1][col] && gem == this.cellGems[row + 1][col]
                           || row < this.rows - 2 && gem == this.cellGems[row + 1][col] && gem == this.cellGems[row + 2][col];
                     // Same for the gem being the right, middle or left end of a horizontal three.
                     horizontalRun = col > 1 && gem == this.cellGems[row][col - 1] && gem == this.cellGems[row][col - 2]
                           || col > 0 && col < this.cols - 1 && gem == this.cellGems[row][col - 1] && gem == this.cellGems[row][col + 1]
                           || col < this.cols - 2 && gem == this.cellGems[row][col + 1] && gem == this.cellGems[row][col + 2];
                  } while(verticalRun || horizontalRun);

                  this.cellGems[row][col] = gem;
                  this.addCount(gem, 1);
               }
            }
         }

         // If the refilled board offers no move, every grounded cell without gem flag 32 is
         // cleared and the board is refilled. The loop ends only once findPossibleMoves succeeds.
         noMoves = !this.findPossibleMoves();
         if(noMoves) {
            this.resetCells(true);
         }
      } while(noMoves);

   }

   private void resetCells(boolean clear) {
      this.chainGemCount = 0;
      this.mochiGemCount = 0;

      for(int row = 0; row < this.rows; ++row) {
         for(int col = 0; col < this.cols; ++col) {
            // Gems carrying flag 32 survive a reset in either mode.
            if(this.cells[row][col].isGrounded() & !hasAnyIntFlag(this.cellGems[row][col], 32)) {
               if(clear) {
                  this.cells[row][col].reset(row, col);
                  this.cellGems[row][col] = -1;
               } else {
                  // With clear false, the gems stay and only each cell's motion is restarted.
                  this.cells[row][col].motion.setStage(10);
               }
            }
         }
      }

   }

   // Walks one line from (startCol, startRow) and returns a bit mask of the positions in runs of three or more.
   private int scanLine(int startCol, int startRow, int stepCol, int stepRow, byte[][] board) {
      // A start outside the board gives 0. Mask bits are indexed by column for a horizontal scan
      // and by row for a vertical one, so lines must fit in an int.
      if(startCol >= 0 && startCol < this.cols && startRow >= 0 && startRow < this.rows) {
         byte runLength = 1;
         byte current = board[startRow][startCol];
         int mask;
         if(stepCol != 0) {
            mask = 1 << startCol;
         } else {
            mask = 1 << startRow;
         }

         int col = startCol + stepCol;
         int row = startRow + stepRow;

         do {
            byte previous = current;
            current = board[row][col];
            // A cell joins the run only if it matches the previous gem, its action has flag 1, and
            // neither gem is -1.
            if(previous == current && hasAllByteFlags(this.cells[row][col].action, 1) && previous != -1 && current != -1) {
               ++runLength;
               if(stepCol != 0) {
                  mask |= 1 << col;
               } else {
                  mask |= 1 << row;
               }
            } else {
               // A run shorter than three is erased: col - stepCol * back walks back over exactly
               // the runLength cells just ended. Example: A A A B B C across six columns keeps
               // bits 0 to 2. It erases the B pair at 3 and 4 and the lone C at 5, returning 7.
               if(runLength < 3) {
                  for(int back = 1; back <= runLength; ++back) {
                     if(stepCol != 0) {
                        mask &= ~(1 << col - stepCol * back);
                     } else {
                        mask &= ~(1 << row - stepRow * back);
                     }
                  }
               }

               if(stepCol != 0) {
                  mask |= 1 << col;
               } else {
                  mask |= 1 << row;
               }

               runLength = 1;
            }

            col += stepCol;
            row += stepRow;
         } while(col >= 0 && col < this.cols && row >= 0 && row < this.rows);

         // After the loop, col and row sit one past the edge, so the same walk erases a short
         // final run.
         if(runLength < 3) {
            for(int back = 1; back <= runLength; ++back) {
               if(stepCol != 0) {
                  mask &= ~(1 << col - stepCol * back);
               } else {
                  mask &= ~(1 << row - stepRow * back);
               }
            }
         }

         return mask;
      } else {
         return 0;
      }
   }

   private boolean trySwap() {
      // Accepts any target within one row and one column of the selection.
      if(this.selCol >= this.pickCol - 1 && this.selCol <= this.pickCol + 1 && this.selRow >= this.pickRow - 1 && this.selRow <= this.pickRow + 1) {
         this.rowMarkMasks = new int[this.rows];
         byte selectedGem = this.cellGems[this.pickRow][this.pickCol];
         // The swap is tentative: both gems are put back before returning, so the board is
         // unchanged. rowMarkMasks, cellMatchFlags and the counters set by evaluateMatches keep their new
         // values.
         byte targetGem = this.cellGems[this.selRow][this.selCol];
         this.cellGems[this.pickRow][this.pickCol] = targetGem;
         this.cellGems[this.selRow][this.selCol] = selectedGem;
         boolean matched;
         if(matched = this.evaluateMatches(0)) {
            int low;
            int high;
            if(this.selCol == this.pickCol) {
               if(this.selRow < this.pickRow) {
                  low = this.selRow;
                  high = this.pickRow;
               } else {
                  low = this.pickRow;
                  high = this.selRow;
               }

               // Flag 16 is kept only on matched cells. Each such cell also puts flag 16 on the
               // swapped cell on its side: cells at or above low mark (low, selCol), and cells
               // at or below high mark (high, selCol).
               for(int row = 0; row < this.rows; ++row) {
                  for(int col = 0; col < this.cols; ++col) {
                     if((this.cellMatchFlags[row][col] & MATCH_FLAG) != 0) {
                        this.cellMatchFlags[row][col] &= -17;
                        if((this.rowMarkMasks[row] & 1 << col) != 0) {
                           if(row < low) {
                              this.cellMatchFlags[row][col] |= MATCH_FLAG;
                              this.cellMatchFlags[low][this.selCol] |= MATCH_FLAG;
                           } else if(row == low) {
                              if(col < this.selCol) {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                                 this.cellMatchFlags[row][this.selCol] |= MATCH_FLAG;
                              } else if(col == this.selCol) {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                              } else {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                                 this.cellMatchFlags[row][this.selCol] |= MATCH_FLAG;
                              }
                           } else if(row > high) {
                              this.cellMatchFlags[row][col] |= MATCH_FLAG;
                              this.cellMatchFlags[high][this.selCol] |= MATCH_FLAG;
                           } else if(row == high) {
                              if(col < this.selCol) {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                                 this.cellMatchFlags[row][this.selCol] |= MATCH_FLAG;
                              } else if(col == this.selCol) {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                              } else {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                                 this.cellMatchFlags[row][this.selCol] |= MATCH_FLAG;
                              }
                           }
                        }
                     }
                  }
               }
            } else {
               if(this.selCol < this.pickCol) {
                  low = this.selCol;
                  high = this.pickCol;
               } else {
                  low = this.pickCol;
                  high = this.selCol;
               }

               // Same rule for a horizontal swap, mirrored onto selRow. Cells at or left of low
               // mark (selRow, low), and cells at or right of high mark (selRow, high).
               for(int row = 0; row < this.rows; ++row) {
                  for(int col = 0; col < this.cols; ++col) {
                     if((this.cellMatchFlags[row][col] & MATCH_FLAG) != 0) {
                        this.cellMatchFlags[row][col] &= -17;
                        if((this.rowMarkMasks[row] & 1 << col) != 0) {
                           if(col < low) {
                              this.cellMatchFlags[row][col] |= MATCH_FLAG;
                              this.cellMatchFlags[this.selRow][low] |= MATCH_FLAG;
                           } else if(col == low) {
                              if(row < this.selRow) {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                                 this.cellMatchFlags[this.selRow][col] |= MATCH_FLAG;
                              } else if(row == this.selRow) {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                              } else {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                                 this.cellMatchFlags[this.selRow][col] |= MATCH_FLAG;
                              }
                           } else if(col > high) {
                              this.cellMatchFlags[row][col] |= MATCH_FLAG;
                              this.cellMatchFlags[this.selRow][high] |= MATCH_FLAG;
                           } else if(col == high) {
                              if(row < this.selRow) {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                                 this.cellMatchFlags[this.selRow][col] |= MATCH_FLAG;
                              } else if(row == this.selRow) {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                              } else {
                                 this.cellMatchFlags[row][col] |= MATCH_FLAG;
                                 this.cellMatchFlags[this.selRow][col] |= MATCH_FLAG;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         this.cellGems[this.pickRow][this.pickCol] = selectedGem;
         this.cellGems[this.selRow][this.selCol] = targetGem;
         return matched;
      } else {
         return false;
      }
   }

   /**
    * rowMarkMasks must already hold rows entries. With no run anywhere, returns false having zeroed
    * rowMarkMasks and leaving cellMatchFlags and counters untouched. Pass 1 counts gem 15 as an ordinary
    * match.
    */
   private boolean evaluateMatches(int pass) {
      for(int row = 0; row < this.rows; ++row) {
         this.rowMarkMasks[row] = 0;
      }

      int[] colMatches = new int[this.cols];
      int[] rowMatches = new int[this.rows];
      boolean colFound = false;
      boolean rowFound = false;

      for(int col = 0; col < this.cols; ++col) {
         colMatches[col] = this.scanLine(col, 0, 0, 1, this.cellGems);
         colFound |= colMatches[col] != 0;
      }

      for(int row = 0; row < this.rows; ++row) {
         rowMatches[row] = this.scanLine(0, row, 1, 0, this.cellGems);
         rowFound |= rowMatches[row] != 0;
      }

      if(rowFound | colFound) {
         this.matchedCount = 0;
         this.specialMatchedCount = 0;

         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               // A cell is matched if it lies in a run in its row or in its column.
               this.rowMarkMasks[row] |= rowMatches[row] & 1 << col | ((colMatches[col] & 1 << row) != 0 ? 1 : 0) << col;
               if((this.rowMarkMasks[row] & 1 << col) != 0) {
                  // Cells whose action has flag 4 get flags 128 and 16 and are left out of both
                  // counts.
                  if(hasAllByteFlags(this.cells[row][col].action, 4)) {
                     this.cellMatchFlags[row][col] |= 128;
                     this.cellMatchFlags[row][col] |= MATCH_FLAG;
                  } else if(this.cellGems[row][col] == 15 && pass != 1) {
                     ++this.specialMatchedCount;
                  } else {
                     ++this.matchedCount;
                  }

                  this.cellMatchFlags[row][col] |= MATCH_FLAG;
               } else {
                  this.cellMatchFlags[row][col] = 0;
               }
            }
         }

         this.matchRowMask = new int[this.rows];
         System.arraycopy(this.rowMarkMasks, 0, this.matchRowMask, 0, this.rows);
         boolean valid = true;
         // With freezeActive set, only validity is reported: rowMarkMasks and cellMatchFlags are
         // wiped. In pass 0 the swap is valid only if one of the two swapped cells is matched.
         if(this.freezeActive) {
            if(pass == 0) {
               valid = (this.rowMarkMasks[this.pickRow] & 1 << this.pickCol) != 0 || (this.rowMarkMasks[this.selRow] & 1 << this.selCol) != 0;
            }

            for(int row = 0; row < this.rows; ++row) {
               this.rowMarkMasks[row] = 0;

               for(int col = 0; col < this.cols; ++col) {
                  this.cellMatchFlags[row][col] = 0;
               }
            }
         } else if(this.mode != 2 && (pass == 2 || pass == 0)) {
            this.firstMatchCount = 0;
            this.secondMatchCount = 0;

            for(int row = 0; row < this.rows; ++row) {
               for(int col = 0; col < this.cols; ++col) {
                  if((this.rowMarkMasks[row] & 1 << col) != 0) {
                     if(pass == 0) {
                        // The board is still swapped here. So these count every matched cell,
                        // connected or not, holding the gem now at each swap position.
                        if(this.cellGems[row][col] == this.cellGems[this.pickRow][this.pickCol]) {
                           ++this.firstMatchCount;
                        }

                        if(this.cellGems[row][col] == this.cellGems[this.selRow][this.selCol]) {
                           ++this.secondMatchCount;
                        }
                     } else if((this.matchRowMask[row] & 1 << col) != 0) {
                        // countGroup clears a group's bits, so later cells of the same group skip
                        // this branch. largestMatch ends as the size of the last group visited in
                        // row-major order.
                        this.groupSize = 0;
                        this.countGroup(row, col);
                        this.largestMatch = this.groupSize;
                        // 7 or more goes to slot 3, 5 or 6 to slot 5, exactly 4 to slot 4; threes
                        // are not tallied. resultStats is static, so tallies are shared across
                        // instances.
                        if(this.groupSize >= 7) {
                           ++resultStats[3];
                        } else if(this.groupSize >= 5) {
                           ++resultStats[5];
                        } else if(this.groupSize >= 4) {
                           ++resultStats[4];
                        }
                     }

                     if(this.cellGems[row][col] == 15) {
                        this.cells[row][col].alternate = true;
                     }
                  }
               }
            }

            if(pass == 0) {
               if(this.firstMatchCount >= 7) {
                  ++resultStats[3];
               } else if(this.firstMatchCount >= 5) {
                  ++resultStats[5];
               } else if(this.firstMatchCount >= 4) {
                  ++resultStats[4];
               }

               if(this.secondMatchCount >= 7) {
                  ++resultStats[3];
               } else if(this.secondMatchCount >= 5) {
                  ++resultStats[5];
               } else if(this.secondMatchCount >= 4) {
                  ++resultStats[4];
               }

               if(this.firstMatchCount > this.secondMatchCount) {
                  this.largestMatch = this.firstMatchCount;
               } else {
                  this.largestMatch = this.secondMatchCount;
               }
            }
         }

         if(pass != 0 && valid && !this.freezeActive) {
            for(int row = 0; row < this.rows; ++row) {
               for(int col = 0; col < this.cols; ++col) {
                  if((this.cellMatchFlags[row][col] & MATCH_FLAG) != 0) {
                     this.cellMatchFlags[row][col] &= -17;
                     if(row == 0 && col == 0) {
                        this.cellMatchFlags[row][col] |= MATCH_FLAG;
                     } else if(row == 0 && (this.rowMarkMasks[row] & 1 << col - 1) == 0) {
                        this.cellMatchFlags[row][col] |= MATCH_FLAG;
                     } else if(col == 0 && (this.rowMarkMasks[row - 1] & 1 << col) == 0) {
                        this.cellMatchFlags[row][col] |= MATCH_FLAG;
                     } else if(col > 0 && (this.rowMarkMasks[row] & 1 << col - 1) == 0 && (this.rowMarkMasks[row - 1] & 1 << col) == 0) {
                        this.cellMatchFlags[row][col] |= MATCH_FLAG;
                     }

                     if((this.cellMatchFlags[row][col] & MATCH_FLAG) == 0) {
                        if(row > 0 && (this.rowMarkMasks[row - 1] & 1 << col) != 0) {
                           this.cellMatchFlags[row][col] |= MATCH_FLAG;
                        }

                        if(col > 0 && (this.rowMarkMasks[row] & 1 << col - 1) != 0) {
                           this.cellMatchFlags[row][col] |= MATCH_FLAG;
                        }
                     }

                     if(row < this.rows - 1 && (this.rowMarkMasks[row + 1] & 1 << col) != 0) {
                        this.cellMatchFlags[row][col] |= MATCH_FLAG;
                     }

                     if(col < this.cols - 1 && (this.rowMarkMasks[row] & 1 << col + 1) != 0) {
                        this.cellMatchFlags[row][col] |= MATCH_FLAG;
                     }
                  }
               }
            }
         }

         return valid;
      } else {
         return false;
      }
   }

   // Counts the connected matched cells holding the same gem, clearing them from matchRowMask.
   private void countGroup(int row, int col) {
      // The rightward step reuses the loop; up, down and left recurse, so stack depth grows with
      // group size.
      while(true) {
         byte gem = this.cellGems[row][col];
         ++this.groupSize;
         // The bit is cleared before neighbours are visited, so each cell is counted once even
         // where paths meet.
         this.matchRowMask[row] &= ~(1 << col);
         if(row > 0 && (this.matchRowMask[row - 1] & 1 << col) != 0 && this.cellGems[row - 1][col] == gem) {
            this.countGroup(row - 1, col);
         }

         if(row < this.rows - 1 && (this.matchRowMask[row + 1] & 1 << col) != 0 && this.cellGems[row + 1][col] == gem) {
            this.countGroup(row + 1, col);
         }

         if(col > 0 && (this.matchRowMask[row] & 1 << col - 1) != 0 && this.cellGems[row][col - 1] == gem) {
            this.countGroup(row, col - 1);
         }

         if(col >= this.cols - 1 || (this.matchRowMask[row] & 1 << col + 1) == 0 || this.cellGems[row][col + 1] != gem) {
            return;
         }

         ++col;
      }
   }

   private boolean findPossibleMoves() {
      boolean found = false;
      byte[][] moveDirs = new byte[this.rows][this.cols];
      // Stays null when no move is found.
      this.possibleMoves = null;
      // Only kinds listed in gemSpecs are searched. Each kind's gem is the first byte of its
      // entry.
      int kindCount = this.gemSpecs.length;
      byte[] gemKinds = new byte[kindCount];

      for(int k = 0; k < kindCount; ++k) {
         gemKinds[k] = this.gemSpecs[k][0];
      }

      for(int k = 0; k < kindCount; ++k) {
         // Masks are padded by two cells on each side so the shifted windows stay in range.
         int[] rowBits = new int[this.rows + 4];
         int[] colBits = new int[this.cols + 4];

         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               if(this.cellGems[row][col] == gemKinds[k]) {
                  rowBits[row + 2] |= 1 << col + 2;
               }
            }
         }

         for(int col = 0; col < this.cols; ++col) {
            for(int row = 0; row < this.rows; ++row) {
               if(this.cellGems[row][col] == gemKinds[k]) {
                  colBits[col + 2] |= 1 << row + 2;
               }
            }
         }

         // Direction bits are recorded on the gem's own cell: 1 moves it up a row, 2 down, 8 left
         // and 4 right.
         for(int r = 2; r < this.rows + 2; ++r) {
            if(rowBits[r] != 0) {
               for(int c = 2; c < this.cols + 2; ++c) {
                  if((rowBits[r] & 1 << c) != 0) {
                     // r > 2 means a real row exists above. The zero padding makes the shifted
                     // windows read as empty instead of running out of range.
                     if(r > 2) {
                        // For a cell of this kind at padded (r, c), bit 2 of rowWindow is column c
                        // of the row above. It is forced set because the moved gem lands there.
                        // Three adjacent set bits among columns c-2..c+2 mean the move makes a
                        // horizontal run. Example: same-kind gems at row 3, columns 0 and 1, and
                        // this gem at row 4, column 2 give r = 6 and c = 4. Then rowBits[5] =
                        // 0b1100, and (0b1100 | 0b10000) >> 2 = 7, so direction bit 1 is set on
                        // row 4, column 2.
                        int rowWindow = (rowBits[r - 1] & 31 << c - 2 | 1 << c) >> c - 2;
                        // colWindow covers the two rows above the landing cell plus the landing
                        // cell itself. The gem's own row is left out because the other gem moves
                        // into it.
                        int colWindow = (colBits[c] & 7 << r - 3 | 1 << r - 1) >> r - 3;
                        if((colWindow & 7) == 7 || (rowWindow & 7) == 7 || (rowWindow >> 1 & 7) == 7 || (rowWindow >> 2 & 7) == 7) {
                           // The move counts only if both the moving cell and the cell it swaps
                           // with are grounded.
                           if(this.cells[r - 3][c - 2].isGrounded() && this.cells[r - 2][c - 2].isGrounded()) {
                              moveDirs[r - 2][c - 2] |= 1;
                              found = true;
                           }
                        }
                     }

                     if(c > 2) {
                        int rowWindow = (rowBits[r] & 7 << c - 3 | 1 << c - 1) >> c - 3;
                        int colWindow = (colBits[c - 1] & 31 << r - 2 | 1 << r) >> r - 2;
                        if((rowWindow & 7) == 7 || (colWindow & 7) == 7 || (colWindow >> 1 & 7) == 7 || (colWindow >> 2 & 7) == 7) {
                           if(this.cells[r - 2][c - 3].isGrounded() && this.cells[r - 2][c - 2].isGrounded()) {
                              moveDirs[r - 2][c - 2] |= 8;
                              found = true;
                           }
                        }
                     }

                     // r < rows + 1 means a real row exists below.
                     if(r < this.rows + 1) {
                        int rowWindow = (rowBits[r + 1] & 31 << c - 2 | 1 << c) >> c - 2;
                        int colWindow = (colBits[c] & 7 << r + 1 | 1 << r + 1) >> r + 1;
                        if((colWindow & 7) == 7 || (rowWindow & 7) == 7 || (rowWindow >> 1 & 7) == 7 || (rowWindow >> 2 & 7) == 7) {
                           if(this.cells[r - 2][c - 2].isGrounded() && this.cells[r - 1][c - 2].isGrounded()) {
                              moveDirs[r - 2][c - 2] |= 2;
                              found = true;
                           }
                        }
                     }

                     // c < cols + 1 means a real column exists to the right.
                     if(c < this.cols + 1) {
                        int rowWindow = (rowBits[r] & 7 << c + 1 | 1 << c + 1) >> c + 1;
                        int colWindow = (colBits[c + 1] & 31 << r - 2 | 1 << r) >> r - 2;
                        if((rowWindow & 7) == 7 || (colWindow & 7) == 7 || (colWindow >> 1 & 7) == 7 || (colWindow >> 2 & 7) == 7) {
                           if(this.cells[r - 2][c - 2].isGrounded() && this.cells[r - 2][c - 1].isGrounded()) {
                              moveDirs[r - 2][c - 2] |= 4;
                              found = true;
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      if(found) {
         // Each entry packs direction bits, row and column as 0xDRC.
         this.possibleMoves = new int[0];

         for(int row = 0; row < this.rows; ++row) {
            for(int col = 0; col < this.cols; ++col) {
               if(moveDirs[row][col] != 0) {
                  int[] old = this.possibleMoves;
                  this.possibleMoves = new int[old.length + 1];
                  System.arraycopy(old, 0, this.possibleMoves, 0, old.length);
                  // Row and column get four bits each, so only boards up to 16 by 16 decode back
                  // correctly. The direction bits take the next four.
                  this.possibleMoves[old.length] = (moveDirs[row][col] & 0xf) << 8 | (row & 0xf) << 4 | col & 0xf;
               }
            }
         }

         int remaining = this.possibleMoves.length;
         // Fisher-Yates shuffle, so the order of hints changes between calls. pick may equal the
         // decremented remaining, so a move can stay in place.
         while(remaining > 1) {
            int pick = Math.abs(GameCore.random.nextInt()) % remaining;
            --remaining;
            int swap = this.possibleMoves[remaining];
            this.possibleMoves[remaining] = this.possibleMoves[pick];
            this.possibleMoves[pick] = swap;
         }

         // Bring the first move on a cell whose action is 0 to the front.
         for(int i = 0; i < this.possibleMoves.length; ++i) {
            // Row comes from bits 4 to 7 and column from bits 0 to 3, matching the packing above.
            int row = (this.possibleMoves[i] & 0xff) >> 4;
            int col = this.possibleMoves[i] & 0xf;
            if(this.cells[row][col].action == 0) {
               if(i != 0) {
                  int swap = this.possibleMoves[0];
                  this.possibleMoves[0] = this.possibleMoves[i];
                  this.possibleMoves[i] = swap;
               }

               return found;
            }
         }

         return found;
      }

      return found;
   }

    private static final int SPECIAL_CELL_FLAG = 0x20;
    /**
     * Tip bits shared by enabledTips and shownTips. A tip event is queued only while its
     * enabledTips bit is set and its shownTips bit is still clear.
     */
    private static final int GEM_SPECIAL_A  = 0x800;
    private static final int GEM_SPECIAL_B  = 0x8000;
    private static final int GEM_SPECIAL_C  = 0x10000;
    private static final int RARE_GEM_D     = 0x200;
    private static final int RARE_GEM_E     = 0x20000;
    private static final int MODE_NORMAL           = 0;
    private static final int MODE_TARGET           = 1;
    private static final int MODE_ARCADE           = 2;

    private static final int END_PHASE_FINISH    = 1;
    private static final int END_PHASE_RESHUFFLE = 3;
    private static final int GEM_CHAIN = 5;
    private static final int GEM_MOCHI = 16;
    private static final int PUZZLE_GEM_LIMIT = 5;
    private static final int MATCH_FLAG = 16;

    private static final byte GAUGE_NEUTRAL = 1;

    /**
     * Stored in endReason just before showBanner picks the end banner.
     */
    private static final byte RESULT_TIME_UP = 2;
    private static final byte RESULT_REWARD = 0;
    private static final byte RESULT_FAIL = 1;

    /**
     * Records grounded cells with no gem that have a gem-holding grounded neighbour to the left or
     * right. linkRecords is reset to null first, so null afterwards means nothing was found, and
     * the return value says the same.
     */
    private boolean collectLinks()
    {
        boolean found = false;
        linkRecords = null;

        for(int col = 0; col < cols; col++)
        {
            for(int row = 0; row < rows; row++)
            {
                if(!cells[row][col].isGrounded())
                    continue;
                // Only empty cells are candidates; a cell that already holds a gem is never
                // recorded.
                if(cellGems[row][col] != -1)
                    continue;

                int flags = 0;

                // flag 0x8: the left neighbour holds a gem
                if(col > 0
                        && cells[row][col - 1].isGrounded()
                        && cellGems[row][col - 1] != -1)
                    flags = 0x8;

                // flag 0x4: the right neighbour holds a gem
                // Combines with existing flags so both can be set simultaneously
                if(col < cols - 1
                        && cells[row][col + 1].isGrounded()
                        && cellGems[row][col + 1] != -1)
                    flags |= 0x4;

                if(flags == 0)
                    continue;

                // Record encoding: col[0-3] | row[4-7] | direction_flags[8-11]
                if(linkRecords == null)
                    linkRecords = new int[0];

                // Grows the array by one per record, copying all earlier records each time.
                int[] old = linkRecords;
                linkRecords = new int[old.length + 1];
                System.arraycopy(old, 0, linkRecords, 0, old.length);
                // Each field is 4 bits wide, so row or column values above 15 wrap. For row 3,
                // column 5 with gems on both sides (flags 0xC), the record is 0xC35 = 3125.
                linkRecords[old.length] = (flags & 0xF) << 8 | (row & 0xF) << 4 | (col & 0xF);
                found = true;
            }
        }

        return found;
    }

    /**
     * Cases 1 to 4 set an 11-pixel step, half the 22-pixel cell, in one direction. When the
     * selection is already at or past the target on that axis, movement is flagged and direction
     * reset. Values outside 1 to 5 only store moveDirection.
     */
    private void setMoveDirection(byte direction)
    {
        moveDirection = direction;

        switch(moveDirection)
        {
            case 1:
                cursorOffsetX = 0;
                cursorOffsetY = 11;
                placeState = 1;
                if(prevCursorRow <= selRow)
                {
                    cursorMoving = true;
                    cursorFrame = 0;
                    return;
                }
                break;

            case 2:
                cursorOffsetY = 0;
                cursorOffsetX = 11;
                placeState = 1;
                if(prevCursorCol <= selCol)
                {
                    cursorMoving   = true;
                    cursorFrame = 0;
                    return;
                }
                break;

            case 3:
                cursorOffsetY = 0;
                cursorOffsetX = -11;
                placeState = 1;
                if(prevCursorCol >= selCol)
                {
                    cursorMoving   = true;
                    cursorFrame = 0;
                    return;
                }
                break;

            case 4:
                cursorOffsetX = 0;
                cursorOffsetY = -11;
                placeState = 1;
                if(prevCursorRow >= selRow)
                {
                    cursorMoving   = true;
                    cursorFrame = 0;
                }
                break;

            // Case 5 sets no step and uses placeState 2 instead of 1.
            case 5:
                cursorOffsetX = 0;
                cursorOffsetY = 0;
                placeState = 2;
                if(playPhase == 6)
                {
                    cursorFrame = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Exchanges the otherCursorRow..otherPrevCol anchors with selRow/selCol/prevCursorRow/prevCursorCol. The old
     * values must be saved before either side is overwritten. All hover, drag and hint markers are
     * then cleared so nothing points at the old selection.
     */
    private void swapAnchors()
    {
        // save current as previous
        int savedRow = otherCursorRow;
        int savedCol = otherCursorCol;
        int savedPrevRow = otherPrevRow;
        int savedPrevCol = otherPrevCol;

        // current = selection
        otherCursorRow = selRow;
        otherCursorCol = selCol;
        otherPrevRow = prevCursorRow;
        otherPrevCol = prevCursorCol;

        // selection = old current
        selRow = savedRow;
        selCol = savedCol;
        prevCursorRow = savedPrevRow;
        prevCursorCol = savedPrevCol;

        // reset transient / marker state
        pickCol = -1;
        pickRow = -1;
        aiTargetRow = -1;
        aiTargetCol = -1;
        cursorMoving = false;
        aiMoved = false;
        cursorFrame = 0;
    }

    /**
     * Only a cell that holds a gem and whose motion is at stage 0 moves to stage 2; every other
     * stage is left alone.
     */
    private void markCell(int row, int col)
    {
        Animator motion = cells[row][col].motion;

        if(cellGems[row][col] != -1)
        {
            if(motion.getStage() == 0)
            {
                motion.setStage(2);
            }
        }
    }

    /**
     * Marks extra cells for removal until extraDropCount catches up with a share of specialCellCount. It
     * returns false when nothing is owed.
     */
    private boolean dropNewPieces()
    {
        if(extraDropCount >= specialCellCount) return false;
        int total = 0;
        int row;
        int col;
        if(hasAnyFlag(levelType, 8))
        {
            // Only the first matching flag among 8, 64 and 2 picks the ratio, and with none set
            // total stays 0. Example: specialCellCount 10, experience 7, goalAmount 20 gives 70 / 20
            // = 3 by integer division.
            total = (specialCellCount * experience) / goalAmount;
        }
        else if(hasAnyFlag(levelType, 64))
        {
            total = (specialCellCount * specialGemsRemoved) / gemSlotCount;
        }
        else if(hasAnyFlag(levelType, 2))
        {
            total = (specialCellCount * playerScore) / goalAmount;
        }

        // Clamping keeps needed from going negative when extraDropCount already passed the share.
        if(extraDropCount > total) extraDropCount = total;

        int needed = total - extraDropCount;
        if(needed <= 0) return false;

        // Scans from the bottom row up, so the lowest matching cells are marked first.
        for(row = rows - 1; row >= 0; row--)
        {
            for(col = 0; col < cols; col++)
            {
                if(!hasAnyByteFlag(cells[row][col].action, SPECIAL_CELL_FLAG)) continue;
                rowMarkMasks[row] |= (1 << col);
                cellMatchFlags[row][col] |= 0x100;

                // Grounded empty cells at and below the marked one in the same column are marked
                // too, so the collapse refills them.
                for(int below = row; below < rows; below++)
                {
                    if(cells[below][col].isGrounded() && cellGems[below][col] == -1)
                    {
                        rowMarkMasks[below] |= (1 << col);
                    }
                }

                needed--;
                // Setting col to cols and row to 0 ends both loops after the outer row-- runs. The
                // method still returns true if the board ran out of cells before needed reached 0.
                if(needed == 0)
                {
                    col = cols;
                    row = 0;
                }
            }
        }

        return true;
    }

    /**
     * Stages keyed by boardUpdateStage: 0 collapses the columns, 1 refills, 2 settles and applies
     * gem rules, 3 evaluates the result. A stage that sets the next boardUpdateStage falls through
     * into it within the same call.
     */
    private void updateBoard()
    {
        // These masks are local, so a call that enters at stage 2 or 3 sees them all zero and
        // starts no drop or spawn animation.
        int[] droppedCells = new int[rows];
        int[] spawnedCells = new int[rows];


        if(boardUpdateStage == 0)
        {
            for(int col = 0; col < cols; col++)
            {
                for(int row = rows - 1; row >= 0; row--)
                {
                    if((rowMarkMasks[row] & (1 << col)) == 0) continue;
                    cellGems[row][col] = -1;

                    for(int above = row - 1; above >= 0; above--)
                    {
                        // A free cell cuts the column. Setting row to above makes the outer row--
                        // resume with the cell just above it.
                        if(cells[above][col].isFree())
                        {
                            cellGems[row][col] = -1;
                            row = above;
                            above = 0;
                            continue;
                        }
                        // The nearest unmarked cell above hands its gem down and the marks swap.
                        // The donor becomes the hole to fill, and the receiving cell is flagged
                        // for the drop animation.
                        if((rowMarkMasks[above] & (1 << col)) == 0)
                        {
                            rowMarkMasks[above] |= (1 << col);
                            rowMarkMasks[row] ^= (1 << col);
                            cellGems[row][col] = cellGems[above][col];
                            droppedCells[row] |= (1 << col);
                            cellGems[above][col] = -1;
                            above = 0;
                        }
                        else
                        {
                            // Marked cells passed over lose their gem. If every cell up to the top
                            // is marked, row 0 ends this column.
                            cellGems[above][col] = -1;
                            if(above == 0) row = 0;
                        }
                    }
                }
            }

            // Arcade mode skips the refill stage.
            if(mode == MODE_ARCADE)
            {
                boardUpdateStage = 2;
            }
            else
            {
                boardUpdateStage = 1;
            }
        }


        if(boardUpdateStage == 1)
        {
            for(int row = 0; row < rows; row++)
		    {
                for(int col = 0; col < cols; col++)
			    {
                    if((rowMarkMasks[row] & (1 << col)) == 0) continue;
                    if(cells[row][col].isFree())
			        {
                        cellGems[row][col] = -1;
                        continue;
                    }

                    // skip the cell if anything above it blocks a new gem from falling in
                    boolean blocked = false;
                    // Walks up through cells without a gem; reaching a cell with a gem or the top
                    // row leaves the cell unblocked.
                    for(int above = row; above > 0 && cellGems[above][col] == -1; above--)
                    {
                        if(cells[above - 1][col].isBlocked())
                        {
                            blocked = true;
                            break;
                        }
                        // An action -1 cell lets gems through only if every cell above it up to
                        // the top also has action -1.
                        if(cells[above - 1][col].action == -1)
			            {
                            int deeper = above - 2;
                            while(deeper >= 0 && cells[deeper][col].action == -1)
                            {
                                deeper--;
                            }
                            if(deeper == -1)
                            {
                                continue;
                            }
                            blocked = true;
                            break;
                        }
                    }

                    if(blocked) continue;

                    boolean randomGem = true;
                    // Redraws while the drawn type has reached its cap, so chain and mochi gems
                    // never exceed PUZZLE_GEM_LIMIT (5) on the board.
                    while(randomGem)
                    {
                        cellGems[row][col] = drawFromPool();
                        if(!hasEnough(cellGems[row][col]))
                        {
                            randomGem = false;
                        }
                    }

                    switch(cellGems[row][col])
                    {
                        default:
                            break;

                        // effectData is {tip bit, centre x, centre y}, where +11 is half the
                        // 22-pixel cell.
                        case GEM_CHAIN:
                            if((enabledTips & GEM_SPECIAL_A) != 0 && (shownTips & GEM_SPECIAL_A) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[row][col].drawX + 11;
                                effectData[2] = cells[row][col].drawY + 11;
                                effectData[0] = GEM_SPECIAL_A;
                                queueTip(effectData);
                            }
                            break;

                        case 6:
                            if((enabledTips & GEM_SPECIAL_B) != 0 && (shownTips & GEM_SPECIAL_B) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[row][col].drawX + 11;
                                effectData[2] = cells[row][col].drawY + 11;
                                effectData[0] = GEM_SPECIAL_B;
                                queueTip(effectData);
                            }
                            break;

                        case 17:
                            if((enabledTips & RARE_GEM_E) != 0 && (shownTips & RARE_GEM_E) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[row][col].drawX + 11;
                                effectData[2] = cells[row][col].drawY + 11;
                                effectData[0] = RARE_GEM_E;
                                queueTip(effectData);
                            }
                            break;

                        case 15:
                            if((enabledTips & GEM_SPECIAL_C) != 0 && (shownTips & GEM_SPECIAL_C) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[row][col].drawX + 11;
                                effectData[2] = cells[row][col].drawY + 11;
                                effectData[0] = GEM_SPECIAL_C;
                                queueTip(effectData);
                            }
                            break;

                        case GEM_MOCHI:
                            if((enabledTips & RARE_GEM_D) != 0 && (shownTips & RARE_GEM_D) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[row][col].drawX + 11;
                                effectData[2] = cells[row][col].drawY + 11;
                                effectData[0] = RARE_GEM_D;
                                queueTip(effectData);
                            }
                            break;

                    }

                    // Keeps chainGemCount/mochiGemCount in step with spawns; removals call addCount with
                    // -1.
                    addCount(cellGems[row][col], 1);

                    // Both masks are set so stage 2 gives the cell stage 5 and a jump of 66.
                    droppedCells[row] |= (1 << col);
                    spawnedCells[row] |= (1 << col);
                }
		    }

            boardUpdateStage = 2;
        }
       


        boolean hasEmptyCell = false;
        // hasEmptyCell ends true when any grounded cell is still without a gem.
        if(boardUpdateStage == 2)
        {
            boolean matchFound = evaluateMatches(1);
            boolean ruleApplied = false;
            skipGaugeAction = false;

            playerOneCells = 0;
            playerTwoCells = 0;
            for(int row = 0; row < rows; row++)
            {
                for(int col = 0; col < cols; col++)
                {
                    playerOneCells += cells[row][col].action == 6 ? 1 : 0;
                    playerTwoCells += cells[row][col].action == 7 ? 1 : 0;

                    cells[row][col].setMotionAction(cellGems[row][col]);
                    hasEmptyCell |= cells[row][col].isGrounded() && cellGems[row][col] == -1;

                    if((droppedCells[row] & (1 << col)) != 0)
                    {
                        cells[row][col].motion.setStage(5);

                        if((spawnedCells[row] & (1 << col)) != 0)
                        {
                            cells[row][col].motion.beginJump(66);
                        }
                    }

                    // Gem rules apply only when freezeActive is off and only to cells not already marked.
                    if(!freezeActive && (rowMarkMasks[row] & (1 << col)) == 0)
                    {
                        // A mask-64 gem resting on a mask-8 cell crushes it. Both cells are
                        // marked, and the lower one gets 0x100 so resolveMatches takes its 0x100
                        // branch.
                        if(hasAnyIntFlag(cellGems[row][col], 64) && row < rows - 1
                                && hasAnyByteFlag(cells[row + 1][col].action, 8))
                        {
                            rowMarkMasks[row] |= (1 << col);
                            rowMarkMasks[row + 1] |= (1 << col);
                            cellMatchFlags[row + 1][col] |= 0x100;
                            crushCount++;
                            ruleApplied = true;

                            BattleEffect crushEffect = new BattleEffect();
                            crushEffect.init(14, 41, boardOriginX + col * 22, boardOriginY + row * 22, 0, 0, 0);
                            linkFirst(crushEffect);

                            BattleEffect puffEffect = new BattleEffect();
                            puffEffect.init(5, 12, boardOriginX + col * 22, boardOriginY + row * 22, 0, 0, 0);
                            linkFirst(puffEffect);
                        }

                        // Testing row == rows - 1 first keeps the lookup at row + 1 inside the
                        // board.
                        if(hasAnyIntFlag(cellGems[row][col], 128)
                                && (row == rows - 1 || cells[row + 1][col].action == -1
                                    || hasAnyByteFlag(cells[row + 1][col].action, 8)))
                        {
                            rowMarkMasks[row] |= (1 << col);
                            cellMatchFlags[row][col] |= 0x100;
                            ruleApplied = true;
                            addCount(cellGems[row][col], -1);

                            BattleEffect puffEffect = new BattleEffect();
                            puffEffect.init(5, 12, boardOriginX + col * 22, boardOriginY + row * 22, 0, 0, 0);
                            linkFirst(puffEffect);
                        }
                        else if(hasAnyIntFlag(cellGems[row][col], 16)
                                && (row == rows - 1 || cells[row + 1][col].action == -1))
                        {
                            rowMarkMasks[row] |= (1 << col);
                            cellMatchFlags[row][col] = 64;
                            ruleApplied = true;
                            addCount(cellGems[row][col], -1);

                            // Flag 32 also advances specialGemsRemoved, which feeds the flag-64 ratio in
                            // dropNewPieces, and may mark more cells at once.
                            if(hasAnyIntFlag(cellGems[row][col], 32))
                            {
                                specialGemsRemoved++;
                                dropNewPieces();
                            }

                            cellGems[row][col] = -1;
                            cells[row][col].motion.setStage(6);
                        }
                    }
                }
            }


            // Order sets priority: freezeActive wins over the gem rules, and a fired gem rule wins
            // over a found match.
            if(freezeActive)
            {
                changeState(1);
            }
            else if(ruleApplied)
            {
                // ruleApplied is always true here, so skipGaugeAction is just !matchFound.
                skipGaugeAction = !matchFound && ruleApplied;

                // Every grounded empty cell is marked so the next collapse pass fills it.
                for(int row = 0; row < rows; row++)
                {
                    for(int col = 0; col < cols; col++){
                        if(cellGems[row][col] == -1 && cells[row][col].isGrounded())
                        {
                            rowMarkMasks[row] |= (1 << col);
                        }
                    }
                }

                endPhase = 0;
                changeState(4);
            }

            else if(matchFound)
            {
                // rewardAlreadyGiven is set by showEndMessage, so this popup appears at most once until
                // it is cleared.
                if(!rewardAlreadyGiven && mode == MODE_TARGET && 
                levelType != 5 && levelType != 4)
                {
                    int evalResult = evaluateStatus();

                    if((evalResult & 0x20) != 0 && (evalResult & 0x2) == 0)
                    {
                        showEndMessage();
                    }
                }

                endPhase = 0;
                changeState(4);
            }
            else
            {
                boardUpdateStage = 3;
            }
        }



        // Final evaluation once the board has settled with no pending rules.
        if(boardUpdateStage == 3)
        {
            if(!hintItemActive)
            {
                hintIdleTime = 0;
            }

            if(gaugeAction == 0 || gaugeAction == 3)
            {
                setGaugeAction(GAUGE_NEUTRAL);
            }

            findPossibleMoves();

            // Old link records are dropped. They are rebuilt only when gaps remain and there are
            // fewer than three hint cells.
            if(linkRecords != null) linkRecords = null;


            if(hasEmptyCell && (possibleMoves == null || possibleMoves.length < 3)) { collectLinks(); }

            // Outside arcade mode, with no hints and no links, only the endPhase -1 branch below
            // acts.
            if(mode == MODE_ARCADE || possibleMoves != null || linkRecords != null)
            {
                if(hasEmptyCell && (possibleMoves == null || possibleMoves.length < 3)) { collectLinks(); }

                matchedCount = 0;
                specialMatchedCount = 0;
                gemBonus = 0;

                int evalResult = evaluateStatus();

                // cheatOneMoveWin replaces the result with bit 2 alone, dropping the play-on, fail and
                // 0x20 bits so the goal branch runs.
                if(cheatOneMoveWin) evalResult = 2;
                if((evalResult & 0x20) != 0) showEndMessage();
                if((evalResult & 1) == 0)
                {
                    clearSprites();
                    if(popupPhase == 2 || popupPhase == 4)
                    {
                        popupPhase = 5;
                    }
                    else if(popupPhase == 1) 
                    {
                        popupPhase = 0;
                    }
                }

                // The check order is the priority: bit 1 (play on), then the target variant 1
                // reward, then bit 2 (goal), bit 4 (fail), and finally timeUp.
                if((evalResult & 1) != 0)
                {
                    if(isVersusLevel())
                    {
                        secondPlayerTurn = !secondPlayerTurn;
                        swapAnchors();
                    }

                    changeState(1);
                    return;
                }

                // In target variant 1 with the message already shown, the reward ends the round
                // even though bit 2 is clear.
                if(rewardAlreadyGiven && mode == MODE_TARGET && variant == 1 && 
                (evalResult & 2) == 0)
                {
                    endReason = RESULT_REWARD;
                    showBanner(6);
                    endPhase = END_PHASE_FINISH;
                    changeState(4);
                    return;
                }


                if((evalResult & 2) != 0)
                {
                    if(hasAnyFlag(levelType, 16384))
                    {
                        bonusTime = 0L;
                        setGaugeAction(GAUGE_NEUTRAL);
                    }

                    endReason = RESULT_REWARD;
                    showBanner(0);
                    endPhase = END_PHASE_FINISH;
                    changeState(4);
                    return;
                }


                if((evalResult & 4) != 0)
                {
                    endReason = RESULT_FAIL;
                    showBanner(3);
                    endPhase = END_PHASE_FINISH;
                    changeState(4);
                    return;
                }

                else if(timeUp)
                {
                    endReason = RESULT_TIME_UP;
                    showBanner(1);
                    endPhase = END_PHASE_FINISH;
                    changeState(4);
                    return;
                }
            }
            else
            {
                // With no moves, hints or links, only endPhase -1 leads anywhere; any other
                // value leaves the board as it is.
                if(endPhase == -1)
                {
                    if(timeUp)
                    {
                        endReason = RESULT_TIME_UP;
                        showBanner(1);
                        endPhase = END_PHASE_FINISH;
                        changeState(4);
                        return;
                    }

                    if(isVersusLevel())
                    {
                        secondPlayerTurn = !secondPlayerTurn;
                        swapAnchors();
                    }

                    clearSprites();
                    resetCells(false);
                    endPhase = END_PHASE_RESHUFFLE;
                    showBanner(2);
                    changeState(4);

                    if(GameCore.isMusicOn())
                    {
                        GameCore.setVolume(200);
                    }
                }
            }
        }
    }

    /**
     * Builds "<text 477> - <mode text with bonusGoalValue>" and shows it centred vertically. A
     * levelType value matching no branch leaves only the prefix and " - ".
     */
    private void showEndMessage()
    {
        GameCore.setFlag(worldIndex, -1, 1);
        GameCore.loadLevelData();
        GameCore.saveState();
        // Both flags are set before the text is built, so stage 2 will not call this again.
        rewardAlreadyGiven = true;
        rewardGivenThisGame = true;

        com.ea.sdk.Text str = new com.ea.sdk.Text(100, 0);
        com.ea.sdk.TextRenderer.loadString(477, textBuffer);
        str.append(textBuffer);
        str.append(" - ");

        // hasAnyFlag is checked first, so it wins over the exact levelType values below.
        if(hasAnyFlag(levelType, 4))
        {
            com.ea.sdk.TextRenderer.loadString(527, textBuffer);
            textBuffer = textBuffer.formatNumber(bonusGoalValue);
            str.append(textBuffer);
        }

        else if(levelType == 5)
            {
                com.ea.sdk.TextRenderer.loadString(528, textBuffer);
                textBuffer = textBuffer.formatNumber(bonusGoalValue);
                str.append(textBuffer);
            }

        else if(levelType == 0)
        {
            com.ea.sdk.TextRenderer.loadString(525, textBuffer);
            textBuffer = textBuffer.formatNumber(bonusGoalValue);
            str.append(textBuffer);
        }

        else if(levelType == 1)
        {
            com.ea.sdk.TextRenderer.loadString(526, textBuffer);
            textBuffer = textBuffer.formatNumber(bonusGoalValue);
            str.append(textBuffer);
        }

        else if(levelType == 6)
        {
            com.ea.sdk.TextRenderer.loadString(529, textBuffer);
            textBuffer = textBuffer.formatNumber(bonusGoalValue);
            str.append(textBuffer);
        }

        showPopup(str, GameCore.screenHeight >> 1);
        pollTip();

    }

    /**
     * True only for a chain or mochi gem whose on-board count has reached 5; any other type always
     * gives false.
     */
    private boolean hasEnough(byte gem)
    {
        boolean atLimit = false;
        if(gem == GEM_CHAIN)
        {
            if(chainGemCount >= PUZZLE_GEM_LIMIT) atLimit = true;
        }
        else if(gem == GEM_MOCHI)
        {
            if(mochiGemCount >= PUZZLE_GEM_LIMIT) atLimit = true;
        }

        return atLimit;
    }

    /**
     * Counts one experience gem per call. Dialog 531 is shown once, when flag 8 is set and
     * experience reaches goalAmount, in normal mode or in target mode with a variant other than 1.
     */
    public final void addExperience()
    {
        experience++;

        if(goalMessageShown || !hasAnyFlag(levelType, 8) || experience < goalAmount)
            return;
        
        if(mode != MODE_NORMAL && (mode != MODE_TARGET || variant == 1))
            return;

        goalMessageShown = true;
        showDialog(531, GameCore.screenHeight >> 1);

    }

    /**
     * Only chain and mochi gems are counted; other types are ignored.
     */
    private void addCount(byte gem, int offset)
    {
        if(gem == GEM_CHAIN) chainGemCount += offset;
        if(gem == GEM_MOCHI) mochiGemCount += offset;
    }

    /**
     * Whether a cell still holds a match mark (16) that resolveMatches has not taken yet, as the
     * marks spread one ring of linked cells per call.
     */
    private boolean hasMatches()
    {
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < cols; col++)
            {
                if((cellMatchFlags[row][col] & MATCH_FLAG) != 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First pass resolves cells marked 16 (matched) or 0x100 (removed by a rule) and tags them
     * 0x20. The second pass spreads matches over link bits and wipes the resolved cells.
     */
    private void resolveMatches()
    {
        
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < cols; col++)
            {
                if((cellMatchFlags[row][col] & MATCH_FLAG) != 0)
                {
                    // 0x80 means the cell carries an overlay; the overlay is removed instead of
                    // scoring the gem.
                    if((cellMatchFlags[row][col] & 0x80) != 0)
                    {
                        if(levelType == 12)
                        {
                            goalProgress++;
                        }

                        BattleEffect effect = new BattleEffect();
                        effect.init(10, 35, boardOriginX + col * 22, boardOriginY + row * 22, 0, 0, 0);
                        linkFirst(effect);

                        cells[row][col].motion.setOverlayVisible(false);
                        cells[row][col].setStage(2);
                    }

                    else
                    {
                        if(hasAnyFlag(levelType, 8192))
                        {
                            int gain;
                            // Example with gemBonus 10: an ordinary gem gains 60, and an action 6
                            // gem or levelType 13 gains 10. A type 15 gem with specialMatchedCount > 0 costs
                            // 25, or 75 if its action is 6.
                            if(cellGems[row][col] == 15 && specialMatchedCount > 0)
                            {
                                gain = (cells[row][col].action == 6 ? -50 : 0) - 25;
                            }
                            else
                            {
                                gain = (cells[row][col].action != 6 && levelType != 13 ? 50 : 0) + gemBonus;
                            }

                            playerScore += gain;

                            BattleEffect effScore = new BattleEffect();
                            effScore.init(7, 19, boardOriginX + col * 22, boardOriginY + row * 22, 0, 0, gain);
                            linkFirst(effScore);
                        }

                        // Modes 3 and arcade skip the count decrement and the tip.
                        if (mode != 3 && mode != MODE_ARCADE) 
                        {

                            if(!hasAnyFlag(levelType, 4))
                            {
                                addCount(cellGems[row][col], -1);
                            }

                            cells[row][col].setStage(2);

                            if((enabledTips & 0x20) != 0 && (shownTips & 0x20) == 0)
                            {
                                int effectData[] = new int[3];
                                effectData[1] = cells[row][col].drawX + 11;
                                effectData[2] = cells[row][col].drawY + 11;
                                effectData[0] = 32;
                                queueTip(effectData);
                            }
                        }

                        if(levelType == 10)
                        {
                            goalProgress++;
                        }

                        else if(levelType == 11 && cellGems[row][col] == targetGemType)
                        {
                            goalProgress++;
                        }

                        cells[row][col].motion.setStage(7);
                    }

                }
                else
                {
                    // Cells with neither 16 nor 0x100 leave here and are not tagged 0x20.
                    if((cellMatchFlags[row][col] & 0x100) == 0) continue;
                    if(hasAnyByteFlag(cells[row][col].action, SPECIAL_CELL_FLAG))
                    {
                        extraDropCount++;
                        if((mode == MODE_NORMAL || mode == MODE_TARGET && variant != 1) && 
                        extraDropCount >= specialCellCount && 
                        hasAnyFlag(levelType, 2))
                        {
                            showDialog(530, GameCore.screenHeight >> 1);
                        }
                    }

                    cells[row][col].setStage(2);

                    if(hasAnyIntFlag(cellGems[row][col], 128))
                    {
                        Actor cell = cells[row][col];
                        cell.special = true;
                        cell.animId = 38;
                        cell.timer.play(AssetTable.frameSets[cell.animId], 0, true, false, false);
                        cells[row][col].motion.setAction((byte)(-1));
                    }
                }

                cellMatchFlags[row][col] |= 0x20;
            }
        }

        // spread the match mark to linked neighbours, then clear the processed cell
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < cols; col++)
            {
                if((cellMatchFlags[row][col] & 0x20) == 0) continue;

                // A match spreads only when both cells carry the same link bit. 0x1 links upward,
                // 0x2 downward, 0x8 left and 0x4 right.
                if(row > 0 && (cellMatchFlags[row][col] & 0x1) != 0 && (cellMatchFlags[row - 1][col] & 0x1) != 0)
                {
                    // The 0x30 test stops a cell already matched or resolved from being marked
                    // again. Newly marked cells lack 0x20, so they resolve on a later call, one
                    // ring per call.
                    if((cellMatchFlags[row - 1][col] & 0x30) == 0)
                    {
                        cellMatchFlags[row - 1][col] |= MATCH_FLAG;
                    }
                }
                 
                if(row < rows - 1 && (cellMatchFlags[row][col] & 0x2) != 0 && (cellMatchFlags[row + 1][col] & 0x2) != 0)
                {
                    if((cellMatchFlags[row + 1][col] & 0x30) == 0)
                    {
                        cellMatchFlags[row + 1][col] |= MATCH_FLAG;
                    }
                }
                
                if(col > 0 && (cellMatchFlags[row][col] & 0x8) != 0 && (cellMatchFlags[row][col - 1] & 0x8) != 0)
                {
                    if((cellMatchFlags[row][col - 1] & 0x30) == 0)
                    {
                        cellMatchFlags[row][col - 1] |= MATCH_FLAG;
                    }
                }

                if(col < cols - 1 && (cellMatchFlags[row][col] & 0x4) != 0 && (cellMatchFlags[row][col + 1] & 0x4) != 0)
                {
                    if((cellMatchFlags[row][col + 1] & 0x30) == 0)
                    {
                        cellMatchFlags[row][col + 1] |= MATCH_FLAG;
                    }
                }
                

                // Wiping the cell also clears its link bits, so the spread cannot bounce back into
                // it.
                cellMatchFlags[row][col] = 0;
            }
            
        }
    }

    /**
     * Results are 1, 2 or 4, with 0x20 added in some mode 1 cases. The first flag test that
     * matches decides the result.
     */
    private int evaluateStatus() {
        if (hasAnyFlag(levelType, 4)) {
            // playerTwoCells is tested before playerOneCells, so 4 wins when both reach goalAmount.
            if (playerTwoCells >= goalAmount) {
                return 4;
            }
            if (playerOneCells >= goalAmount) {
                // 34 is 2 with the 0x20 bit. E.g. playerOneCells 12, playerTwoCells 4 and bonusGoalValue 8 give 8 >=
                // 8, so 34.
                if (rewardAlreadyGiven || mode != 1 || !hasAnyFlag(levelType, 2048) || playerOneCells - playerTwoCells < bonusGoalValue) {
                    return 2;
                }
                return 34;
            }
            return 1;
        }
        if (hasAnyFlag(levelType, 16384)) {
            if (timeLeft < timeLimit) {
                return 1;
            }
            // Once timeLeft reaches timeLimit it is clamped there.
            timeLeft = timeLimit;
            return 2;
        }
        if (hasAnyFlag(levelType, 1)) {
            int bonusBit = 0;
            // The 0x20 bit needs rewardAlreadyGiven false and mode 1. For levelType 1 playerScore must
            // exceed bonusGoalValue; the other counters only have to reach it.
            if (!rewardAlreadyGiven && mode == 1) {
                if (levelType == 0 && largestMatch >= bonusGoalValue) {
                    bonusBit = 32;
                } else if (levelType == 1 && playerScore > bonusGoalValue) {
                    bonusBit = 32;
                } else if (levelType == 6 && experience >= bonusGoalValue) {
                    bonusBit = 32;
                }
            }
            for (int j = 0; j < rows; ++j) {
                for (int i = 0; i < cols; ++i) {
                    // Type 6 cells are skipped. The first other cell passing the 33 mask returns 1
                    // plus any 0x20 already found, e.g. 33.
                    if (cells[j][i].action != 6) {
                        if (hasAnyByteFlag(cells[j][i].action, 33)) {
                            return bonusBit | 0x1;
                        }
                    }
                }
            }
            // The levelType 5 case is tested only when no cell matched.
            if (!rewardAlreadyGiven && mode == 1 && levelType == 5 && crushCount <= bonusGoalValue) {
                bonusBit = 32;
            }
            return bonusBit | 0x2;
        } else if (hasAnyFlag(levelType, 512)) {
            boolean cleared = true;
            if (levelType == 9) {
                for (int j = 0; cleared && j < rows; ++j) {
                    for (int i = 0; cleared && i < cols; ++i) {
                        if (cellGems[j][i] != -1) {
                            cleared = false;
                        }
                    }
                }
            } else if (levelType == 10) {
                // For 10, 11 and 12 the goal is met once goalProgress reaches goalAmount; for 9 when
                // every cellGems entry is -1.
                cleared = (goalProgress >= goalAmount);
            } else if (levelType == 11) {
                cleared = (goalProgress >= goalAmount);
            } else if (levelType == 12) {
                cleared = (goalProgress >= goalAmount);
            }
            if (cleared) {
                return 2;
            }
            if (levelType == 9) {
                if (goalProgress >= goalAmount) {
                    return 4;
                }
            } else if (levelType == 10) {
                // Only colours with at least 3 tiles count. E.g. goalAmount 10, goalProgress 4 and 5
                // such tiles leave 6 > 5, so 4.
                int matchableTiles = 0;
                for (int j = 0; j < gemSpecs.length; ++j) {
                    final int cnt = countTiles(gemSpecs[j][0]);
                    if (cnt >= 3) {
                        matchableTiles += cnt;
                    }
                }
                if (goalAmount - goalProgress > matchableTiles) {
                    return 4;
                }
                return 1;
            } else if (levelType == 11) {
                final int targetLeft = countTiles(targetGemType);
                // 4 when fewer tiles of targetGemType remain than are still missing from goalAmount,
                // or fewer than 3 are missing.
                if (goalProgress < goalAmount - targetLeft || goalAmount - goalProgress < 3) {
                    return 4;
                }
            } else if (levelType == 12) {
                final int[] tileCounts = new int[gemSpecs.length];
                for (int j = 0; j < gemSpecs.length; ++j) {
                    tileCounts[j] = countTiles(gemSpecs[j][0]);
                }
                for (int j = 0; j < rows; ++j) {
                    for (int i = 0; i < cols; ++i) {
                        if (hasAnyByteFlag(cells[j][i].action, 4)) {
                            final byte color = cells[j][i].motion.getAction();
                            for (int k = 0; k < gemSpecs.length; ++k) {
                                // 4 as soon as a cell passing the bit 4 test has a colour with
                                // fewer than 3 tiles left.
                                if (gemSpecs[k][0] == color && tileCounts[k] < 3) {
                                    return 4;
                                }
                            }
                        }
                    }
                }
            }
            return 1;
        }
        return 1;
    }

    /**
     * Counts cellGems entries equal to colorId; 0 for an empty grid.
     */
    private int countTiles(final int colorId) {
        int count = 0;
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                if (cellGems[y][x] == colorId) {
                    ++count;
                }
            }
        }
        return count;
    }

    private void stepPhase() {
        updateCells();
        updateTiles();
        // Phase 1 turns every type 2 or 3 cell into type 0 on each call. Only a call that finds
        // none moves on, and stageStep restarts at 2 so the first sweep falls on count 4.
        if (this.boardStage == 1) {
            boolean cleared = true;
            for (int y = 0; y < this.rows; ++y) {
                for (int x = 0; x < this.cols; ++x) {
                    if (this.cells[y][x].action == 2 || this.cells[y][x].action == 3) {
                        cleared = false;
                        this.cells[y][x].action = 0;
                        this.cells[y][x].setStage(0);
                        this.cells[y][x].motion.setStage(-1);
                    }
                }
            }
            if (cleared) {
                this.boardStage = 2;
                this.stageStep = 2;
            }
        } else if (hasOtherTiles(-1) || this.stageStep < 3) {
            ++this.stageStep;
            if (this.stageStep % 2 == 0) {
                for (int y = this.rows - 1; y >= 0 && y >= this.rows - this.stageStep / 2; --y) {
                    for (int x = this.cols - 1; x >= 0; --x) {
                        if (this.cells[y][x].motion.getStage() != 9) {
                            if (this.cells[y][x].motion.getStage() != -1) {
                                if (this.cells[y][x].motion.getAction() != -1) {
                                    this.cells[y][x].motion.setStage(9);
                                }
                            }
                        }
                    }
                }
            }
        } else if (this.bannerKind == 0) {
            this.applyState(9);
        } else if (this.bannerDismissKey == 0) {
            this.restart();
        } else {
            if (this.mode == 1 || this.mode == 2) {
                GameCore.returnState = 15;
            } else if (this.mode == 3) {
                GameCore.returnState = 13;
            } else {
                GameCore.returnState = 8;
            }
            GameCore.startMenu();
        }
    }

    private void updatePhase2() {
        updateCells();
        updateTiles();
        updateItems();
        if (this.boardStage < 7) {
            int y;
            int x;
            do {
                // The loop ends only when a cell of type 6 or 0 is picked, so the grid must hold
                // one. Effects are placed at 22-pixel steps from the grid origin, with a type from
                // 42 to 44.
                y = Math.abs(GameCore.random.nextInt()) % this.rows;
                x = Math.abs(GameCore.random.nextInt()) % this.cols;
            } while (this.cells[y][x].action != 6 && this.cells[y][x].action != 0);
            final BattleEffect effect = new BattleEffect();
            effect.init(8, 42 + Math.abs(GameCore.random.nextInt()) % 3, GameCanvas.boardOriginX + x * 22, GameCanvas.boardOriginY + y * 22, 0, 0, 0);
            this.linkFirst(effect);
        }
        boolean ok = true;
        switch (this.boardStage) {
            case 1: {
                ++this.stageStep;
                if (this.stageStep == 20) {
                    this.stageStep = 0;
                    this.boardStage = 2;
                    break;
                }
                break;
            }
            case 2: {
                ++this.stageStep;
                if (this.stageStep == 1) {
                    // Phase 2 lasts one tick. stageStep resumes at 2, so the first row sweep of
                    // phase 4 falls on count 4.
                    this.boardStage = 4;
                    this.stageStep = 2;
                    break;
                }
                break;
            }
            case 4: {
                // Phase 4 ends, after at least three counts, once no playable coloured tile has a
                // state other than -1.
                if (!this.hasOtherTiles(-1) && this.stageStep >= 3) {
                    this.stageStep = 0;
                    this.boardStage = 5;
                } else {
                    ++this.stageStep;
                    // On each even count the sweep covers stageStep / 2 rows from the bottom,
                    // e.g. count 6 covers the last 3 rows. Tiles already in state 9, in state -1
                    // or with colour -1 are left alone.
                    if (this.stageStep % 2 == 0) {
                        for (int y = this.rows - 1; y >= 0 && y >= this.rows - this.stageStep / 2; --y) {
                            for (int x = this.cols - 1; x >= 0; --x) {
                                if (this.cells[y][x].motion.getStage() != 9) {
                                    if (this.cells[y][x].motion.getStage() != -1) {
                                        if (this.cells[y][x].motion.getAction() != -1) {
                                            this.cells[y][x].motion.setStage(9);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 5: {
                if (this.stageStep < 10) {
                    ++this.stageStep;
                } else {
                    this.stageStep = 0;
                    // Modes 2 and 3 end here; other modes go on to the special-cell and diagonal
                    // animations.
                    if (this.mode != 2 && this.mode != 3) {
                        this.stageStep = 0;
                        this.boardStage = 6;
                    } else {
                        this.applyState(9);
                    }
                }
                break;
            }
            case 6: {
                if (this.stageStep < 6) {
                    ++this.stageStep;
                    break;
                }
                this.stageDiagonal = 0;
                this.stageStep = 1;
                boolean found = false;
                for (int y2 = 0; y2 < this.rows; ++y2) {
                    for (int x2 = 0; x2 < this.cols; ++x2) {
                        if (this.cells[y2][x2].isBlocked()) {
                            found = true;
                            this.cells[y2][x2].setStage(3);
                        }
                    }
                }
                if (found) {
                    this.boardStage = 7;
                    break;
                }
                this.boardStage = 8;
                break;
            }
            case 7: {
                ok = true;
                for (int y2 = 0; y2 < this.rows; ++y2) {
                    for (int x2 = 0; x2 < this.cols; ++x2) {
                        if (this.cells[y2][x2].isBlocked()) {
                            if (this.cells[y2][x2].stage != -1) {
                                ok &= this.cells[y2][x2].canAct();
                            }
                        }
                    }
                }
                if (ok) {
                    this.stageDiagonal = 0;
                    this.stageStep = 1;
                    this.boardStage = 8;
                    break;
                }
                break;
            }
            case 8: {
                for (int y2 = 0; y2 < this.rows; ++y2) {
                    for (int x2 = 0; x2 < this.cols; ++x2) {
                        if (y2 + x2 == this.stageDiagonal) {
                            if (this.cells[y2][x2].stage != 3) {
                                if (this.cells[y2][x2].stage != -1) {
                                    if (!this.cells[y2][x2].isFree()) {
                                        this.cells[y2][x2].setStage(3);
                                    }
                                }
                            }
                        }
                    }
                }
                // Diagonals are numbered x + y; on a 6 by 8 grid the counter stops at 12, rows +
                // cols - 2. The phase then ends only once every non-fixed cell whose status is not
                // -1 has finished animating.
                ok = (++this.stageDiagonal >= this.rows + this.cols - 2);
                ++this.stageStep;
                if (ok) {
                    for (int y2 = 0; y2 < this.rows; ++y2) {
                        for (int x2 = 0; x2 < this.cols; ++x2) {
                            if (!this.cells[y2][x2].isFree()) {
                                if (this.cells[y2][x2].stage != -1) {
                                    ok &= this.cells[y2][x2].canAct();
                                }
                            }
                        }
                    }
                }
                if (ok) {
                    this.setAnimation(3, 2);
                    this.boardStage = 9;
                    break;
                }
                break;
            }
            case 9: {
                // This waits on the animation set by setAnimation(3, 2) at the end of phase 8.
                if (this.bannerMode == 3 && this.bannerTicks >= 3) {
                    this.stageStep = 0;
                    if (this.mode == 1 && this.variant == 1 && GameCore.isFlagSet(this.worldIndex, this.variant) && this.bannerKind == 6) {
                        GameCore.menuIndex = 9;
                        GameCore.returnState = 14;
                        GameCore.menuFocus = 1;
                        GameCore.loadLevelData();
                        GameCore.saveState();
                        GameCore.startMenu();
                    } else {
                        this.applyState(9);
                    }
                    break;
                }
                break;
            }
        }
    }

    private void spawnSprites() {
        // Up to 3 hints are shown in bonus mode, otherwise 1, taken from possibleMoves first and then
        // linkRecords.
        final int limit = this.hintItemActive ? 3 : 1;
        int total = 0;
        for (int i = 0; i < 2; ++i) {
            final int[] source = (i == 0) ? this.possibleMoves : this.linkRecords;
            if (total >= limit) {
                break;
            }
            for (int j = 0; source != null && total < limit && j < source.length; ++j, ++total) {
                // Setting hintEffectsShown makes the next clearSprites remove the type 6 effects
                // added here.
                this.hintEffectsShown = true;
                // each entry packs direction bits (8-11), row (4-7) and column (0-3)
                final int dirBits = (source[total] & 0xF00) >> 8;
                int y = (source[total] & 0xFF) >> 4;
                int x = source[total] & 0xF;
                final int[] digit = { dirBits & 0x1, dirBits & 0x2, dirBits & 0x4, dirBits & 0x8 };
                int dir = -1;
                // Counting k down from 3 keeps the highest set direction bit, so dirBits 0x5 gives
                // dir 4 and dirBits 0 leaves dir at -1.
                for (int k = 3; k >= 0 && dir == -1; --k) {
                    if (digit[k] != 0) {
                        dir = digit[k];
                    }
                }
                // Outside state 5 the hint is drawn as an effect, one cell up for dir 1 or one
                // cell left for dir 8, and flipped for dir 1 and 2. In state 5 the position and
                // direction are only stored.
                if (this.screenState != 5) {
                    int flip = 0;
                    if (dir == 1) {
                        y += -1;
                    } else if (dir == 8) {
                        x += -1;
                    }
                    if (dir == 1 || dir == 2) {
                        flip = 1;
                    }
                    final BattleEffect fx = new BattleEffect();
                    fx.init(6, 14, GameCanvas.boardOriginX + x * 22, GameCanvas.boardOriginY + y * 22, 0, this.hintItemActive ? 1 : 0, flip);
                    this.linkFirst(fx);
                } else {
                    this.cellCol = x;
                    this.cellRow = y;
                    this.directionMask = dir;
                }
            }
        }
    }

    private void clearSprites() {
        if (this.hintEffectsShown || this.hintItemActive) {
            for (BattleEffect next, fx = GameCanvas.effectList.next; fx != null; fx = next) {
                // The successor is read before removal, so taking fx out does not end the walk.
                // The head effectList itself is never visited.
                next = this.getNext(fx);
                if (fx.getType() == 6) {
                    this.unlinkEffect(fx);
                }
            }
        }
        this.hintEffectsShown = false;
        // hintIdleTime is kept while bonus mode is on.
        if (!this.hintItemActive) {
            this.hintIdleTime = 0L;
        }
    }

    private void updateCells() {
        for (int j = 0; j < this.rows; ++j) {
            for (int i = 0; i < this.cols; ++i) {
                this.cells[j][i].update();
            }
        }
    }

    private void updateTiles() {
        for (int y = 0; y < this.rows; ++y) {
            for (int x = 0; x < this.cols; ++x) {
                final Animator player = this.cells[y][x].motion;
                final int before = player.getStage();
                player.advance();
                final int after = player.getStage();
                // Outside state 3, a selected tile whose state just changed to 0 is marked again.
                if (this.screenState != 3) {
                    if (after != before) {
                        if (after == 0) {
                            if (this.selCol == x && this.selRow == y) {
                                this.markCell(y, x);
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateTimer(final long dt) {
        this.sweepTimer += dt;
        // Masking to 31 bits keeps sweepTimer non-negative, so the 30000 tests never see a wrapped
        // negative total.
        this.sweepTimer &= 0x7fffffffL;
        final boolean pulse = (this.sweepFlags & 0x8) != 0x0 && this.sweepTimer > 30000L;
        final boolean stress = (this.sweepFlags & 0x10) != 0x0 && this.sweepTimer > 30000L;
        // Bit 0x1 starts a sweep once levelClock passes 5000 and bit 0x2 once it is within 20000
        // of timeLimit. Bits 0x8 and 0x10 start one each time sweepTimer passes 30000. All of these
        // are in the units of dt.
        if ((this.sweepFlags & 0x1) != 0x0 && this.levelClock > 5000L || (this.sweepFlags & 0x2) != 0x0 && this.levelClock > this.timeLimit - 20000L || pulse || stress) {
            for (int j = 0; j < this.rows; ++j) {
                for (int i = 0; i < this.cols; ++i) {
                    final boolean colorMatch = pulse && hasAnyIntFlag(this.cells[j][i].motion.getAction(), 256);
                    final boolean typeMatch = stress && hasAnyByteFlag(this.cells[j][i].action, 32);
                    if (j + i == this.sweepDiagonal) {
                        if (this.cells[j][i].motion.getAction() != -1) {
                            if (this.cells[j][i].motion.getStage() == 0) {
                                // With pulse set, only tiles passing the 256 colour test shine.
                                // Otherwise any coloured tile in state 0 on the current diagonal
                                // does.
                                if (!pulse || colorMatch) {
                                    this.cells[j][i].motion.startLoop(true);
                                    if (this.cells[j][i].action == 6 || this.cells[j][i].action == 7) {
                                        this.cells[j][i].playHurt(true);
                                    }
                                }
                            }
                        }
                    }
                    if (j + i == this.sweepDiagonal) {
                        if (stress) {
                            if (typeMatch) {
                                this.cells[j][i].playHurt(true);
                            }
                        }
                    }
                }
            }
            ++this.sweepDiagonal;
            // Each call handles one diagonal (j + i), so a 6 by 8 grid needs 13 calls per pass. At
            // the end of a pass, pulse and stress restart their 30000 wait. Bit 0x1 is cleared if
            // set, otherwise bit 0x2, so each of those two starts a single pass.
            if (this.sweepDiagonal == this.rows + this.cols - 1) {
                if (pulse || stress) {
                    this.sweepTimer = 0L;
                }
                this.sweepDiagonal = 0;
                if ((this.sweepFlags & 0x1) != 0x0) {
                    this.sweepFlags &= 0xFFFFFFFE;
                }
                else {
                    this.sweepFlags &= 0xFFFFFFFD;
                }
            }
        }
    }

    private void handleSwap() {
        if (this.pickCol != -1 && this.pickRow != -1) {
            // The first pick is dropped and the new cell marked when the two cells share neither
            // row nor column, a move is running, or they are more than one step apart.
            if ((this.pickCol != this.selCol && this.pickRow != this.selRow) || this.cursorMoving || Math.abs(this.pickCol - this.selCol) > 1 || Math.abs(this.pickRow - this.selRow) > 1) {
                this.cells[this.pickRow][this.pickCol].motion.setStage(0);
                this.markCell(this.selRow, this.selCol);
                this.pickCol = -1;
                this.pickRow = -1;
            } else {
                // The two tiles get paired directions, moveDirection and 5 - moveDirection, e.g. 1 and 4.
                this.cells[this.selRow][this.selCol].motion.setDirection((byte)(5 - this.moveDirection));
                this.cells[this.pickRow][this.pickCol].motion.setDirection(this.moveDirection);
                // When either cell holds -1, the swap is carried out whatever trySwap returns.
                // Only the second tile is animated, with moveType 2.
                if (this.cellGems[this.pickRow][this.pickCol] == -1 || this.cellGems[this.selRow][this.selCol] == -1) {
                    if (this.mode == 2) {
                        this.recordHistory();
                    }
                    this.trySwap();
                    final byte selGem = this.cellGems[this.selRow][this.selCol];
                    final byte pickGem = this.cellGems[this.pickRow][this.pickCol];
                    // cellGems and the tile colours are exchanged together so grid data and
                    // drawn colours stay in step.
                    this.cellGems[this.pickRow][this.pickCol] = selGem;
                    this.cellGems[this.selRow][this.selCol] = pickGem;
                    this.cells[this.pickRow][this.pickCol].motion.setAction(selGem);
                    this.cells[this.selRow][this.selCol].motion.setAction(pickGem);
                    this.swapTileB = this.cells[this.selRow][this.selCol].motion;
                    this.swapTileB.setStage(3);
                    this.animating = true;
                    this.moveType = 2;
                    this.changeState(2);
                    if (GameCanvas.secondPlayerTurn && this.isVersusLevel()) {
                        GameCanvas.aiMoved = true;
                    }
                    this.pickCol = -1;
                    this.pickRow = -1;
                }
                else if (this.trySwap()) {
                    if (this.mode == 2) {
                        this.recordHistory();
                    }
                    final byte selGem = this.cellGems[this.selRow][this.selCol];
                    final byte pickGem = this.cellGems[this.pickRow][this.pickCol];
                    this.cellGems[this.pickRow][this.pickCol] = selGem;
                    this.cellGems[this.selRow][this.selCol] = pickGem;
                    this.cells[this.pickRow][this.pickCol].motion.setAction(selGem);
                    this.cells[this.selRow][this.selCol].motion.setAction(pickGem);
                    this.swapTileA = this.cells[this.pickRow][this.pickCol].motion;
                    this.swapTileA.setStage(3);
                    this.swapTileB = this.cells[this.selRow][this.selCol].motion;
                    this.swapTileB.setStage(3);
                    this.animating = true;
                    this.moveType = 0;
                    this.pickCol = -1;
                    this.pickRow = -1;
                    if (GameCanvas.secondPlayerTurn && this.isVersusLevel()) {
                        GameCanvas.aiMoved = true;
                    }
                    this.changeState(2);
                }
                else {
                    // When trySwap returns false, both tiles play state 4 and finishMove waits on
                    // that with moveType 1.
                    this.swapTileA = this.cells[this.pickRow][this.pickCol].motion;
                    this.swapTileB = this.cells[this.selRow][this.selCol].motion;
                    this.swapTileA.setStage(4);
                    this.swapTileB.setStage(4);
                    this.animating = true;
                    this.moveType = 1;
                    this.changeState(2);
                    this.pickCol = -1;
                    this.pickRow = -1;
                    if (GameCore.isMusicOn()) {
                        GameCore.setVolume(100);
                    }
                }
            }
        }
        else {
            // With no first pick, a tile left in state 2 at prevCursorRow, prevCursorCol is reset to 0
            // before the new pick is marked.
            if (this.cells[this.prevCursorRow][this.prevCursorCol].motion.getStage() == 2) {
                this.cells[this.prevCursorRow][this.prevCursorCol].motion.setStage(0);
            }
            this.markCell(this.selRow, this.selCol);
        }
    }

    private void finishMove() {
        if (this.moveType == 2) {
            // The move waits while either animated tile is still in state 3. Both references are
            // cleared before the state changes.
            this.animating = ((this.swapTileA != null && this.swapTileA.getStage() == 3) || (this.swapTileB != null && this.swapTileB.getStage() == 3));
            if (!this.animating) {
                this.clearSprites();
                this.swapTileA = null;
                this.swapTileB = null;
                boolean remove = false;
                for (int j = 0; j < this.rows; ++j) {
                    for (int i = 0; i < this.cols; ++i) {
                        // rowMarkMasks holds one bit per column, so cols may not exceed 32. A bit
                        // already set makes remove true. Otherwise a playable cell holding -1 gets
                        // its bit set.
                        if ((this.rowMarkMasks[j] & 1 << i) != 0x0) {
                            remove = true;
                        }
                        else if (this.cellGems[j][i] == -1 && this.cells[j][i].isGrounded()) {
                            this.rowMarkMasks[j] |= 1 << i;
                        }
                    }
                }
                // If any bit was already set, moveType stays 2 when state 3 begins.
                if (!this.freezeActive) {
                    if (!remove) {
                        this.moveType = -1;
                    }
                    this.changeState(3);
                }
                else {
                    this.changeState(0);
                    this.moveType = -1;
                }
            }
        }
        else if (this.moveType == 0) {
            this.animating = ((this.swapTileA != null && this.swapTileA.getStage() == 3) || (this.swapTileB != null && this.swapTileB.getStage() == 3));
            if (!this.animating) {
                this.clearSprites();
                this.swapTileA = null;
                this.swapTileB = null;
                // When freezeActive is off, moveType stays 0 while state 3 runs.
                if (this.freezeActive) {
                    this.changeState(1);
                    this.moveType = -1;
                }
                else {
                    this.changeState(3);
                }
            }
        }
        else if (this.moveType == 1) {
            this.animating = ((this.swapTileA != null && this.swapTileA.getStage() == 4) || (this.swapTileB != null && this.swapTileB.getStage() == 4));
            if (!this.animating) {
                this.swapTileA = null;
                this.swapTileB = null;
                this.moveType = -1;
                this.changeState(1);
            }
        }
    }

    private boolean hasOtherTiles(final int stage) {
        boolean ok = false;
        for (int j = 0; j < this.rows; ++j) {
            for (int i = 0; i < this.cols; ++i) {
                if (this.cells[j][i].isGrounded()) {
                    final Animator obj = this.cells[j][i].motion;
                    if (obj.getAction() != -1) {
                        if (obj.getStage() != stage) {
                            ok = true;
                            // Setting both indexes to their bounds ends both loops at the first
                            // match.
                            j = this.rows;
                            i = this.cols;
                        }
                    }
                }
            }
        }
        return ok;
    }

    private void setSoftKeyEnabled(final boolean enabled) {
        // In mode 2 the argument is ignored and the soft key is enabled while undoCount > 0.
        if (this.mode == 2) {
            if (this.undoCount > 0) {
                this.softKeyEnabled = true;
            }
            else {
                this.softKeyEnabled = false;
            }
        }
        else {
            this.softKeyEnabled = enabled;
        }
    }

    /**
     * Switches the screen state. Leaving state 2 stops audio, then the new state builds its texts
     * and tiles. leftSoftKey and rightSoftKey stay -1 unless a case sets them, and they go to
     * GameCore.setSelection together at the end.
     */
    private void applyState(int newState) {
        int leftSoftKey = -1;
        int rightSoftKey = -1;

        // cleanup current state
        switch (screenState) {
            case 2:
                GameCore.stopAudio();
                break;
            default:
                break;
        }

        // setup new state
        switch (newState) {
            case 2:
                {
                    titleText = new com.ea.sdk.Text(30, 0);
                    if (mode != 2 && mode != 1) {
                        com.ea.sdk.TextRenderer.loadString(37, titleText);
                        titleText = titleText.formatNumber(levelIndex + 1);
                    } else {
                        // The title id is a per-worldIndex base plus levelIndex, so worldIndex 1 with
                        // levelIndex 3 gives 549. A worldIndex outside 0 to 4 leaves the base at -1.
                        int worldTitle = -1;
                        switch (worldIndex) {
                            case 0:
                                worldTitle = 540;
                                break;
                            case 1:
                                worldTitle = 546;
                                break;
                            case 2:
                                worldTitle = 553;
                                break;
                            case 3:
                                worldTitle = 560;
                                break;
                            case 4:
                                worldTitle = 567;
                                break;
                            default:
                                break;
                        }
                        com.ea.sdk.TextRenderer.loadString(worldTitle + levelIndex, titleText);
                    }
                    boolean showGoal = false;
                    int goalValue = -1;
                    if (mode == 1) {
                        byte level = levelIndex;
                        byte world = worldIndex;
                        byte levelVariant = variant;
                        try {
                            // scan the level data for its goal records
                            int dataSlot = levelVariant == 2 ? 2 : 1;
                            // Each level owns four consecutive entries in characterResources[world], so
                            // the row is level * 4 plus a slot. Level 3 with levelVariant 2 reads
                            // entry 14; any other variant reads entry 13.
                            com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(characterResources[world][(level << 2) + dataSlot]);
                            // Record format: tag 0 is followed by 6 bytes and tag 1 by 2 bytes,
                            // and both are skipped. Tag 2 carries goalType and levelTarget. Any
                            // other tag consumes only its own byte, and a later tag 2 record
                            // overwrites an earlier one.
                            while (in.available() > 0) {
                                byte tag;
                                if ((tag = (byte) in.read()) == 0) {
                                    in.skip(6L);
                                    continue;
                                }
                                if (tag == 1) {
                                    in.skip(2L);
                                    continue;
                                }
                                if (tag == 2) {
                                    goalType = (byte) in.read();
                                    levelTarget = in.readInt();
                                }
                            }
                            // Only levelVariant 1 also reads slot 0. A tag 9 record there replaces
                            // goalType and also sets levelGoalCount and goalTextId. Tags 5 to 8 each
                            // carry one byte that is skipped.
                            if (levelVariant == 1) {
                                in = new com.ea.sdk.ResourceStream(characterResources[world][level << 2]);
                                while (in.available() > 0) {
                                    switch ((byte) in.read()) {
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                            in.skip(1L);
                                            break;
                                        case 9:
                                            goalType = (byte) in.read();
                                            levelGoalCount = in.readInt();
                                            goalTextId = in.readShort();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // World 2 takes levelGoalCount from the tag 2 record of slot 1 instead,
                                // skipping that record's type byte. This count is later formatted
                                // into the goal line when worldIndex is 2.
                                if (world == 2) {
                                    in = new com.ea.sdk.ResourceStream(characterResources[world][(level << 2) + 1]);
                                    while (in.available() > 0) {
                                        byte tag;
                                        if ((tag = (byte) in.read()) == 0) {
                                            in.skip(6L);
                                            continue;
                                        }
                                        if (tag == 1) {
                                            in.skip(2L);
                                            continue;
                                        }
                                        if (tag == 2) {
                                            in.skip(1L);
                                            levelGoalCount = in.readInt();
                                        }
                                    }
                                }
                            }
                            in.close();
                            System.gc();
                        } catch (Exception e) {}
                        // The catch above ignores read errors, so goalType and levelTarget keep
                        // their earlier values. Types 0 and 8 hide the goal and types 1 to 7 show
                        // levelTarget. Any other type leaves showGoal false and goalValue -1.
                        switch (goalType) {
                            case 0:
                            case 8:
                                showGoal = false;
                                goalValue = -1;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                showGoal = true;
                                goalValue = levelTarget;
                                break;
                            default:
                                break;
                        }
                    } else if (mode == 0) {
                        switch (modeSequence[stageIndex]) {
                            case 0:
                                showGoal = false;
                                goalValue = -1;
                                break;
                            case 1:
                            case 3:
                            case 6:
                                showGoal = true;
                                goalValue = levelTarget;
                                break;
                            default:
                                break;
                        }
                    }
                    com.ea.sdk.TextRenderer.loadString(60, textBuffer);
                    // The capacity starts at 4 for the separators appended below: "|", "||" and
                    // "|" add up to 4 characters.
                    int length = 4 + textBuffer.length();
                    com.ea.sdk.TextRenderer.loadString(titleTextId, textBuffer);
                    length += textBuffer.length();
                    if (variant == 1 && mode == 1) {
                        com.ea.sdk.TextRenderer.loadString(36, textBuffer);
                    } else {
                        com.ea.sdk.TextRenderer.loadString(61, textBuffer);
                    }
                    length += textBuffer.length();
                    com.ea.sdk.TextRenderer.loadString(goalTextId, textBuffer);
                    // This suffix must match the one appended in the second pass below. Otherwise
                    // the capacity computed here no longer covers the text written into goal.
                    if (goalTextId == 66 || goalTextId == 76 || goalTextId == 93) {
                        if (goalTextId == 66) {
                            textBuffer = textBuffer.concat(com.ea.sdk.TextRenderer.loadString(615, null));
                        } else {
                            textBuffer = textBuffer.concat(com.ea.sdk.TextRenderer.loadString(614, null));
                        }
                    }
                    length += textBuffer.length();
                    com.ea.sdk.Text goal = new com.ea.sdk.Text(length, 0);
                    com.ea.sdk.TextRenderer.loadString(60, textBuffer);
                    goal.append(textBuffer);
                    goal.append("|");
                    com.ea.sdk.TextRenderer.loadString(titleTextId, textBuffer);
                    goal.append(textBuffer);
                    // In mode 0 the goal text holds only the two opening parts and their
                    // separator.
                    if (mode != 0) {
                        goal.append("||");
                        if (variant == 1 && mode == 1) {
                            com.ea.sdk.TextRenderer.loadString(36, textBuffer);
                            goal.append(textBuffer);
                            goal.append("|");
                            if (worldIndex == 2) {
                                com.ea.sdk.Text countLine = new com.ea.sdk.Text(100, 0);
                                com.ea.sdk.TextRenderer.loadString(goalTextId, countLine);
                                countLine.formatNumber(levelGoalCount);
                                textBuffer = new com.ea.sdk.Text(countLine.toString());
                            } else {
                                com.ea.sdk.TextRenderer.loadString(goalTextId, textBuffer);
                            }
                        } else {
                            com.ea.sdk.TextRenderer.loadString(61, textBuffer);
                            goal.append(textBuffer);
                            goal.append("|");
                            com.ea.sdk.TextRenderer.loadString(goalTextId, textBuffer);
                            if (goalTextId == 66 || goalTextId == 76 || goalTextId == 93) {
                                if (goalTextId == 66) {
                                    textBuffer = textBuffer.concat(com.ea.sdk.TextRenderer.loadString(615, null));
                                } else {
                                    textBuffer = textBuffer.concat(com.ea.sdk.TextRenderer.loadString(614, null));
                                }
                            }
                        }
                        goal.append(textBuffer);
                    }
                    goalText = goal;
                    // The height leaves 32 + 15 + 12 + 40 = 99 pixels for other elements. On a 320
                    // pixel screen the text gets 221.
                    int textHeight = GameCore.screenHeight - 32 - 15 - 12 - 40;
                    goalLines = GameCore.wrapTextWithIndex(GameCore.screenWidth - 8, textHeight, titleText, goalText, 0, 3, showGoal, goalValue);
                    // savedShowGoal and savedGoalValue keep the goal flag and value so that state 15 can rebuild
                    // the summary with the same goal.
                    savedShowGoal = showGoal;
                    savedGoalValue = goalValue;
                    break;
                }

            case 3:
                setStage((byte) 1);
                break;

            case 4:
                if (mode == 1) {
                    // Left soft key 5 is offered in mode 1 only when isPlayable is true. Otherwise
                    // leftSoftKey stays -1.
                    if (isPlayable()) {
                        leftSoftKey = 5;
                    }
                } else if (mode == 2) {
                    leftSoftKey = 7;
                } else {
                    leftSoftKey = -1;
                }
                rightSoftKey = 2;
                break;

            case 5:
                if ((currentTip & 0x381000) != 0) {
                    leftSoftKey = 5;
                    rightSoftKey = 3;
                    break;
                }
                leftSoftKey = 0;
                rightSoftKey = -1;
                break;

            case 6:
                leftSoftKey = 0;
                rightSoftKey = 1;
                GameCore.stopAudio();
                break;

            case 7:
                shopIndex = 0;
                leftSoftKey = 0;
                rightSoftKey = 1;
                break;

            case 9:
                noNextLevel = true;
                AssetTable.loadFrameSet(7);
                if (mode == 1) {
                    // computeScore must run first, because it fills resultValues[3], which the next
                    // two lines read.
                    computeScore();
                    // The total is split into sixteenths, so a total of 48000 gives an offset of
                    // -48000 and a step of 3000.
                    countUpOffset = -resultValues[3];
                    countUpStep = resultValues[3] >> 4;
                    starRevealWidth = 0;
                    GameCore.layoutResults(GameCore.lastScore);
                    GameCore.setStarSlot(worldIndex, levelIndex, variant);
                    // Variant 1 never goes through setFlag. It reaches menu 9 only when its flag
                    // for worldIndex is already set.
                    if (!GameCore.isFlagSet(worldIndex, variant) && variant != 1) {
                        if (GameCore.setFlag(worldIndex, levelIndex, variant)) {
                            GameCore.menuIndex = 9;
                            GameCore.returnState = 14;
                            if (variant == 0) {
                                GameCore.menuFocus = 0;
                            } else {
                                GameCore.menuFocus = 2;
                            }
                            GameCore.loadLevelData();
                        } else {
                            if (variant == 0 && GameCore.isFlagSet(worldIndex, 1) && rewardGivenThisGame) {
                                GameCore.menuIndex = 9;
                                GameCore.returnState = 14;
                                GameCore.menuFocus = 1;
                                GameCore.loadLevelData();
                            } else {
                                GameCore.returnState = 15;
                            }
                        }
                    } else if (variant == 1 && GameCore.isFlagSet(worldIndex, variant)) {
                        GameCore.menuIndex = 9;
                        GameCore.returnState = 14;
                        GameCore.menuFocus = 1;
                        GameCore.loadLevelData();
                    } else {
                        GameCore.returnState = 15;
                    }
                } else if (mode == 2) {
                    // The value returned by setPieceBit is kept to look up the next levelIndex
                    // when the region does not unlock.
                    byte pieceBit = (byte) GameCore.setPieceBit(worldIndex, levelIndex);
                    if (GameCore.unlockRegion(worldIndex, levelIndex)) {
                        if (GameCore.sumLimits(2) != GameCore.countPieces() || GameCore.hasBadge(2, false)) {
                            GameCore.returnState = 15;
                        } else {
                            GameCore.returnState = 16;
                            GameCore.menuIndex = 9;
                        }
                    } else {
                        levelIndex = GameCore.firstMissingBit(worldIndex, pieceBit);
                        noNextLevel = false;
                    }
                    computeScore();
                    leftSoftKey = 0;
                    rightSoftKey = noNextLevel ? -1 : 3;
                    countUpOffset = 0;
                    countUpStep = 0;
                    textLines = GameCore.wrapTextWithNumber(GameCore.screenWidth - ((GameCore.screenWidth / 10) << 1), GameCore.screenHeight - 32 - 15 - 70, -1, resultTextId, 0, 0, false, -1);
                } else if (mode == 3) {
                    computeScore();
                    countUpOffset = 0;
                    countUpStep = 0;
                    starRevealWidth = 0;
                    GameCore.layoutResults(GameCore.lastScore);
                    leftSoftKey = 0;
                    GameCore.returnState = 13;
                    GameCore.raiseHintCount(levelIndex);
                    // levelIndex advances up to 11. From 11 on, the badge check decides between
                    // hint levels 16 and 17, and 17 leaves no menu.
                    if (levelIndex < 11) {
                        levelIndex++;
                        noNextLevel = false;
                    } else if (!GameCore.hasBadge(3, false)) {
                        GameCore.returnState = 16;
                        GameCore.menuIndex = 9;
                    } else {
                        GameCore.returnState = 17;
                    }
                    rightSoftKey = GameCore.returnState == 17 ? -1 : 3;
                } else if (mode == 0) {
                    computeScore();
                    countUpOffset = -resultValues[3];
                    countUpStep = resultValues[3] >> 4;
                    starRevealWidth = 0;
                    GameCore.layoutResults(GameCore.lastScore);
                    GameCore.returnState = 8;
                }
                // Every mode branch ends with a save, including the case where no mode matched.
                GameCore.saveState();
                break;

            case 10:
                stageStep = 0;
                boardStage = 2;
                // go back to stage 1 while any cell is still moving
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        if (!cells[row][col].canAct()) {
                            boardStage = 1;
                            break;
                        }
                    }
                    // One moving cell is enough to return to stage 1, so both loops stop at the
                    // first one found.
                    if (boardStage == 1) {
                        break;
                    }
                }
                break;

            case 11:
                stageStep = 0;
                boardStage = 1;
                break;

            case 12:
                {
                    leftSoftKey = 0;
                    rightSoftKey = 1;
                    int headingId = -1;
                    int bodyId = -1;

                    // Only confirmKind values 6 to 9 choose texts. Any other value passes -1 for both
                    // ids.
                    switch (confirmKind) {
                        case 6:
                            headingId = 13;
                            bodyId = 517;
                            break;

                        case 7:
                            headingId = 9;
                            bodyId = 612;
                            break;

                        case 8:
                            headingId = 595;
                            bodyId = 612;
                            break;

                        case 9:
                            headingId = 14;
                            bodyId = 15;
                            break;

                        default:
                            break;
                    }

                    dialogLines = GameCore.wrapTextWithNumber(GameCore.screenWidth, GameCore.screenHeight >> 1, headingId, bodyId, 0, 3, false, -1);
                    break;
                }

            case 14:
                leftSoftKey = 0;
                rightSoftKey = 1;
                break;

            case 15:
                summaryLines = GameCore.wrapTextWithNumber(GameCore.screenWidth - 8, 100, 60, titleTextId, 0, 3, savedShowGoal, savedGoalValue);
                rightSoftKey = 1;
                break;

            case 16:
                {
                    rightSoftKey = 1;
                    com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                    com.ea.sdk.Text[] parts;
                    (parts = new com.ea.sdk.Text[2])[0] = new com.ea.sdk.Text();
                    parts[1] = new com.ea.sdk.Text();

                    switch (mode) {
                        case 0:
                            messageTextId = 594;
                            com.ea.sdk.TextRenderer.loadString(messageTextId, messageText);
                            messageText = messageText.concat(com.ea.sdk.TextRenderer.loadString(615, null));
                            break;

                        case 1:
                            messageTextId = 593;
                            break;

                        case 2:
                            messageTextId = 591;
                            break;

                        case 3:
                            messageTextId = 592;
                            com.ea.sdk.TextRenderer.loadString(messageTextId, messageText);
                            messageText = messageText.concat(com.ea.sdk.TextRenderer.loadString(615, null));
                            break;

                        default:
                            messageTextId = 59;
                            break;
                    }

                    // Modes 0 and 3 have already appended only text 615 above. Every other mode,
                    // the default included, fills both parts, with 614 first and then 615.
                    if (mode != 3 && mode != 0) {
                        com.ea.sdk.TextRenderer.loadString(messageTextId, messageText);
                        com.ea.sdk.TextRenderer.loadString(614, parts[0]);
                        com.ea.sdk.TextRenderer.loadString(615, parts[1]);
                        messageText = messageText.format(parts);
                    }

                    infoLines = GameCore.wrapTextWithIndex(Loadable.boxWidth, (GameCore.screenHeight >> 1) - (com.ea.sdk.TextRenderer.getFontHeight() << 1), null, messageText, 0, 3, false, -1);
                    break;
                }

            case 17:
                if (bannerKind != 0) {
                    if (bannerKind == 1) {
                        leftSoftKey = 0;
                        rightSoftKey = 1;
                        break;
                    }

                    if (bannerKind == 2) {
                        leftSoftKey = 0;
                        rightSoftKey = 1;
                        break;
                    }

                    if (bannerKind == 3) {
                        leftSoftKey = 0;
                        rightSoftKey = 1;
                    }
                }
                break;

            case 18:
                AssetTable.loadFrameSet(88);
                storyTextId = readStoryTextId(mode, variant, worldIndex, levelIndex);
                dialogLines = GameCore.wrapTextWithNumber(GameCore.screenWidth - 8, Loadable.storyPanelHeight, 431, storyTextId, 0, 3, false, -1);
                // Only modes 2 and 3 choose a frame set. In modes 0 and 1, or with worldIndex outside
                // 0 to 4, backgroundFrameSet keeps its previous value and that set is loaded.
                if (mode == 3) {
                    backgroundFrameSet = 25;
                } else if (mode == 2) {
                    if (worldIndex == 0) {
                        backgroundFrameSet = 20;
                    } else if (worldIndex == 1) {
                        backgroundFrameSet = 21;
                    } else if (worldIndex == 2) {
                        backgroundFrameSet = 22;
                    } else if (worldIndex == 3) {
                        backgroundFrameSet = 23;
                    } else if (worldIndex == 4) {
                        backgroundFrameSet = 24;
                    }
                }
                AssetTable.loadFrameSet(backgroundFrameSet);
                leftSoftKey = 0;
                rightSoftKey = -1;
                break;

            case 19:
                leftSoftKey = 0;
                rightSoftKey = 1;
                break;

            default:
                break;
        }

        // state is overwritten only after both switches, so the cleanup switch above always sees
        // the state being left.
        screenState = newState;
        GameCore.setSelection((byte) leftSoftKey, (byte) rightSoftKey);
    }

    /**
     * Fills resultValues for the results panel, where -1 marks a row that is not shown. It also
     * updates resultStats and the progress records, then sizes resultsPanelHeight from the rows that
     * remain.
     */
    private void computeScore() {

        // Every row is cleared first, so rows left from an earlier result do not count toward the
        // panel height.
        for (int i = 0; i < resultValues.length; i++) {
            resultValues[i] = -1;
        }

        if (hasAnyFlag(levelType, 2)) {
            resultValues[4] = goalAmount;
        }
        if (hasAnyFlag(levelType, 64)) {
            // gemFrameBase 18 maps to entry 0 and each further 4 to the next entry, so 26 gives 2.
            // Values below 18 give a negative index.
            resultValues[5] = bonusIcons[(gemFrameBase - 18) >> 2];
        }
        if (hasAnyFlag(levelType, 8) && !hasAnyFlag(levelType, 512)) {
            resultValues[6] = experience;
            resultStats[1] = experience;
        }

        if (hasAnyFlag(levelType, 4)) {
            int versusTextId = 0;
            if (levelType == 2) {
                versusTextId = 486;
            } else if (levelType == 3) {
                versusTextId = 487;
            } else {
                versusTextId = 488;
            }

            resultValues[7] = versusTextId;
        }

        if (hasAnyFlag(levelType, 4)) {
            resultValues[8] = playerOneCells - playerTwoCells;
        }

        if (hasAnyFlag(levelType, 32)) {
            resultValues[9] = crushCount;
        }

        // Mode 2 leaves the score rows at -1.
        if (mode != 2) {
            if (hasAnyFlag(levelType, 4)) {
                // With flag 4 the score is 5000 for each point of playerOneCells minus playerTwoCells, so a
                // difference of 3 gives 15000.
                resultValues[0] = (playerOneCells - playerTwoCells) * 5000;
            } else {
                resultValues[0] = playerScore;
            }
            resultStats[6] = resultValues[0];
        }

        if (mode == 1 || mode == 0) {
            // The seconds are truncated before multiplying. A difference of 42750 ms gives 42 s,
            // worth 4200.
            resultValues[1] = (int) ((timeLimit - levelClock) / 1000L * 100L);
            int noItemBonus = 0;
            // The 15000 bonus applies only in mode 1 with the bonus option and only when itemUsed is
            // false. Its row is shown whenever the option exists, even at 0.
            if (isPlayable() && mode == 1) {
                noItemBonus = itemUsed ? 0 : 15000;
                resultValues[2] = noItemBonus;
            }
            // This total feeds the star count below and, through case 9 of applyState, the results
            // animation.
            resultValues[3] =
                    resultValues[0] + resultValues[1] + noItemBonus;
            resultStats[6] = resultValues[3];
            resultStats[2] = (int) (levelClock / 1000L);
            resultStats[7] = (int) (timeLimit / 1000L - levelClock / 1000L);
        }

        if (mode == 1 && !hasAnyFlag(levelType, 4) && isPlayable()) {
            resultValues[10] = coins;
        }

        if (!hasAnyFlag(levelType, 516)) {
            resultStats[0] = maxCombo;
        }

        if (mode == 1 || mode == 0) {
            // One star per full 20000 points, at most 5. A total of 65000 gives 3 stars and 130000
            // gives 5.
            short stars = (short) (resultValues[3] / 20000 > 5 ? 5
                    : resultValues[3] / 20000);
            if (mode == 1) {
                GameCore.recordScore(worldIndex, levelIndex, variant, stars);
                GameCore.setCoins(coins);
            } else {
                GameCore.lastScore = stars;
            }
        } else if (mode == 3) {
            resultStats[8] = (int) (playMillis / 1000L);
            resultStats[9] = (int) (playMillis / 1000L);

            // The time reads as mm:ss with both fields zero-padded, and minutes are not capped:
            // 125 s gives "02:05". A negative time is shown as 00:00.
            int totalSeconds = Math.max(0, (int) (playMillis / 1000L));
            int minute = totalSeconds / 60;
            int second = totalSeconds % 60;
            StringBuffer buf = new StringBuffer();

            if (minute < 10) {
                buf.append('0');
            }

            buf.append(minute);
            buf.append(':');

            if (second < 10) {
                buf.append('0');
            }

            buf.append(second);
            timeText = new com.ea.sdk.Text(buf.toString());

            // Each started minute costs one of 5 points. 1 to 60 s gives 5 and 61 to 120 s gives
            // 4. At 0 s Java division truncates toward zero, so the result is 5. From 301 s on the
            // result is 0.
            short stageScore = (short) (5 - (int) ((playMillis / 1000L - 1L) / 60L));
            if (stageScore < 1) {
                stageScore = 0;
            }
            GameCore.recordStageScore(levelIndex, stageScore);
        } else if (mode == 2) {
            int gotCircles = 0;

            // Counts the set piece bits over worldIndex 0 to 4, each limited by its levelLimit.
            for (int i = 0; i < 5; i++) {

                int levelCount = GameCore.levelLimit(i, 2);
                for (int j = 0; j < levelCount; j++) {
                    if (GameCore.hasPieceBit(i, j)) {
                        ++gotCircles;
                    }
                }
            }

            resultStats[10] = gotCircles;
        }

        // Mode 0 never merges its resultStats into the best values.
        if (mode != 0) {
            GameCore.mergeBest(resultStats);
        }

        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        int panelPadding = 8;
        int rowGap = 1;
        int baseHeight = panelPadding;
        // The height is 8 + (c + 3) * 2 + 24 plus c + 1 for each shown row, where c is
        // com.ea.sdk.TextRenderer.getFontHeight(). Mode 3 adds one extra row. With c = 12 and four shown rows this gives
        // 62 + 4 * 13 = 114.
        baseHeight += (com.ea.sdk.TextRenderer.getFontHeight() + 3) << 1;
        baseHeight += 24;
        int perRowHeight = com.ea.sdk.TextRenderer.getFontHeight() + rowGap;

        int extraRowHeight = 0;
        if (mode == 3) {
            extraRowHeight = perRowHeight;
        }
        int totalHeight = baseHeight + extraRowHeight;

        int dCount = resultValues.length;

        for (int ci = 0; ci < dCount; ++ci) {
            if (resultValues[ci] != -1) {
                totalHeight += perRowHeight;
            }
        }

        resultsPanelHeight = totalHeight;

    }

    /**
     * Moves the play phase to newState. Leaving phase 2 or 4 for phase 3 can trigger the action
     * animation and gauge. Entering a phase runs its setup.
     */
    private void changeState(int newState) {
        switch (playPhase) {
            case 2:
                if (newState == 3) {
                    if (hasAnyFlag(levelType, 8192)) {
                        // From phase 2, the action runs only with flag 8192 and moveType 0 or 2.
                        // gaugeAction -1 or 2 sets gauge 0 and gaugeAction 1 sets gauge 3.
                        if (moveType == 0 || moveType == 2) {

                            if (gaugeAction == -1 || gaugeAction == 2) {
                                advanceCombo();
                                comboAnimOn = true;

                                comboAnim.play(AssetTable.frameSets[15], 0, false, false, false);
                                setGaugeAction((byte) 0);
                            } else if (gaugeAction == 1) {
                                advanceCombo();
                                comboAnim.play(AssetTable.frameSets[15], 0, false, false, false);
                                comboAnimOn = true;
                                setGaugeAction((byte) 3);
                            }

                            // In mode 3 each action adds 4500 ms to timeLeft, capped at
                            // timeLimit. bonusTime grows by the full 4500 with no cap.
                            if (mode == 3 && comboAnimOn) {
                                timeLeft += 4500L;
                                bonusTime += 4500L;
                                if (timeLeft > timeLimit) {
                                    timeLeft = timeLimit;
                                }

                            }
                        }

                    }
                    // moveType is reset to -1 only on the change from phase 2 to phase 3.
                    moveType = -1;
                }
                break;
            case 4:

                if (endPhase == 0 && newState == 3) {
                    // A pending skipGaugeAction is consumed here. It is cleared, and that change to phase
                    // 3 triggers no action.
                    if (skipGaugeAction || !hasAnyFlag(levelType, 8192)) {
                        skipGaugeAction = false;

                        break;
                    }

                    if (gaugeAction == -1 || gaugeAction == 2) {
                        advanceCombo();
                        comboAnim.play(AssetTable.frameSets[15], 0, false, false, false);

                        comboAnimOn = true;
                        setGaugeAction((byte) 0);
                    } else if (gaugeAction == 0) {
                        advanceCombo();

                        comboAnimOn = true;
                        comboAnim.play(AssetTable.frameSets[15], 0, false, false, false);

                    } else if (gaugeAction == 1) {
                        advanceCombo();

                        comboAnimOn = true;
                        comboAnim.play(AssetTable.frameSets[15], 0, false, false, false);
                        setGaugeAction((byte) 3);
                    } else if (gaugeAction == 3) {
                        advanceCombo();

                        comboAnim.play(AssetTable.frameSets[15], 0, false, false, false);
                        comboAnimOn = true;
                    }

                    if (mode == 3 && comboAnimOn) {
                        timeLeft += 4500L;
                        bonusTime += 4500L;
                        if (timeLeft > timeLimit) {
                            timeLeft = timeLimit;
                        }

                    }
                }
                break;
            default:
                break;
        }

        // Any change clears comboArmed. Only a change to phase 3 also fires the action with gauge 3,
        // after any action started above.
        if (comboArmed) {
            if (newState == 3) {
                advanceCombo();

                comboAnimOn = true;
                comboAnim.play(AssetTable.frameSets[15], 0, false, false, false);

                setGaugeAction((byte) 3);
            }
            comboArmed = false;
        }

        // The old phase is kept before overwriting, because phase 1 checks whether it was entered
        // from phase 2.
        int prevState = playPhase;
        playPhase = newState;

        switch (newState) {
            case 1:
                endReason = -1;
                if (!freezeActive && !hintItemActive) {
                    setSoftKeyEnabled(true);
                }

                // Sprites are rebuilt only in bonus mode, while hintIdleTime is under 30000, and
                // never when coming from phase 2.
                if (hintItemActive && hintIdleTime < 30000L && prevState != 2) {
                    clearSprites();
                    spawnSprites();
                }
                markCell(selRow, selCol);
                break;

            case 2:

                if (moveType == 0 || moveType == 2) {
                    setSoftKeyEnabled(false);
                }

                break;

            case 3:
                // A chain of 2 adds nothing, a chain of 5 adds 15, and a chain below 2 subtracts.
                // The result is never below 0.
                gemBonus += (matchedCount - 2) * 5;
                if (gemBonus < 0) {
                    gemBonus = 0;
                }
                break;
            case 6:

                clearSprites();
                break;

            case 0:
                boardUpdateStage = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Sets the board stage. stageStep restarts from 0 on every change.
     */
    private void setStage(byte newStage) {
        boardStage = newStage;
        stageStep = 0;

        switch (boardStage) {
            case 1:

                for (int tr = 0; tr < rows; tr++) {
                    for (int tc = 0; tc < cols; tc++) {

                        // Stage 1 resets every cell to stage -1 and resets diagonal to 0.
                        cells[tr][tc].setStage(-1);

                    }
                }
                stageDiagonal = 0;
                break;

            case 9:
                showBanner(5);
                // bannerSubTextId is cleared to -1 whenever stage 9 or stage 8 switches the screen state.
                bannerSubTextId = -1;
                break;
            case 4:

                // Modes 2 and 3 start levelClock at 0. Modes 0 and 1 start it at timeLimit.
                if (mode == 2 || mode == 3) {
                    levelClock = 0L;
                } else {
                    levelClock = timeLimit;
                }
                break;

            case 5:
                GameCore.playSound((short) 2, 1);

                stageStep = 0;
                for (int tr = 0; tr < rows; tr++) {
                    for (int tc = 0; tc < cols; tc++) {

                        cells[tr][tc].motion.setStage(-1);
                    }
                }
                break;

            case 6:

                break;

            case 7:

                break;
            case 8:
                showBanner(4);
                bannerSubTextId = -1;
                break;

            default:
                break;
        }
    }

	/**
	 * newBannerStage 2 keeps the current bannerStage and newBannerMode 4 keeps the current
	 * bannerMode, so either half can be changed alone. Entering stage 1 also applies state 17.
	 */
	private void setAnimation(final int newBannerMode, final int newBannerStage) {
		if(newBannerStage != 2) {
			this.bannerStage = newBannerStage;
			if(this.bannerStage == 1) {
				applyState(17);
			}
		}
		if(newBannerMode != 4) {
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[5]);
			this.bannerMode = newBannerMode;
			bannerTicks = 0;
			switch(this.bannerMode) {
			default:
				break;
			case 1:
				bannerX = 0;
				// The slide-in covers half the screen in three ticks. On a 240 px screen bannerVelX
				// is 40, so starting from 0 it reaches 120, the centre, after three moves. With
				// bannerKind 0 it starts at the right edge and moves left.
				bannerVelX = (GameCore.screenWidth >> 1) / 3;
				if(bannerKind == 0) {
					bannerVelX = -bannerVelX;
					bannerX = GameCore.screenWidth; }
				bannerBandHeight = 0;
				if(bannerStyle == 1) {
					bannerColor = 3342336;
					bannerBandStep = 3; }
				else if(bannerStyle == 2) {
					bannerColor = 3342336;
					bannerBandStep = 6; }
				break;
			case 2:
				bannerX = GameCore.screenWidth >> 1;
				bannerVelX = 0;
				bannerBandStep = 0;
				break;
			case 3:
				bannerX = GameCore.screenWidth >> 1;
				// The slide-out moves a third of the screen per tick, so from the centre it leaves
				// the screen within the three moves before mode 0.
				bannerVelX = GameCore.screenWidth/3;
				if(bannerKind == 0){
					bannerVelX = -bannerVelX;	}
				if(bannerStyle == 1) {
					// Negative steps shrink bannerBandHeight while sliding out. updateAnimation clamps
					// it at 0.
					bannerBandStep = -3; }
				else if(bannerStyle == 2) {
					bannerBandStep = -6;
					bannerColor = 3342336; }
				break; }
		}
	}

	/**
	 * Advances one tick: mode 1 slides in, 2 holds, 3 slides out and 0 idles. Modes 1 and 3 switch
	 * on the fourth tick.
	 */
	private void updateAnimation() {
		if(this.bannerMode != 0) {
			++bannerTicks;
			if(this.bannerMode == 1) {
				// The timer is checked before this tick's move, so three moves happen before the
				// switch to the centred hold.
				if(bannerTicks > 3) {
					setAnimation(2, 2); }
			}
			else if(this.bannerMode == 3) {
				if(bannerTicks > 3) {
					if(this.bannerKind == 1 || this.bannerKind == 3) {
						applyState(10); }
					setAnimation(0, 2); }
			}
			else if(this.bannerMode == 2) {
				// The hold never times out while bannerStage is 1 or state is 11. In that case only
				// a key ends it.
				if(bannerStage != 1 && this.screenState != 11) {
					// bannerStyle 3 holds for 15 ticks, the others for 5.
					int holdFrames = (this.bannerStyle == 3) ? 15 : 5;
					if(bannerTicks > holdFrames) {
						setAnimation(3, 2); }
				}
				if(this.bannerStyle == 2) {
					bannerBandStep = 0;
					// The pulse changes every two ticks over a five-step cycle, ten ticks in all.
					switch((bannerTicks >> 1) % 5) {
					case 0:
					case 3:
						bannerColor = 4194304;
						bannerBandHeight = 16;
						break;
					case 1:
					case 2:
						bannerColor = 3342336;
						bannerBandHeight = 14;
						break;
					case 4:
						bannerColor = 4724480;
						bannerBandHeight = 18;
						break; } }
			}
			if(bannerStage == 1 && bannerMode != 3) {
				// The first two key masks dismiss with bannerDismissKey 0. The third dismisses with
				// bannerDismissKey 1.
				if(!com.ea.sdk.Keys.isPressed(4112) && !com.ea.sdk.Keys.isPressed(32)) {
					if(com.ea.sdk.Keys.isPressed(524352)) {
						setAnimation(3, 2);
						this.bannerDismissKey = 1; }
				}
				else {
					setAnimation(3, 2);
					this.bannerDismissKey = 0; }
			}
			// This move still applies on the tick that switched modes, using whatever bannerVelX the
			// new mode left.
			bannerX += bannerVelX;
			bannerBandHeight += bannerBandStep;
			if(bannerBandHeight < 0) {
				bannerBandHeight = 0; }
		}
	}

	private void setFreezeState(final byte state) {
		this.freezeState = state;
		if(this.freezeState != 0) {
			if(this.freezeState == 1) {
				freezeTime = 0L;
				GameCore.playSound((short)7, -1);

			}
			else if(this.freezeState == 2) {
				GameCore.stopSound(16);
				freezeAnim.play(AssetTable.frameSets[13], 0, true, false, false);
			}
		}
	}

	private void setWarningState(final byte state) {
		this.warningState = state;
		warningTime = 0L;
	}

	private void setGaugeAction(final byte actionKind) {
		// Gauge actions are ignored unless hasAnyFlag reports 8192 on levelType, the same guard
		// updateGauge uses.
		if(!hasAnyFlag(levelType, 8192)) {
			return;
		}
		this.gaugeAction = actionKind;
		if(this.gaugeAction == 0) {
			gaugeTime = 0L;
			gaugeFill = 0;
		}
		else if(this.gaugeAction == 1) {
			gaugeTime = 0L;
			gaugeFill = 54;
		}
		else if(this.gaugeAction == 3) {

		}
		else if(this.gaugeAction == 2) {
			try {

				// maxCombo keeps the highest currentCombo seen, and it is raised before anything here can
				// throw.
				if(maxCombo < currentCombo) {
					maxCombo = currentCombo;
				}
				int combo = currentCombo;
				int skip = 0;
				int multiplierIndex = 0;
				int stepIndex = 0;
				// The combo selects two table entries. Below 70, multiples of 5 score nothing,
				// multiplierIndex = combo / 5 and stepIndex = combo % 5, so 23 gives gaugeBasePoints[3]
				// * gaugeMultipliers[4]. From 70 to 140, multiples of 10 score nothing and
				// stepIndex = combo % 10, so 85 gives gaugeBasePoints[5] * gaugeMultipliers[17]. Above
				// 140 both indices stay 0.
				if(combo < 70) {
					if(combo % 5 == 0) {
						skip = 1;
					}
					multiplierIndex = combo / 5;
					stepIndex = combo % 5;
				}
				else if(combo <= 140) {
					if(combo % 10 == 0) {
						skip = 1;
					}
					multiplierIndex = combo / 5;
					stepIndex = combo % 10;
				}
				int bonus;
				if(skip != 0) {
					bonus = 0;
				}
				else {
					// The lookups reach gaugeMultipliers[28] and gaugeBasePoints[9]. If one throws, the
					// catch only prints, so playerScore, gaugeAction, gaugeFill and currentCombo keep
					// their old values.
					bonus = gaugeBasePoints[stepIndex] * gaugeMultipliers[multiplierIndex];
				}
				playerScore = playerScore + bonus;
				// A bonus of 200 sets scoreDelta to -200 and scoreDeltaStep to 50.
				scoreDelta = -bonus;
				scoreDeltaStep = bonus >> 2;
				// -1 matches no branch in updateGauge, so the gauge stays still until another
				// action is set.
				this.gaugeAction = -1;
				gaugeFill = 0;
				currentCombo = 0;
			}
			catch(Exception e) {
				System.out.println("buffer over eeeeeeee:" + e);
			}
			return;
		}
	}

	private void updateGauge(final long dt) {
		if(!hasAnyFlag(levelType, 8192)) {
			return;
		}
		try {

			if(gaugeAction == 0 && gaugeTime != 4000L) {
				if(gaugeTime < 4000L) {
					gaugeTime += 1000L;
				}
				else {
					gaugeTime = 4000L;
				}
				// The gauge fills over four calls: 1000, 2000, 3000 and 4000 give gaugeFill 13,
				// 27, 40 and 54. dt is not used here.
				gaugeFill = (int)(gaugeTime * 54L / 4000L);;
			}
			else if(gaugeAction == 1) {
				// With endPhase 1 the drain moves 1000 per call, four calls in all. Otherwise it
				// moves by dt, so dt = 250 drains over 16 calls.
				gaugeTime += (endPhase == 1) ? 1000L : dt;
				if(gaugeTime > 4000L) {
					gaugeTime = 4000L;
				}
				gaugeFill = (int)(54L - gaugeTime * 54L / 4000L);
				// Emptying the gauge awards the bonus in the same call.
				if(gaugeTime >= 4000L) {
					setGaugeAction((byte)2); }
			}
			else if(gaugeAction == 3) {

				// gaugeFill is computed before gaugeTime drops, so it lags one step behind. Once
				// gaugeTime is no longer above 0 the gauge snaps back to full.
				gaugeFill = (int)(54L - gaugeTime * 54L / 4000L);
				if(gaugeTime > 0L) {
					gaugeTime -= 1000L;
				}
				else {
					gaugeTime = 0L;
					gaugeFill = 54;
				}
			}
		}
		catch(Exception ex) { }
	}

	/**
	 * Draws the current state onto backBufferGraphics, then copies backBuffer onto g. Every state that
	 * does not set footerDrawn gets the footer at the end.
	 */
	public final void renderState(final com.ea.sdk.Graphics2 g) {
		com.ea.sdk.TextRenderer.setGraphics(backBufferGraphics);
		FrameSet.setGraphics(backBufferGraphics);
		// Set when a state has already drawn the footer itself.
		boolean footerDrawn = false;
		switch(screenState) {
		case 2: {
			// Loading screen with a progress bar filled in 16 steps.
			backBufferGraphics.setColor(0);
			backBufferGraphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			GameCore.showHint(true);
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
			final int panelWidth = GameCore.screenWidth - 8;
			final int panelHeight = GameCore.screenHeight - 32 - 15 - 12 - 40;
			GameCore.drawPanelWithIndex(backBufferGraphics, 4, 52, panelWidth, panelHeight, goalLines, titleText, goalText, 0, 3, 2758406, 11769119, 0, savedShowGoal, savedGoalValue, true, false);
			final int barY = GameCore.screenHeight - 15 - 12 - 10;
			backBufferGraphics.setColor(11769119);
			backBufferGraphics.drawRect(4, barY, panelWidth, 12);
			backBufferGraphics.drawRect(4 + 1, barY + 1, panelWidth - 2, 12);
			final int barWidth = panelWidth - 5;
			// Each of the 16 steps adds barWidth / 16, and the last step fills barWidth outright
			// to take up the remainder. On a 240 px screen barWidth is 227 and each step is 14, so
			// step 15 reaches 210 and step 16 jumps to 227.
			int fillWidth = (loadStep + 1) * (barWidth / 16);
			if(loadStep + 1 == 16) {
				fillWidth = barWidth;
			}
			backBufferGraphics.fillRect(4 + 2 + 1, barY + 3, fillWidth, 8);
			// The loading text is hidden on the final step.
			if(loadStep + 1 != 16) {
				final com.ea.sdk.Text text = new com.ea.sdk.Text("");
				com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
				com.ea.sdk.TextRenderer.loadString(6, text);
				com.ea.sdk.TextRenderer.drawText(text, GameCore.screenWidth >> 1, GameCore.screenHeight - com.ea.sdk.TextRenderer.getFontHeight() - 1, 17);
			}
			break;
		}
		case 10: {
			this.drawBackground();
			this.drawHud();
			this.drawBoardFrame(0);
			this.drawGrid();
			// footerDrawn is set so the check after the switch does not draw the footer a second
			// time.
			footerDrawn = true;
			this.drawSoftKeys();
			this.drawTiles(false);
			this.drawSpeech(this.backBufferGraphics);
			this.drawBanner(this.backBufferGraphics);
			break;
		}
		case 3: {
			this.drawBackground();
			// The phases reveal the intro in layers. The grid shows from phase 1 and blocked cells
			// alone in phase 2. Phase 3 repeats board frame 1 stageStep times, and from phase 4
			// the HUD and plain board frame 0 appear.
			if(this.boardStage >= 4) {
				this.drawHud();
			}
			if(this.boardStage >= 1) {
				this.drawGrid();
			}
			if(this.boardStage == 3) {
				for(int i = 0; i < this.stageStep; ++i) {
					this.drawBoardFrame(1);
				}
			}
			else if(this.boardStage > 3) {
				this.drawBoardFrame(0);
			}
			if(this.boardStage >= 5) {
				this.drawTiles(false);
			}
			if(this.boardStage == 2) {
				for(int j = 0; j < this.rows; ++j) {
					for(int k = 0; k < this.cols; ++k) {
						if(this.cells[j][k].isBlocked()) {
							this.cells[j][k].draw();
						}
					}
				}
			}
			if(this.boardStage == 8 || this.boardStage == 9) {
				this.drawBanner(this.backBufferGraphics);
			}
			this.renderEffects();
			this.drawSpeech(this.backBufferGraphics);
			break;
		}
		case 4: {
			this.drawBackground();
			this.drawHud();
			this.drawBoardFrame(0);
			this.drawGrid();
			footerDrawn = true;
			this.drawSoftKeys();
			final boolean hideTiles = com.ea.sdk.Keys.isDown(131072);
			this.drawTiles(hideTiles);
			this.drawPlayerSprite();
			this.renderEffects();
			this.drawSpeech(this.backBufferGraphics);
			this.drawBanner(this.backBufferGraphics);
			break;
		}
		case 18: {
			this.drawBackground();
			GameCore.showHint(false);
			final int panelWidth = GameCore.screenWidth;
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
			int panelY = 132;
			AssetTable.frameSets[88].drawFrame(1, GameCore.screenWidth, 92, 0);
			GameCore.drawPanelWithNumber(this.backBufferGraphics, 0, panelY, panelWidth, Loadable.storyPanelHeight, this.dialogLines, 431, this.storyTextId, 0, 3, 2233609, 5386256, 0, false, -1, true, true);
			break;
		}
		case 16: {
			this.drawBackground();
			this.drawHud();
			this.drawSpeech(this.backBufferGraphics);
			this.drawBoardFrame(0);
			this.drawGrid();
			final com.ea.sdk.Graphics2 sheet = this.backBufferGraphics;
			int boxY = 0;
			int boxHeight = 0;
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
			final int titleHeight = com.ea.sdk.TextRenderer.getFontHeight() + 2;
			boxHeight = GameCore.screenHeight >> 1;
			boxY = GameCore.screenHeight >> 2;
			sheet.setColor(1708040);
			sheet.fillRect(0, boxY, GameCore.screenWidth, boxHeight);
			sheet.setColor(11769119);
			sheet.fillRect(0, boxY, GameCore.screenWidth, titleHeight);
			sheet.setColor(11769119);
			sheet.drawRect(-2, boxY, GameCore.screenWidth + 2, boxHeight);
			sheet.setColor(0);
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
			com.ea.sdk.TextRenderer.loadString(58, this.messageText);
			com.ea.sdk.TextRenderer.drawText(this.messageText, GameCore.screenWidth >> 1, boxY + 2, 17);
			final com.ea.sdk.Text[] parts = new com.ea.sdk.Text[2];
			parts[0] = new com.ea.sdk.Text();
			parts[1] = new com.ea.sdk.Text();
			switch(this.mode) {
			case 3: {
				this.messageTextId = 592;
				com.ea.sdk.TextRenderer.loadString(this.messageTextId, this.messageText);
				this.messageText = this.messageText.concat(com.ea.sdk.TextRenderer.loadString(615, null));
				break;
			}
			case 0: {
				this.messageTextId = 594;
				com.ea.sdk.TextRenderer.loadString(this.messageTextId, this.messageText);
				this.messageText = this.messageText.concat(com.ea.sdk.TextRenderer.loadString(615, null));
				break;
			}
			case 1: {
				this.messageTextId = 593;
				break;
			}
			case 2: {
				this.messageTextId = 591;
				break;
			}
			default: {
				this.messageTextId = 59;
				break;
			}
			}
			// Modes 3 and 0 append string 615 directly. The other modes fill strings 614 and 615
			// into the loaded text with format.
			if(this.mode != 3 && this.mode != 0) {
				com.ea.sdk.TextRenderer.loadString(this.messageTextId, this.messageText);
				com.ea.sdk.TextRenderer.loadString(614, parts[0]);
				com.ea.sdk.TextRenderer.loadString(615, parts[1]);
				this.messageText = this.messageText.format(parts);
			}
			final int panelX = GameCore.screenWidth - Loadable.boxWidth >> 1;
			final int panelY = boxY + (com.ea.sdk.TextRenderer.getFontHeight() - 2 << 1);
			final int panelWidth = Loadable.boxWidth;
			final int panelHeight = boxHeight - (com.ea.sdk.TextRenderer.getFontHeight() << 1);
			GameCore.drawPanelWithIndex(sheet, panelX, panelY, panelWidth, panelHeight, this.infoLines, null, this.messageText, 0, 3, 2758406, 11769119, 1, false, -1, false, false);
			break;
		}
		case 12: {
			this.drawBackground();
			this.drawHud();
			this.drawSpeech(this.backBufferGraphics);
			this.drawBoardFrame(0);
			this.drawGrid();
			this.drawConfirmBox(this.backBufferGraphics, this.confirmKind);
			break;
		}
		case 5: {
			final com.ea.sdk.Graphics2 sheet = this.backBufferGraphics;
			this.drawBackground();
			this.drawHud();
			if(this.popupWaiting && this.popupTicks % 6 < 2) {
				this.drawBoardFrame(1);
			}
			else {
				this.drawBoardFrame(0);
			}
			this.drawGrid();
			this.drawTiles(false);
			this.drawSpeech(sheet);
			switch(popupPhase) {
			case 2:
			case 6: {
				AssetTable.frameSets[98].drawFrame(0, this.popupX, this.messageY, 0);
				AssetTable.frameSets[98].drawFrame(0, -this.popupX, this.messageY + this.popupHeight, 0);
				if(this.canPlayAnim) {
					final FrameSet set = AssetTable.frameSets[88];
					if(this.popupSide == 0) {
						set.drawFrame(2, this.popupX + Loadable.arrowOffset, this.messageY, 0);
						break;
					}
					set.drawFrame(2, this.popupX + (Loadable.textWidth - Loadable.arrowOffset), this.messageY, 1);
					break;
				}
				else {
					break;
				}
			}
			case 3:
			case 5: {
				sheet.setColor(1708040);
				sheet.fillRect(this.popupX, this.messageY, Loadable.textWidth, this.popupHeight);
				AssetTable.frameSets[98].drawFrame(0, this.popupX, this.messageY, 0);
				AssetTable.frameSets[98].drawFrame(0, -this.popupX, this.messageY + this.popupHeight, 0);
				if(this.canPlayAnim) {
					final FrameSet set = AssetTable.frameSets[88];
					if(this.popupSide == 0) {
						set.drawFrame(2, this.popupX + Loadable.arrowOffset, this.messageY, 0);
						break;
					}
					set.drawFrame(2, this.popupX + (Loadable.textWidth - Loadable.arrowOffset), this.messageY, 1);
				}
				break;
			}
			case 4: {
				// Animations other than 6 go under the panel. Animation 6 is painted after it, so
				// it shows on top.
				if(this.popupIcon != 6 && this.popupIcon != -1) {
					AssetTable.frameSets[98].drawAnimFrame(this.popupIcon, this.popupIconFrame, this.popupIconX, this.popupIconY, 0);
				}
				if(GameCanvas.currentTip == 16 && this.popupTicks % 5 < 2) {
					sheet.setColor(16772642);
					// The 22 px box outlines the cell at cellRow, cellCol while currentTip is 16,
					// blinking for two frames in every five.
					sheet.drawRect(this.cells[this.cellRow][this.cellCol].drawX, this.cells[this.cellRow][this.cellCol].drawY, 22, 22);
				}
				sheet.setColor(1708040);
				sheet.fillRect(this.popupX, this.messageY, Loadable.textWidth, this.popupHeight);
				AssetTable.frameSets[98].drawFrame(0, this.popupX, this.messageY, 0);
				AssetTable.frameSets[98].drawFrame(0, -this.popupX, this.messageY + this.popupHeight, 0);
				if(this.canPlayAnim) {
					final FrameSet guide = AssetTable.frameSets[88];
					if(this.popupSide == 0) {
						guide.drawFrame(2, this.popupX + Loadable.arrowOffset, this.messageY, 0);
					}
					else {
						guide.drawFrame(2, this.popupX + (Loadable.textWidth - Loadable.arrowOffset), this.messageY, 1);
					}
				}
				com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
				GameCore.drawPanelWithIndex(sheet, 10, 10 + this.messageY, Loadable.textWidth - 20, this.popupTargetHeight - 20, this.textLines, null, GameCanvas.currentTipText, 0, 3, 2758406, 11769119, 0, false, -1, false, false);
				if(this.popupIcon == 6 && this.popupIcon != -1) {
					AssetTable.frameSets[98].drawAnimFrame(this.popupIcon, this.popupIconFrame, this.popupIconX, this.popupIconY, 0);
				}
				break;
			}
			}
			break;
		}
		case 6: {
			this.drawBackground();
			this.drawHud();
			this.drawBoardFrame(0);
			this.drawGrid();
			this.drawSpeech(this.backBufferGraphics);
			this.paintChoiceList(this.backBufferGraphics, GameCanvas.menuIds, this.pauseMenuIndex, 611);
			break;
		}
		case 9: {
			this.drawList(this.backBufferGraphics);
			break;
		}
		case 7: {
			this.drawBackground();
			this.drawHud();
			this.drawBoardFrame(0);
			this.drawGrid();
			this.drawPlayerSprite();
			this.renderEffects();
			this.drawSpeech(this.backBufferGraphics);
			footerDrawn = true;
			this.drawSoftKeys();
			final com.ea.sdk.Graphics2 sheet = this.backBufferGraphics;
			// Table frame: top piece, one row piece per entry plus two, bottom pieces.
			final FrameSet frame = AssetTable.frameSets[11];
			final int topHeight = frame.getFrameHeight(0, 0);
			final int rowHeight = frame.getFrameHeight(1, 0);
			final int bottomHeight = frame.getFrameHeight(2, 0) - 2;
			final int footHeight = frame.getFrameHeight(2, 1);
			final int rowCount = GameCanvas.shopLastIndex + 2;
			final int rowWidth = frame.getFrameWidth(1, 0);
			// The table is laid out upward from the bottom edge: top piece, shopLastIndex + 2 row
			// pieces, bottom piece and foot.
			final int tableTop = GameCore.screenHeight - (topHeight + rowCount * rowHeight + bottomHeight + footHeight);
			frame.drawFrame(0, 0, tableTop, 0);
			int pieceY = tableTop + topHeight;
			for(int row = 0; row < rowCount; ++row) {
				frame.drawFrame(1, 0, pieceY, 0);
				pieceY += rowHeight;
			}
			frame.drawFrame(2, 0, pieceY, 0);
			frame.drawFrame(4, 17, pieceY + 13, 0);
			int lineY = tableTop + 15;
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
			final int textX = 15;
			final com.ea.sdk.Text coinsLine = new com.ea.sdk.Text(20, 0);
			final com.ea.sdk.Text coinsValue = new com.ea.sdk.Text(new StringBuffer().append("  ").append(this.coins).toString());
			com.ea.sdk.TextRenderer.loadString(47, this.textBuffer);
			coinsLine.append(this.textBuffer);
			coinsLine.append(coinsValue);
			com.ea.sdk.TextRenderer.drawText(coinsLine, textX, lineY, 20);
			frame.drawFrame(3, textX + com.ea.sdk.TextRenderer.getTextWidth(coinsLine) + 3, lineY, 0);
			lineY += 25;
			// Lists shopLastIndex + 1 entries 25 px apart, so shopTextIds and shopCosts need at least
			// that many elements. The row at shopIndex gets a highlight bar.
			for(int k = 0; k < GameCanvas.shopLastIndex + 1; ++k) {
				if(k == GameCanvas.shopIndex) {
					sheet.setColor(4335882);
					sheet.fillRect(4, lineY + k * 25 - 1, rowWidth - 8, 23);
				}
				// Entries not yet reached by the player's points use the second font.
				if(this.coins < this.shopCosts[k]) {
					com.ea.sdk.TextRenderer.setFont(GameCore.fonts[1]); }
				else {
					com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]); }
				sheet.setColor(16776960);
				final com.ea.sdk.Text itemLine = new com.ea.sdk.Text(20, 0);
				final com.ea.sdk.Text costValue = new com.ea.sdk.Text(new StringBuffer().append("  ").append(this.shopCosts[k]).toString());
				com.ea.sdk.TextRenderer.loadString(this.shopTextIds[k], this.textBuffer);
				itemLine.append(this.textBuffer);
				itemLine.append(costValue);
				com.ea.sdk.TextRenderer.drawText(itemLine, textX, lineY + k * 25, 20);
				frame.drawFrame(3, textX + com.ea.sdk.TextRenderer.getTextWidth(itemLine) + 3, lineY + k * 25, 0);
			}
			break;
		}
		case 11: {
			this.drawBackground();
			if(this.boardStage < 6) {
				this.drawHud();
				this.drawBoardFrame(0);
			}
			if(this.boardStage == 6) {
				for(int step = 0; step < 6 - this.stageStep; ++step) {
					this.drawBoardFrame(1);
				}
			}
			this.drawGrid();
			footerDrawn = true;
			this.drawSoftKeys();
			this.drawTiles(false);
			this.renderEffects();
			this.drawSpeech(this.backBufferGraphics);
			this.drawBanner(this.backBufferGraphics);
			break;
		}
		case 15: {
			this.drawBackground();
			this.drawHud();
			this.drawSpeech(this.backBufferGraphics);
			this.drawBoardFrame(0);
			this.drawGrid();
			final com.ea.sdk.Graphics2 sheet = this.backBufferGraphics;
			final int margin = 2;
			int boxHeight = 0;
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
			final int fontHeight = com.ea.sdk.TextRenderer.getFontHeight();
			final int lineHeight = fontHeight + margin;
			final int listOffset = lineHeight << 1;
			// summaryLines[0] serves as the line count. The box is 60 px plus one line height per
			// item and is centred vertically.
			boxHeight = 60 + lineHeight * this.summaryLines[0];
			final int boxY = (GameCore.screenHeight >> 1) - (boxHeight >> 1);
			sheet.setColor(1708040);
			sheet.fillRect(0, boxY, GameCore.screenWidth, boxHeight);
			sheet.setColor(11769119);
			sheet.drawRect(-2, boxY, GameCore.screenWidth + 2, boxHeight);
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
			com.ea.sdk.TextRenderer.loadString(60, this.messageText);
			com.ea.sdk.TextRenderer.drawText(this.messageText, GameCore.screenWidth >> 1, boxY + margin, 17);
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
			GameCore.drawPanelWithNumber(sheet,
				4, boxY + listOffset, GameCore.screenWidth - 4 * margin, 100, this.summaryLines, -1, this.titleTextId, 0, 3, 2758406, 11769119, 1, this.savedShowGoal, this.savedGoalValue, false, false);
			break;
		}
		case 19: {
			this.drawBackground();
			this.drawHud();
			this.drawSpeech(this.backBufferGraphics);
			this.drawBoardFrame(0);
			this.drawGrid();
			this.paintCheatMenu(this.backBufferGraphics, this.cheatNames, this.optionMenuIndex);
			break;
		}
		case 17: {
			this.drawBackground();
			this.drawHud();
			this.drawBoardFrame(0);
			this.drawGrid();
			this.drawTiles(false);
			this.renderEffects();
			this.drawSpeech(this.backBufferGraphics);
			this.drawBanner(this.backBufferGraphics);
			break;
		}
		case 14: {
			this.drawBackground();
			this.drawHud();
			this.drawSpeech(this.backBufferGraphics);
			this.drawBoardFrame(0);
			this.drawGrid();
			this.paintChoiceList(this.backBufferGraphics, this.optionItemIds, this.optionMenuIndex, 57);
			break;
		}
		}
		if(!footerDrawn) {
			this.drawSoftKeys();
		}
		g.drawImage(this.backBuffer, 0, 0, 20);
		System.out.println("m_stateLevel-->" + this.screenState);
	}

	/**
	 * Draws a centred box sized for dialogLines[0] + 2 lines. String titleTextId is the title, and
	 * string bodyTextId is drawn with dialogLines, start 1 and count dialogLines[0].
	 */
	private void drawHighlightBox(final com.ea.sdk.Graphics2 sheet, final int titleTextId, final int bodyTextId) {
		int lineCount = 0;
		com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
		final int textHeight = com.ea.sdk.TextRenderer.getFontHeight();
		final int lineHeight = textHeight + 2;
		lineCount = dialogLines[0] + 2;
		final int boxY = (GameCore.screenHeight >> 1) - (lineHeight * lineCount >> 1);
		sheet.setColor(1708040);
		sheet.fillRect(0, boxY, GameCore.screenWidth, lineHeight * lineCount);
		sheet.setColor(11769119);
		sheet.fillRect(0, boxY, GameCore.screenWidth, textHeight);
		sheet.setColor(11769119);
		sheet.drawRect(-2, boxY, GameCore.screenWidth + 2, lineHeight * lineCount);
		sheet.setColor(16776960);
		com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
		com.ea.sdk.TextRenderer.loadString(titleTextId, messageText);
		com.ea.sdk.TextRenderer.drawText(messageText, GameCore.screenWidth >> 1, boxY, 17);
		sheet.setColor(16776960);
		com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
		com.ea.sdk.TextRenderer.loadString(bodyTextId, messageText);
		com.ea.sdk.TextRenderer.drawWrapped(messageText, dialogLines, 1, dialogLines[0], GameCore.screenWidth >> 1, boxY + (lineHeight >> 1) + lineHeight, 17);
	}

	private void drawBackground() {
		AssetTable.frameSets[backgroundFrameSet].drawFrame(backgroundFrame, 0, 0, 0);
	}

	/**
	 * The board frame is painted at the board centre, 22 px per cell, so 8 columns put it at boardOriginX +
	 * 88. frameOffset offsets the frame from boardFrameBase, and timeWarningBlink adds frame boardFrameBase + 2 on top.
	 */
	private void drawBoardFrame(final int frameOffset) {
		AssetTable.frameSets[boardFrameSet].drawFrame((frameOffset + boardFrameBase), boardOriginX + (cols * 22 >> 1), boardOriginY + (rows * 22 >> 1), 0);
		if(timeWarningBlink) {
			AssetTable.frameSets[boardFrameSet].drawFrame((2 + boardFrameBase), boardOriginX +
				(cols * 22 >> 1), boardOriginY + (rows * 22 >> 1), 0);
		}
	}

	// vn: Renders every cell on the board.
	// vi: Vẽ từng ô của lưới.
	private void drawGrid() {
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				cells[i][j].draw();
			}
		}
	}

	// vn: Draws every tile's gem animation; draws nothing when hidden is true.
	// vi: Vẽ hoạt ảnh viên ngọc của mọi ô; không vẽ gì khi hidden là true.
	private void drawTiles(boolean hidden) {
		for (int i = rows - 1; i >= 0; i--) {
			for (int j = 0; j < cols; j++) {
				cells[i][j].motion.draw(hidden);
			}
		}
	}

	// vn: Queues a tip (or a dialog) to be shown in the popup later.
	// vi: Xếp một gợi ý (hoặc hộp thoại) vào hàng đợi để hiện sau trong cửa sổ bật lên.
	private void queueTip(int[] t) {
		// Only the dialog event type 0x400000 gets past this gate when hints are off; every other
		// type is dropped.
		if (GameCore.isSfxOn() || t[0] == 0x400000) {
			int type = t[0];
			// A type already waiting is never queued twice. Its bit is set before the capacity
			// check, so a type that found no room still counts as queued until startTip clears
			// the bit.
			if ((queuedTips & type) == 0) {
				queuedTips |= type;
				// The queue holds at most 9 entries (16 - 7).
				if (tipQueueCount < 16 - 7) {
					tipQueue[tipQueueCount] = t;
					tipQueueCount++;
				}
			}
		}
	}

	// vn: Pops the head of the tip queue and shows that tip.
	// vi: Lấy mục đầu hàng đợi gợi ý và hiện gợi ý đó.
	private void pollTip() {
		if (tipQueueCount > 0) {
			// Column and row are read before startTip runs, because case 16 there positions the
			// hint on cells[cellRow][cellCol].
			cellCol = tipQueue[0][1];
			cellRow = tipQueue[0][2];
			startTip(tipQueue[0][0], false);
			// Later entries shift down one slot so the queue stays first-in, first-out.
			for (int i = 0; i < tipQueueCount - 1; i++) {
				tipQueue[i] = tipQueue[i + 1];
			}
			tipQueueCount--;
		}
	}

	// vn: Opens a dialog with the given caption resource and Y position.
	private void showDialog(int index, int y) {
		currentTipTextId = index;
		com.ea.sdk.Text s = new com.ea.sdk.Text();
		com.ea.sdk.TextRenderer.loadString(currentTipTextId, s);
		showPopup(s, y);
	}

	// vn: Queues a dialog text for the popup window; -1 uses the default Y position.
	private void showPopup(com.ea.sdk.Text pattern, int y) {
		if (y == -1){
			messageY = Loadable.textY;
		}else{
			messageY = y;
		}
		
		// This must be set before queueing, because startTip does not load a string for 0x400000
		// and shows currentTipText as it is.
		currentTipText = pattern;
		
		int[] eventArray = new int[3];
		// 0x400000 skips the hints-enabled and already-shown checks in startTip, so the same
		// dialog can appear again.
		eventArray[0] = 0x400000;
		queueTip(eventArray);
	}

	// vn: Shows tip `mask` in the popup.
	// vi: Hiện gợi ý `mask` trong cửa sổ bật lên.
	private void startTip(int mask, boolean chained) {
		if (GameCore.isSfxOn() || mask == 0x400000) {
			// Clearing the queued bit first lets this type be queued again later, even when the
			// tip is not shown below.
			queuedTips &= ~mask;
			// A hint that is not enabled, or was already shown, is skipped. Dialogs (0x400000) are
			// exempt.
			if ((enabledTips & mask) == 0 || (shownTips & mask) != 0) {
				if (mask != 0x400000) return;
			}
			
			popupTicks = 0;
			shownTips |= mask;
			
			if (!chained) popupPhase = 1;   
			else popupPhase = 5; 
			
			popupWaiting = false;
			currentTip = mask; 
			tipChained = chained; 
			
			applyState(5);
			popupIcon = -1; 
			popupIconFrame = 1; 
			phaseTimer = 0; 
			popupSide = 0;
			canPlayAnim = true;

			switch (currentTip) {
				case 0:
					currentTipTextId = -1;
					break;
				case 2:
					currentTipTextId = 451;
					messageY = Loadable.textY;
					break;
				case 4:
					currentTipTextId = 452;
					messageY = Loadable.textY;
					break;

				case 8:
					currentTipTextId = 453;
					popupIcon = 0;
					popupIconX = Loadable.timeBarX + 51;
					popupIconY = 14;
					messageY = Loadable.textY - 40;
					break;
				case 16:
					currentTipTextId = 454;
					messageY = Loadable.textY + 20;
					spawnSprites();
					// The previous selection's animation is reset before selRow and selCol move to
					// the new cell.
					cells[selRow][selCol].motion.setStage(0);
					selCol = cellCol;
					selRow = cellRow;
					popupIconX = cells[cellRow][cellCol].drawX;
					popupIconY = cells[cellRow][cellCol].drawY;
					// The two centre columns turn the animation off. For example, with cols = 8
					// these are columns 4 and 3.
					if (selCol == (cols >> 1) || selCol == ((cols >> 1) - 1)) {
						canPlayAnim = false;
					}
					// The anchor moves 11 or 22 px from the cell origin towards the side given by
					// directionMask.
					switch (directionMask) {
					case 1:
						popupIconX += 11;
						popupIcon = 5;
						break;
					case 4:
						popupIconX += 22;
						popupIconY += 11;
						popupIcon = 4;
						break;
					case 2:
						popupIconX += 11;
						popupIconY += 22;
						popupIcon = 2;
						break;
					case 8:
						popupIconY += 11;
						popupIcon = 3;
						break;
					}
					break;
				case 524288:
					currentTipTextId = 580;
					popupIcon = 6;
					popupIconX = 10;
					popupIconY = GameCore.screenHeight - 18;
					messageY = Loadable.textY - 50;
					break;
				case 1048576:
					currentTipTextId = 581;
					popupIcon = 6;
					popupIconX = 10;
					popupIconY = GameCore.screenHeight - 18;
					messageY = Loadable.textY - 50;
					break;
				case 2097152:
					currentTipTextId = 582;
					popupIcon = 6;
					popupIconX = 10;
					popupIconY = GameCore.screenHeight - 18;
					messageY = Loadable.textY - 50;
					break;
				case 4096:
					currentTipTextId = 462;
					popupIcon = 6;
					popupIconX = 10;
					popupIconY = GameCore.screenHeight - 18;
					messageY = Loadable.textY - 50;
					break;
				case 16384:
					currentTipTextId = 464;
					popupIcon = 1;
					messageY = pickTextY();
					break;
				case 32768:
					currentTipTextId = 576;
					popupIcon = 1;
					messageY = Loadable.textY;
					break;
				case 65536:
					currentTipTextId = 577;
					popupIcon = 1;
					messageY = Loadable.textY;
					break;
				case 131072:
					currentTipTextId = 578;
					popupIcon = 1;
					messageY = pickTextY();
					break;
				case 262144:
					currentTipTextId = 579;
					popupIcon = 1;
					messageY = pickTextY();
					break;
				case 32:
					currentTipTextId = 455;
					popupIcon = 1;
					messageY = pickTextY();
					phaseTimer = 0;
					break;
				case 64:
					currentTipTextId = 456;
					popupIcon = 0;
					popupIconX = 53;
					popupIconY = 17;
					messageY = Loadable.textY - 40;
					break;
				case 128:
					currentTipTextId = 457;
					popupIcon = 0;
					popupIconX = 13;
					popupIconY = 12;
					messageY = Loadable.textY - 40;
					break;
				case 256:
					currentTipTextId = 458;
					popupIcon = 0;
					popupIconX = 57;
					popupIconY = 22;
					messageY = Loadable.textY;
					break;
				case 512:
					currentTipTextId = 459;
					popupIcon = 1;
					messageY = Loadable.textY;
					break;
				case 1024:
					currentTipTextId = 460;
					popupIcon = 1;
					messageY = Loadable.textY;
					break;
				case 2048:
					currentTipTextId = 461;
					popupIcon = 1;
					messageY = Loadable.textY;
					break;
				default:
					messageY = Loadable.textY;
					break;
			}
			// The figure faces the other way when its anchor is left of the screen centre.
			if (popupIcon != -1 && popupIconX < (GameCore.screenWidth >> 1)) {
				popupSide = 1;
			}
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
			if (currentTip != 0x400000) {
				com.ea.sdk.TextRenderer.loadString(currentTipTextId, currentTipText);
			} else {
				canPlayAnim = false;
			}
			// boxBottom is the lowest y the box may reach. It is 30 px above the anchor when the
			// message sits above an animated anchor, otherwise the screen bottom.
			int boxBottom = 0;
			if (messageY <= popupIconY) {
				if (popupIcon != -1) {
					boxBottom = popupIconY - 30;
				} else {
					boxBottom = GameCore.screenHeight;
				}
			} else {
				boxBottom = GameCore.screenHeight;
			}
			if (messageY - 165 < 0) {
				canPlayAnim = false;
			}
			// The first wrap only counts lines. The box height is then clamped to fit above
			// boxBottom, and the text is wrapped again into the clamped height. The 10 * 2 and 20
			// are the top and bottom padding.
			textLines = GameCore.wrapTextWithIndex(Loadable.textWidth - 10 * 2, (boxBottom - (10 * 2 + messageY)), null, currentTipText,
					-1, 3, false, -1);
			textLineCount = textLines[0];
			// For example, 3 lines at a line height of 12 give a box 56 px tall.
			popupTargetHeight = textLineCount * com.ea.sdk.TextRenderer.getFontHeight() + 20;
			if (messageY + popupTargetHeight > boxBottom) {
				popupTargetHeight = boxBottom - (10 * 2 + messageY);
			}
			textLines = GameCore.wrapTextWithIndex(Loadable.textWidth - 10 * 2, popupTargetHeight - 20, null, currentTipText,
					-1, 3, false, -1);
		}
	}

	// Moves the message up when its anchor lies in the lower half of the screen.
	private int pickTextY() {
		int y = Loadable.textY;
		if (popupIconY - 30 > (GameCore.screenHeight >> 1)){
			y = Loadable.textYHigh;
		}
		return y;
	}

	// vn: Drives in-game state progression after a state finishes.
	// vi: Đẩy tiến trình state sau khi state hiện tại kết thúc.
	private void advanceState() {
		switch (currentTip) {
		// These hints chain: 2 to 4 to 8 to 16, and 32 to 64 to 128.
		case 8:
			startTip(0x10, false);
			break;

		case 2:
			startTip(0x4, false);
			break;

		case 4:
			startTip(0x8, false);
			break;

		case 64:
			startTip(0x80, false);
			break;

		case 32:
			startTip(0x40, false);
			break;

		default:
			// Any other hint ends by starting the next queued event; with an empty queue, hint
			// mode ends.
			if (tipQueueCount > 0) {
				pollTip();
			} else {
				popupPhase = 0;
				popupX = Loadable.textWidth;
				applyState(0x4);
			}
			break;
		}
	}

	// vn: Advances the combo counter and triggers a speech on milestone counts.
	// vi: Tăng bộ đếm combo và kích hoạt phát câu thoại.
	private void advanceCombo() {
		currentCombo += 1;
		if (mode != 2 && endReason == -1) {
			int count = currentCombo;
			com.ea.sdk.Text line = null;
			com.ea.sdk.Text secondLine = null;
			boolean flag = false;
			int index = 0;
			// Below 70, every 5th combo is a milestone; from 70 to 140, every 10th. Above 140
			// there is none. The index is always count / 5, so count 80 uses entry 16 and the
			// tables need entries up to 28.
			if (count < 70) {
				flag = count % 5 == 0;
				index = count / 5;
			} else if (count <= 140) {
				flag = count % 10 == 0;
				index = count / 5;
			}

			if (flag) {
				short textId = comboTextIds[index];
				// An id of -2 means no text, but the speech still starts below and can carry the
				// bonus score.
				if (textId != -2) {
					line = new com.ea.sdk.Text(30, 0);
					
					com.ea.sdk.TextRenderer.loadString(textId, line);
					// String 597 takes the count as a number. Any other line gets string 598 as
					// its second line.
					if (textId == 597) {
						line = line.formatNumber(count);
					} else {
						secondLine = new com.ea.sdk.Text();
						com.ea.sdk.TextRenderer.loadString(598, secondLine);
					}
				}
				int bonus = 0;
				// The same milestone test is repeated to look up the bonus. The table holds
				// thousands, so an entry of 3 awards 3000.
				if (count < 70) {
					flag = count % 5 == 0;
					index = count / 5;
				} else if (count <= 140) {
					flag = count % 10 == 0;
					index = count / 5;
				}
				if (flag) {
					bonus = comboMilestoneBonus[index];
				}
				startSpeech(line, secondLine, bonus * 1000);
			}
		}
	}

	// vn: Triggers a speech popup with an optional score.
	// vi: Bật hộp thoại (speech) kèm điểm thưởng.
	private void startSpeech(com.ea.sdk.Text line, com.ea.sdk.Text line2, int score) {
		// A new speech is ignored while one is still showing.
		if (speechState == 0) {
			speechLine = line;
			speechLine2 = line2;
			speechState = 0x1;
			if(score > 0) {
				speechScore = score;
				return;
			}
			speechScore = 0;
		}
	}

	// vn: Per-frame update of speech bubble animation state.
	// vi: Cập nhật từng frame của trạng thái animation hộp thoại.
	private void updateSpeech() {
		if (speechState != 0) {
			switch (speechState) {
			case 0x1: {
				// The bubble goes 88 px from the selected cell, on the opposite half of the
				// screen.
				if (cells[selRow][selCol].drawY > GameCore.screenHeight >> 1) {
					speechY = cells[selRow][selCol].drawY - 88;
				} else {
					speechY = cells[selRow][selCol].drawY + 88;
				}
				speechX = GameCore.screenWidth + 40;
				// Once the game has ended, a starting speech is cancelled instead of shown.
				if (endReason == -1) {
					speechState = 0x2;
				} else {
					speechX = -40;
					speechState = 0;
					speechLine = null;
				}
				speechEaseIndex = 0;
				break;
			}
			case 0x2: {
				if (speechEaseIndex < speechEase.length) {
					// speechEase holds percentages of the travel distance. For example, with
					// screenWidth 240 and an entry of 50, x = Loadable.speechX + 80.
					speechX = Loadable.speechX + ((GameCore.screenWidth >> 1) + 40) * speechEase[speechEaseIndex] / 100;
					speechEaseIndex++;
				} else {
					// speechEaseIndex is left on the last entry so the falling phase walks the table
					// backwards.
					speechEaseIndex = speechEase.length - 1;
					speechX = Loadable.speechX;
					speechState = 0x4;
				}
				break;
			}
			case 0x4: {
				// The score is handed to a single effect and then zeroed, so it is awarded once.
				if (speechScore != 0) {
					BattleEffect effect = new BattleEffect();
					effect.init(11, 19, speechX - 25, (speechY + com.ea.sdk.TextRenderer.getFontHeight() - 4), 33, 7, speechScore);
					linkFirst(effect);
					speechBonus = speechScore;
					speechScore = 0;
				}
				speechState = 0x6;
				break;
			}
			case 0x6: {
				if (speechEaseIndex > 0){
					// The minus sign makes the bubble leave towards the left edge.
					speechX = Loadable.speechX - ((GameCore.screenWidth >> 1) + 40) * speechEase[speechEaseIndex] / 100;
					speechEaseIndex--;
				}else{
					speechX = -40;
					speechState = 0;
					speechLine = null;
				}
				break;
			}
			}
		}
	}

	// vn: Draws the speech bubble band and its text.
	// vi: Vẽ từng đoạn text của bong bóng nói.
	private void drawSpeech(com.ea.sdk.Graphics2 g) {
		switch (speechState) {
			case 0x2: // rising
			case 0x4: // staying
			case 0x6: // falling
			{
				
				g.setColor(0x3E0000);
				if (speechLine == null) {
					// The band is speechEaseIndex px tall and centred on speechY + 32. With text, it is
					// raised 15 px.
					g.fillRect(0, speechY + 32 - (speechEaseIndex >> 1), (GameCore.screenWidth),
							speechEaseIndex);
				} else {
					g.fillRect(0, speechY + 32 - 15 - (speechEaseIndex >> 1), (GameCore.screenWidth),
							speechEaseIndex);
				}
				int textY = speechY;
				com.ea.sdk.TextRenderer.setFont(GameCore.fonts[5]);
				if (speechLine != null) {
					if (speechLine2 != null) {
						g.setColor(0xff0000);
						// Two lines are shifted up half a line so the pair is centred on speechY.
						// Anchor 0x11 is HCENTER | TOP.
						textY -= (com.ea.sdk.TextRenderer.getFontHeight() >> 1);
						com.ea.sdk.TextRenderer.drawText(speechLine, speechX, textY, 0x11);
						textY += com.ea.sdk.TextRenderer.getFontHeight();
						com.ea.sdk.TextRenderer.drawText(speechLine2, speechX, textY, 0x11);
					} else {
						g.setColor(0xff0000);
						com.ea.sdk.TextRenderer.drawText(speechLine, speechX, textY, 0x11);
					}
				}
				if (speechScore != 0) {
					textY += (com.ea.sdk.TextRenderer.getFontHeight() - 4);
					if (speechLine == null && speechLine2 == null) {
						textY = speechY + 32 - 8;
					}
					GameCore.drawNumber(speechScore, (speechX - 25), textY);
				}
				System.out.println(speechLine + "m_sdkStringSpeech");
			}
		}
	}

	// vn: Draws the HUD panels selected by levelType.
	private void drawHud() {

		com.ea.sdk.Graphics2 g = FrameSet.getGraphics();
		FrameSet panelFrames = AssetTable.frameSets[15];
		int offsetY = 0;
		int offsetX = 0;
		int slideOffset = 0;

		// Entering (state 3, phase 4), the offsets shrink to zero as stageStep reaches 6;
		// leaving (state 11, phase 5), they grow with stageStep. At step 2 of the entry, offsetX
		// = -44.
		if (screenState == 3 && boardStage == 4) {
			offsetX = -11 * (6 - stageStep);
			offsetY = -3 * (6 - stageStep);
			slideOffset = Loadable.slideStep * (6 - stageStep);
		} else if (screenState == 11) {
			int step = boardStage == 5 ? stageStep : 0;
			offsetX = -11 * step;
			offsetY = -3 * step;
			slideOffset = Loadable.slideStep * step;
		}

		if (hasAnyFlag(levelType, 8192)) {
			// Score panel background
			panelFrames.drawFrame(0, -1 + offsetX, 2, 0);

			// A negative scoreDelta counts up towards zero, so the displayed score rolls up to
			// playerScore. The colour alternates every 2 frames.
			if (scoreDelta < 0) {
				scoreDelta += scoreDeltaStep; 
				if (scoreDelta > 0) {
					scoreDelta = 0;
					scoreDeltaStep = 0;
				}
				if ((tickCounter % 4) < 2) {
					g.setColor(0xFFCF00);
				} else {
					g.setColor(0xFF6300);
				}
				g.fillRect(32, 6, 55, 10);
			}

			GameCore.drawNumber(playerScore + scoreDelta, 33 + offsetX, 7);

			// Combo counter and gauge
			if (currentCombo > 0) {
				panelFrames.drawFrame((currentCombo % 6) + 3, -1, 2, 0);
				if (comboAnimOn) {
					comboAnim.drawFrame(-1, 2, 0);
				}
				long value = currentCombo;
				int digitX = 13;
				int digitY = 12;
				// Center the digits around x = 13.
				char[] chars = String.valueOf(value).toCharArray();
				FrameSet digitsFrame = AssetTable.frameSets[18];
				// Below 100, the trailing glyph 11 counts as one more character when centring. For
				// value 7, charsLength = 2, so the digits start one digit width left of x = 13.
				int charsLength = chars.length + (value < 100 ? 1 : 0);
				int halfLength = charsLength >> 1;
				int digitWidth = digitsFrame.glyphWidths[0] & 0xff;
				digitX -= (halfLength * digitWidth) + ((digitWidth >> 1) * (charsLength % 2));
				for (int idx = 0; idx < chars.length; idx++) {
					int digit = chars[idx] - '0';
					int width = digitsFrame.glyphWidths[digit] & 0xff;
					digitsFrame.drawFrame(digit, digitX, digitY, 0);
					digitX += width;
				}
				if (value < 100) {
					digitsFrame.drawFrame(11, digitX, digitY, 0);
				}
				// The clip limits the gauge to x 30..83 even though the fill starts at 20. The old
				// clip is restored so later drawing is unaffected.
				int barWidth = gaugeFill * 12 / 10;
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.setClip(30, 19, 54, 6);
				g.setColor(0xFF7800);
				g.fillRect(20, 19, barWidth, 6);
				g.setColor(0xFFF6D4);
				g.fillRect(20, 20, barWidth, 1);
				g.setColor(0xFFB757);
				g.fillRect(20, 21, barWidth, 3);
				g.setColor(0xFF7800);
				g.fillRect(20, 22, barWidth, 1);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
		} else if (hasAnyFlag(levelType, 4)) {
			int leftFrame = 12;
			int rightFrame = 14;
			if (screenState == 3) {
				hudSlide = 0;
			} else if (secondPlayerTurn) {
				leftFrame = 12;
				rightFrame = 15;
				// The panels move 3 px per frame and are then held at -5 or 5.
				if (hudSlide > -5) {
					hudSlide -= 3;
				} else {
					hudSlide = -5;
				}
			} else {
				leftFrame = 13;
				rightFrame = 14;
				if (hudSlide < 5) {
					hudSlide += 3;
				} else {
					hudSlide = 5;
				}
			}

			int leftX = -17 + hudSlide;
			int rightX = 267 + hudSlide;
			int leftNumberX = leftX + 25;
			int rightNumberX = rightX + 10;
			FrameSet sideFrame = AssetTable.frameSets[88];
			sideFrame.drawFrame(0, leftX + 30, 60, 0);
			// The first matching flag picks the right-hand panel art. Without one, frame set 88 is
			// reused.
			if (hasAnyFlag(levelType, 1024)) {
				sideFrame = AssetTable.frameSets[89];
			} else if (hasAnyFlag(levelType, 2048)) {
				sideFrame = AssetTable.frameSets[90];
			} else if (hasAnyFlag(levelType, 4096)) {
				sideFrame = AssetTable.frameSets[91];
			}
			sideFrame.drawFrame(0, rightX - 15, 60, 0);
			panelFrames.drawFrame(leftFrame, leftX, 130, 0);
			panelFrames.drawFrame(rightFrame, rightX, 130, 0);
			GameCore.drawNumber(playerOneCells, leftNumberX, 145);
			GameCore.drawNumber(playerTwoCells, rightNumberX, 145);
		}

		// Experience panel
		if (hasAnyFlag(levelType, 8)) {
			panelFrames.drawFrame(2, Loadable.scoreX + slideOffset, 2, 0);
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);

			FrameSet xpFrame = AssetTable.frameSets[52];
			xpFrame.drawFrame(0, Loadable.xpIconX + slideOffset, 4, 0);
			com.ea.sdk.Text xpText = new com.ea.sdk.Text(new String(": " + experience));
			com.ea.sdk.TextRenderer.drawText(xpText, Loadable.xpTextX + slideOffset, 5, 20);
		}

		// Gem slots
		if (hasAnyFlag(levelType, 64)) {
			panelFrames.drawFrame(1, Loadable.gemPanelX + slideOffset, 1, 0);
			int frameID = 45 + gemFrameBase;
			for (int gem = 0; gem < gemSlotCount; gem++) {
				FrameSet gemFrames = AssetTable.frameSets[frameID + gem];
				if ((gemSlotMask & (1 << gem)) != 0) {
					gemFrames.drawFrame(9, Loadable.gemPanelX + 7 + slideOffset, 5, 0);
				} else {
					gemFrames.drawFrame(28, Loadable.gemPanelX + 7 + slideOffset, 5, 0);
				}
			}
		}

		// Bit 9 - goal panel
		if (hasAnyFlag(levelType, 512)) {
			int slide = 0;
			com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);

			// Start position depends on the layout; layouts 9, 10 and 12 are right-aligned.
			int panelX = Loadable.scoreX;
			if (levelType == 9) {
				com.ea.sdk.TextRenderer.loadString(446, textBuffer);
				// Right-aligned layouts end 30 px beyond the label width from the right screen
				// edge.
				panelX = GameCore.screenWidth - (com.ea.sdk.TextRenderer.getTextWidth(textBuffer) + 30);
			} else if (levelType == 0xa) {
				com.ea.sdk.TextRenderer.loadString(474, textBuffer);
				panelX = GameCore.screenWidth - (com.ea.sdk.TextRenderer.getTextWidth(textBuffer) + 30);
			} else if (levelType == 0xc) {
				com.ea.sdk.TextRenderer.loadString(475, textBuffer);
				panelX = GameCore.screenWidth - (com.ea.sdk.TextRenderer.getTextWidth(textBuffer) + 30);
			}
			// k is one sixth of the distance to bonusPanelX, so at step 6 the panel ends near
			// bonusPanelX, within integer rounding.
			int k = (Loadable.bonusPanelX - panelX) / 6;
			// Slide along with the HUD animation
			if ((screenState == 3) && (boardStage == 4)) {
				slide = k * (6 - stageStep);
			} else if (screenState == 11) {
				int step = boardStage == 5 ? stageStep : 0;
				slide = k * step;
			}

			panelFrames.drawFrame(2, panelX + slide, 2, 0);

			if (levelType == 9) {

				com.ea.sdk.Text str = new com.ea.sdk.Text(20, 0);
				str.append(textBuffer);
				// The remaining count never goes below zero.
				int left = goalAmount - goalProgress > 0 ? goalAmount - goalProgress : 0;
				str.append(new com.ea.sdk.Text(" " + left));
				com.ea.sdk.TextRenderer.drawText(str, panelX + slide + 9, 5, 20);

			} else if (levelType == 0xb) {

				FrameSet targetFrame = AssetTable.frameSets[45 + targetGemType];
				targetFrame.drawFrame(0, panelX + slide + 8, 4, 0);
				// Progress shown never exceeds the target.
				int done = goalProgress > goalAmount ? goalAmount : goalProgress;
				com.ea.sdk.Text progressText = new com.ea.sdk.Text(new String(
						": " + done + " / " + goalAmount));
				com.ea.sdk.TextRenderer.drawText(progressText, Loadable.xpTextX + slide, 5, 20);

			} else if (levelType == 0xa) {

				com.ea.sdk.Text str = new com.ea.sdk.Text(20, 0);
				str.append(textBuffer);
				int left = goalAmount - goalProgress > 0 ? goalAmount
						- goalProgress : 0;
				str.append(new com.ea.sdk.Text(" " + left));
				com.ea.sdk.TextRenderer.drawText(str, panelX + slide + 9, 5, 20);

			} else if (levelType == 0xc) {

				com.ea.sdk.Text str = new com.ea.sdk.Text(20, 0);
				str.append(textBuffer);
				int left = goalAmount - goalProgress > 0 ? goalAmount - goalProgress : 0;
				str.append(new com.ea.sdk.Text(" " + left));
				com.ea.sdk.TextRenderer.drawText(str, panelX + slide + 9, 5, 20);

			}

		}

		// Bit 14 - timer panel and time bar
		if (hasAnyFlag(levelType, 16384)) {
			// One hourglass empties per started minute. At 130 s elapsed, (129 / 60) = 2, leaving
			// 3. Java division truncates towards zero, so 0 s also gives 5.
			short slots = (short) (5 - (int) (((playMillis / 1000) - 1) / 60));
			if (slots < 1) {
				slots = 0;
			}
			// In state 4, the display blinks during the last 5 s of each minute. (timeLeft / 125)
			// & 2 toggles every 250 ms.
			boolean blinkOn = (screenState == 4)
					& ((((playMillis / 1000) % 60) >= 55) && (((timeLeft / 125) & 2) == 0));

			panelFrames.drawFrame(16, Loadable.timerIconX + slideOffset, 2, 0);
			// The time text is hidden in the blink-off phase, except when no hourglass is left.
			if (!blinkOn || (slots == 0)) {
				GameCore.drawText(timeText.toString(), Loadable.timerTextX + slideOffset, (2 * 10));
			}
			FrameSet hourglassFrames = AssetTable.frameSets[9];
			for (int glass = (0); glass < 5; glass++) {
				hourglassFrames.drawFrame(20, Loadable.hourglassX + slideOffset + glass
						* 13 + 3, 5, 0);
				if (glass < slots) {
					hourglassFrames.drawFrame(21, Loadable.hourglassX + slideOffset + glass
							* 13 + 3, 5, 0);
				}
				if (glass == (slots - 1)) {
					if (blinkOn) {
						hourglassFrames.drawFrame(20, Loadable.hourglassX + slideOffset + glass
								* 13 + 2, 5, 0);
					}
				}
			}

			FrameSet frameLifeBarBg = AssetTable.frameSets[16];
			frameLifeBarBg.drawFrame(0, Loadable.timeBarX, offsetY + 5, 0);
			// timeLimit must be non-zero. The bar is at most 84 px, drawn in 2 px segments; half
			// the time left gives 42 px, or 21 segments.
			int barLength = (int) (84 * timeLeft / timeLimit);
			if (barLength < 0) {
				barLength = 0;
			}
			if (barLength > 0) {
				int max = barLength >> 1;
				int frameLife;
				// Under 5 s left, outside state 3, the bar flashes frame 20 every 250 ms, and
				// timeWarningBlink follows the flash.
				if (screenState != 3 && ((timeLeft - 5000) < 0) && (((timeLeft / 125) & 2) == 0)) {
					frameLife = 20;
					timeWarningBlink = true;
				} else {
					frameLife = 18;
					timeWarningBlink = false;
				}
				int barX = Loadable.timeBarX + 10;
				int barY = offsetY + 9;
				for (int seg = 0; seg < max; seg++) {
					frameLifeBarBg.drawFrame(frameLife, barX, barY, 0);
					barX += 2;
				}
				// Bonus time is drawn backwards from the end of the main bar, with one extra
				// segment.
				if (bonusTime > 0) {
					barLength = (int) (84 * bonusTime / timeLimit);
					if (barLength < 0) {
						barLength = 0;
					}
					max = (barLength >> 1) + 1;
					frameLife = 19;
					for (int seg = 0; seg < max; seg++) {
						frameLifeBarBg.drawFrame(frameLife, barX, barY, 0);
						barX -= 2;
					}
				}
			}
		} else {
			// Status bars appear only when the timer panel is absent.
			if (hasAnyFlag(levelType, 128)) {
				paintStatusBars();
			}
		}
	}

    private void paintStatusBars() {
        com.ea.sdk.Graphics2 graphics = FrameSet.getGraphics();
        FrameSet barFrames = AssetTable.frameSets[16];
        int offsetY = 0;
        // The bar slides in by 3 px per remaining step. In state 3, phase 4, stageStep 0 puts it
        // 18 px up and 6 puts it in place. In state 11, phase 5, it is shifted up by 3 px per
        // stageStep.
        if (screenState == 3 && boardStage == 4) {
            offsetY = -3 * (6 - stageStep);
        } else if (screenState == 11) {
            int stepsLeft = 0;
            if (boardStage == 5) {
                stepsLeft = stageStep;
            }
            offsetY = stepsLeft * -3;
        }
        barFrames.drawFrame(0, Loadable.timeBarX, offsetY + 5, 0);
        // This is the number of 7 px segments still to draw. Integer division truncates, so 950
        // left with segmentTime 100 draws 9. segmentTime must not be zero or this throws
        // ArithmeticException.
        int filled = (int) ((timeLimit - levelClock) / segmentTime);
        if (freezeState == 1) {
            FrameSet alertFrames;
            (alertFrames = AssetTable.frameSets[13]).drawFrame(0, Loadable.alertIconX, 5, 0);
            for (int seg = 0; seg < filled; seg++) {
                alertFrames.drawFrame(1, Loadable.timeBarX + 10 + seg * 7, offsetY + 9, 0);
            }
            if (clockTickPhase == 2L) {
                alertFrames.drawFrame(1, Loadable.timeBarX + 10 + filled * 7, offsetY + 9, 0);
            }
            int timerW;
            // Width scales from 84 px at the start to 0 after 30000 ms, so freezeTime 15000 gives
            // 42. It is clamped so an overrun never gives a negative width.
            if ((timerW = (int) (84 - freezeTime * 84 / 30000L)) < 0) {
                timerW = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(Loadable.timeBarX + 10, 21, 86, 4);
            // The fill blinks during the last ten seconds
            if (30000L - freezeTime <= 10000L && (30000L - freezeTime >= 10000L || (freezeTime / 125L & 2L) != 0L)) {
                return;
            }
            graphics.setColor(3715811);
            graphics.fillRect(Loadable.timeBarX + 10 + 1, 22, timerW, 2);
            return;
        }
        if (freezeState == 2) {
            freezeAnim.drawFrame(Loadable.alertIconX, 5, 0);
        }
        int frameA = 2;
        int frameB = 3;
        if (clockTickPhase == 0L) {
            frameA = 2;
            frameB = 2;
        } else if (filled < timeLimit / segmentTime / 4L) {
            frameA = 4;
            frameB = 5;
            if ((levelClock / 125L & 2L) == 0L) {
                barFrames.drawFrame(1, Loadable.timeBarX, offsetY + 5, 0);
            }
        }
        if (timeFlash > 0) {
            if (timeFlash == 1) {
                graphics.setColor(15852615);
            } else if (timeFlash == 2) {
                graphics.setColor(16750848);
            } else if (timeFlash == 3) {
                graphics.setColor(6697216);
            }
            // timeFlash counts down one per paint, so the flash lasts at most three frames. The
            // strip grows from 3 px (type 3) to 5 px (type 2) to 11 px (type 1), centred near y
            // 14.
            int barH = 11 / timeFlash;
            graphics.fillRect(Loadable.timeBarX + 10 - 1, 14 - barH / 2 - 1, 86, barH);
            timeFlash--;
        }
        // timeWarningBlink is recomputed on every paint, so it only holds while warningState stays 1.
        if (warningState == 1 && (warningTime / 125L & 2L) == 0L) {
            timeWarningBlink = true;
        } else {
            timeWarningBlink = false;
        }
        for (int cell = 0; cell < filled; cell++) {
            // When clockTickPhase is 2, the last filled segment uses frameB and a marker is drawn just
            // past it.
            if (cell == filled - 1 && clockTickPhase == 2L) {
                barFrames.drawFrame(frameB, Loadable.timeBarX + 10 + cell * 7, offsetY + 9, 0);
            } else {
                barFrames.drawFrame(frameA, Loadable.timeBarX + 10 + cell * 7, offsetY + 9, 0);
            }
        }
        if (clockTickPhase == 2L) {
            clockAnim.drawFrame(Loadable.timeBarX + 10 + filled * 7, offsetY + 9, 0);
        }
        if (hintItemActive) {
            int barW;
            if ((barW = (int) (84 - hintIdleTime * 84 / 30000L)) < 0) {
                barW = 0;
            }
            graphics.setColor(0);
            graphics.fillRect(Loadable.timeBarX + 10, 22, 86, 4);
            // This is the same 30 s countdown as the alert timer but driven by hintIdleTime and
            // drawn 1 px lower. It also blinks in the last 10 s.
            if (30000L - hintIdleTime <= 10000L && (30000L - hintIdleTime >= 10000L || (hintIdleTime / 125L & 2L) != 0L)) {
                return;
            }
            graphics.setColor(3715811);
            graphics.fillRect(Loadable.timeBarX + 10 + 1, 23, barW, 2);
        }
    }

    private void drawPlayerSprite() {
        // Only endPhase -1 or 0 draws the player sprite.
        if (endPhase == -1 || endPhase == 0) {
            int px = boardOriginX + selCol * 22 + cursorOffsetX;
            int py = boardOriginY + selRow * 22 + cursorOffsetY;
            // On the first frame of a move the sprite sits half a cell (11 px) from prevCursorRow and
            // prevCursorCol toward the target. Directions are 1 up, 2 left, 3 right and 4 down. When
            // not moving, any leftover drag offset is cleared.
            if (cursorMoving && cursorFrame == 0) {
                int dx = moveDirection == 3 ? 1 : moveDirection == 2 ? -1 : 0;
                int dy = moveDirection == 4 ? 1 : moveDirection == 1 ? -1 : 0;
                px = boardOriginX + prevCursorCol * 22 + dx * 11;
                py = boardOriginY + prevCursorRow * 22 + dy * 11;
            } else if (cursorOffsetX != 0 || cursorOffsetY != 0) {
                cursorOffsetX = 0;
                cursorOffsetY = 0;
                placeState = 0;
            }
            FrameSet frames = AssetTable.frameSets[17];
            byte anim = 1;
            if (playPhase != 1 && playPhase != 2) {
                if (playPhase == 6) {
                    anim = 5;
                }
            } else if (freezeActive) {
                anim = 6;
            } else if (cursorMoving) {
                anim = 4;
            } else {
                anim = 0;
            }
            // State 6 shows the fixed frame 6 unless placeState is 2. Because placeState is set
            // back to 0 after the anim 5 ending, that ending runs once and later paints fall
            // through here.
            if (playPhase == 6 && placeState != 2) {
                cursorMoving = false;
                frames.drawFrame(6, px, py, 0);
                return;
            }
            if (cursorFrame >= frames.frameCount(anim)) {
                if (cursorMoving) {
                    cursorMoving = false;
                    cursorFrame = (byte) (frames.frameCount(anim) - 1);
                } else if (anim == 5) {
                    cursorFrame = (byte) (frames.frameCount(anim) - 1);
                    if (cellGems[selRow][selCol] != -1 && !hasAnyIntFlag(cellGems[selRow][selCol], 32)) {
                        pickCol = -1;
                        pickRow = -1;
                        for (int r = 0; r < rows; r++) {
                            rowMarkMasks[r] = 0;
                        }
                        cellMatchFlags[selRow][selCol] |= MATCH_FLAG;
                        // rowMarkMasks holds one bit per column, so this needs cols of 32 or fewer.
                        rowMarkMasks[selRow] |= 1 << selCol;
                        BattleEffect effect;
                        (effect = new BattleEffect()).init(5, 12, boardOriginX + selCol * 22, boardOriginY + selRow * 22, 0, 0, 0);
                        linkFirst(effect);
                        cells[selRow][selCol].motion.startLoop(true);
                        changeState(3);
                    }
                    GameCore.playSound((short) 10, 1);
                    if (GameCore.isMusicOn()) {
                        GameCore.setVolume(200);
                    }
                    placeState = 0;
                } else {
                    cursorFrame = 0;
                }
            }
            // When this is true, animations 7 and up are used in place of the base set.
            if (secondPlayerTurn && isVersusLevel()) {
                anim += 7;
            }
            frames.drawAnimFrame(anim, cursorFrame, px, py, 0);
            cursorFrame++;
        }
    }

    private static com.ea.sdk.Text concatWithNumber(com.ea.sdk.Text text, int number) {
        // The suffix carries its own leading space, so 5 gives " 5".
        com.ea.sdk.Text suffix = new com.ea.sdk.Text(new StringBuffer(" ").append(number).toString());
        int totalWidth = text.length() + suffix.length();
        com.ea.sdk.Text joined;
        (joined = new com.ea.sdk.Text(totalWidth, 0)).append(text);
        joined.append(suffix);
        return joined;
    }

    private void drawList(com.ea.sdk.Graphics2 graphics) {
        graphics.setColor(1969920);
        graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        int lineH = com.ea.sdk.TextRenderer.getFontHeight() + 1;
        int footerH = com.ea.sdk.TextRenderer.getFontHeight() + 3;
        // Each side margin is a tenth of the screen width, leaving innerW for the panel.
        int colW = GameCore.screenWidth / 10;
        int innerW = GameCore.screenWidth - (colW << 1);
        int midX = GameCore.screenWidth >> 1;
        // The panel is centred between a 32 px top band and a 15 px bottom band.
        int topY = 32 + (GameCore.screenHeight - 32 - 15 - resultsPanelHeight >> 1);
        int panelH = GameCore.screenHeight - 32 - 15 - 70;
        int listY;
        if (mode == 2) {
            listY = 47;
        } else {
            listY = topY;
        }
        FrameSet frames = AssetTable.frameSets[7];
        GameCore.drawGauge(7, 16, innerW, true, colW, listY);
        frames.drawFrame(15, colW + 1, listY, 1);
        frames.drawFrame(15, innerW + colW - 1, listY, 0);
        int yA = listY + frames.getFrameHeight(16, 0);
        graphics.setColor(10457907);
        graphics.fillRect(colW, yA, innerW, footerH);
        graphics.setColor(16776960);
        com.ea.sdk.TextRenderer.drawText(titleText, midX, yA + 2, 17);
        int yB = yA + footerH;
        GameCore.drawGauge(7, 16, innerW, true, colW, yB);
        frames.drawFrame(15, colW + 1, yB, 1);
        frames.drawFrame(15, innerW + colW - 1, yB, 0);
        int yC = yB + frames.getFrameHeight(16, 0);
        if (mode != 2) {
            System.out.println("-1");
            int lastIndex;
            // Mode 3 keeps only index 0 above the icon row, while other modes show indexes 0 to 3.
            // The remaining indexes are listed below the row, and entries set to -1 are skipped.
            if (mode == 3) {
                lastIndex = 0;
            } else {
                lastIndex = 3;
            }
            for (int idx = 0; idx <= lastIndex; idx++) {
                if (resultValues[idx] != -1) {
                    if (mode == 3 && idx == 0) {
                        graphics.setColor(10457907);
                        graphics.fillRect(colW, yC, innerW, lineH);
                        int textX = midX - (com.ea.sdk.TextRenderer.getTextWidth(this.textBuffer) >> 1);
                        com.ea.sdk.TextRenderer.loadString(484, this.textBuffer);
                        graphics.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(this.textBuffer, textX, yC, 20);
                        int numX = textX + com.ea.sdk.TextRenderer.getTextWidth(this.textBuffer) + 2;
                        GameCore.drawText(timeText.toString(), numX, yC + 7);
                        yC += lineH;
                    } else if (idx == 3) {
                        graphics.setColor(10457907);
                        graphics.fillRect(colW, yC, innerW, lineH);
                        int textX = midX - (com.ea.sdk.TextRenderer.getTextWidth(this.textBuffer) >> 1);
                        com.ea.sdk.TextRenderer.loadString(resultLabelIds[idx], this.textBuffer);
                        graphics.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(this.textBuffer, textX, yC, 20);
                        int numX = textX + com.ea.sdk.TextRenderer.getTextWidth(this.textBuffer) + 2;
                        GameCore.drawNumber(resultValues[idx] + countUpOffset, numX, yC + 7);
                        yC += lineH;
                    } else {
                        com.ea.sdk.TextRenderer.loadString(resultLabelIds[idx], this.textBuffer);
                        com.ea.sdk.Text labeled = concatWithNumber(this.textBuffer, resultValues[idx]);
                        graphics.setColor(6905896);
                        graphics.fillRect(colW, yC, innerW, lineH);
                        graphics.setColor(16776960);
                        com.ea.sdk.TextRenderer.drawText(labeled, midX, yC, 17);
                        yC += lineH;
                    }
                }
            }
            graphics.setColor(6905896);
            graphics.fillRect(colW, yC, innerW, footerH);
            FrameSet iconFrames = AssetTable.frameSets[6];
            // Five 24 px icons make 120 px, centred in innerW.
            int iconX = colW + (innerW - 120 >> 1);
            for (int n = 0; n < 5; n++) {
                iconFrames.drawFrame(4, iconX, yC + 1, 0);
                iconX += 24;
            }
            int barX = colW + (innerW - 120 >> 1);
            short bestCount;
            // The filled row is (lastScore + 1) * 24 px wide. starRevealWidth grows by a sixteenth
            // of that per paint, so with lastScore 3 it widens 6 px per frame.
            int rowWidth = ((bestCount = GameCore.lastScore) + 1) * 24;
            int countH = iconFrames.getFrameHeight(5, 0);
            // The filled icons are revealed by a clip that widens every frame
            graphics.setClip(barX, yC + 3, starRevealWidth, countH);
            starRevealWidth += rowWidth >> 4;
            for (int n = 0; n < bestCount; n++) {
                iconFrames.drawFrame(5, barX, yC + 1, 0);
                barX += 24;
            }
            // The clip must be restored to the full screen, or all later drawing would be cut to
            // the icon strip.
            graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            int yD = yC + footerH;
            GameCore.drawGauge(7, 18, innerW, true, colW, yD);
            yD += frames.getFrameHeight(18, 0);
            if (mode == 3) {
                com.ea.sdk.TextRenderer.loadString(resultLabelIds[0], this.textBuffer);
                com.ea.sdk.Text labeled = concatWithNumber(this.textBuffer, resultValues[0]);
                graphics.setColor(4078103);
                graphics.fillRect(colW, yD, innerW, lineH);
                graphics.setColor(16776960);
                com.ea.sdk.TextRenderer.drawText(labeled, midX, yD, 17);
                yD += lineH;
            }
            for (int idx = lastIndex + 1; idx < resultValues.length; idx++) {
                // Index 10 is listed only when isPlayable() is true.
                if (resultValues[idx] != -1 && (idx != 10 || isPlayable())) {
                    new com.ea.sdk.Text();
                    com.ea.sdk.TextRenderer.loadString(resultLabelIds[idx], this.textBuffer);
                    com.ea.sdk.Text labeled;
                    // For indexes 5 and 7 the count goes through the same call used for label ids
                    // and is joined with a single space. The others get a decimal number.
                    if (idx != 7 && idx != 5) {
                        labeled = concatWithNumber(this.textBuffer, resultValues[idx]);
                    } else {
                        com.ea.sdk.Text numText = new com.ea.sdk.Text();
                        com.ea.sdk.TextRenderer.loadString(resultValues[idx], numText);
                        com.ea.sdk.Text baseText = this.textBuffer;
                        int joinedW = baseText.length() + numText.length();
                        com.ea.sdk.Text joined;
                        (joined = new com.ea.sdk.Text(joinedW + 1, 0)).append(baseText);
                        joined.append(" ");
                        joined.append(numText);
                        labeled = joined;
                    }
                    graphics.setColor(4078103);
                    graphics.fillRect(colW, yD, innerW, lineH);
                    graphics.setColor(16776960);
                    com.ea.sdk.TextRenderer.drawText(labeled, midX, yD, 17);
                    yD += lineH;
                }
            }
            // The side gauges span the panel height minus the header row and 16 px.
            int bottomH = resultsPanelHeight - footerH - 16;
            int sideY = topY + footerH + (frames.getFrameHeight(16, 0) << 1);
            int rightX = colW + innerW - frames.getFrameWidth(17, 0);
            GameCore.drawGauge(7, 17, bottomH, false, colW, sideY);
            GameCore.drawGauge(7, 17, bottomH, false, rightX, sideY);
            GameCore.drawGauge(7, 16, innerW, true, colW, yD);
            frames.drawFrame(15, colW + 1, yD, 1);
            frames.drawFrame(15, innerW + colW - 1, yD, 0);
            GameCore.showHint(true);
            GameCore.drawTicker();
        } else {
            int rightW = frames.getFrameWidth(17, 0);
            int rightX = colW + innerW - rightW;
            GameCore.drawPanelWithNumber(graphics, colW, yC, innerW - rightW, panelH, textLines, -1, resultTextId, 0, 0, 4078103, 4078103, 1, false, -1, true, false);
            GameCore.drawGauge(7, 17, panelH, false, colW, yC);
            GameCore.drawGauge(7, 17, panelH, false, rightX, yC);
            int yE = yC + panelH;
            GameCore.drawGauge(7, 16, innerW, true, colW, yE);
            frames.drawFrame(15, colW + 1, yE, 1);
            frames.drawFrame(15, innerW + colW - 1, yE, 0);
            GameCore.showHint(true);
        }
        // confirmKind 9 draws the level select over the finished list.
        if (confirmKind == 9) {
            drawConfirmBox(graphics, 9);
        }
    }

    private void drawBanner(com.ea.sdk.Graphics2 graphics) {
        if (bannerMode != 0) {
            graphics.setColor(bannerColor);
            // The band is bannerBandHeight + 15 px tall, centred vertically.
            if (bannerBandHeight > 0) {
                graphics.fillRect(0, (GameCore.screenHeight - bannerBandHeight >> 1) - 7, GameCore.screenWidth, bannerBandHeight + 15);
            }
            com.ea.sdk.TextRenderer.setFont(GameCore.fonts[5]);
            graphics.setColor(16776960);
            if (bannerTextId != -1) {
                com.ea.sdk.TextRenderer.loadString(bannerTextId, textBuffer);
                // The wrapped text is centred vertically by its line count, bannerLineCount. A
                // bannerTextId of -1 means there is no text.
                com.ea.sdk.TextRenderer.drawWrapped(textBuffer, bannerLines, 1, bannerLineCount, bannerX, GameCore.screenHeight - com.ea.sdk.TextRenderer.getFontHeight() * bannerLineCount >> 1, 1);
            }
            // A second strip with the bannerSubTextId text sits at three quarters of the screen height.
            if (bannerStage == 1 && bannerSubTextId != -1) {
                int lineY = (GameCore.screenHeight >> 1) + (GameCore.screenHeight >> 2);
                graphics.setColor(1708040);
                graphics.fillRect(0, lineY, GameCore.screenWidth, 21);
                graphics.setColor(2758406);
                graphics.fillRect(-5, lineY, GameCore.screenWidth + 5, 21);
                lineY += 2;
                graphics.setColor(16776960);
                com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
                com.ea.sdk.TextRenderer.loadString(bannerSubTextId, textBuffer);
                com.ea.sdk.TextRenderer.drawText(textBuffer, GameCore.screenWidth >> 1, lineY, 17);
            }
        }
    }

    private void showBanner(int kind) {
        // Both are reset first, so unknown kinds leave bannerTextId at -1 and start no animation.
        bannerDismissKey = -1;
        bannerTextId = -1;
        this.bannerKind = kind;
        switch (kind) {
            case 0:
                try {
                    // This blocks the calling thread for 100 ms, and an interrupt is ignored.
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {}
                GameCore.playSound((short) 8, 1);
                bannerTextId = 40;
                bannerStyle = 2;
                bannerSubTextId = -1;
                break;
            case 1:
                GameCore.playSound((short) 4, 1);
                bannerTextId = 599;
                bannerSubTextId = 49;
                bannerStyle = 2;
                break;
            case 2:
                bannerTextId = 41;
                bannerStyle = 2;
                bannerSubTextId = -1;
                break;
            case 3:
                GameCore.playSound((short) 4, 1);
                bannerStyle = 2;
                bannerTextId = 42;
                bannerSubTextId = 50;
                break;
            case 4:
                bannerStyle = 1;
                bannerTextId = 602;
                bannerSubTextId = -1;
                break;
            case 5:
                bannerStyle = 1;
                bannerTextId = 603;
                bannerSubTextId = -1;
                break;
            case 6:
                bannerStyle = 2;
                bannerTextId = 600;
                bannerSubTextId = -1;
                break;
            default:
                break;
        }
        // The text is wrapped to Loadable.textWidth - 20 px. Entry 0 of the result is the line count.
        if (bannerTextId > 0) {
            com.ea.sdk.TextRenderer.setFont(GameCore.fonts[5]);
            bannerLines = com.ea.sdk.TextRenderer.wrapText(com.ea.sdk.TextRenderer.loadString(bannerTextId, textBuffer), null, Loadable.textWidth - 20, (short) 124);
            bannerLineCount = bannerLines[0];
            setAnimation(1, 0);
        }
    }

    private void paintChoiceList(com.ea.sdk.Graphics2 graphics, int[] items, int selected, int titleId) {
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
        int count = items.length;
        int rowH = com.ea.sdk.TextRenderer.getFontHeight() + 2;
        // The block is two rows taller than the items, to hold the title row and padding.
        int blockH = (count + 2) * rowH;
        int top = GameCore.screenHeight - blockH >> 1;
        graphics.setColor(1708040);
        graphics.fillRect(0, top, GameCore.screenWidth, blockH);
        graphics.setColor(11769119);
        graphics.fillRect(0, top, GameCore.screenWidth, rowH);
        graphics.setColor(11769119);
        graphics.drawRect(-2, top, GameCore.screenWidth + 2, blockH);
        graphics.setColor(1708040);
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[0]);
        com.ea.sdk.TextRenderer.loadString(titleId, messageText);
        com.ea.sdk.TextRenderer.drawText(messageText, GameCore.screenWidth >> 1, top, 17);
        // Items start half a row below the title row.
        int itemsY = top + rowH + (rowH >> 1);
        com.ea.sdk.Text itemText = new com.ea.sdk.Text("");
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                graphics.setColor(10368552);
                graphics.fillRect(0, itemsY + i * rowH + 2, GameCore.screenWidth, rowH);
            }
            graphics.setColor(11769119);
            com.ea.sdk.TextRenderer.loadString(items[i], itemText);
            // This compares references, so only the optionItemIds array itself gets on/off
            // suffixes, not an equal copy.
            if (items == optionItemIds) {
                com.ea.sdk.Text lineText = new com.ea.sdk.Text(20, 0);
                if (items[i] == 23) {
                    com.ea.sdk.Text stateText = new com.ea.sdk.Text("");
                    // Items 23, 24 and 476 append text 26 or 27 from the vibration, music and
                    // sound settings. They are drawn from 30 px left of centre.
                    com.ea.sdk.TextRenderer.loadString(GameCore.isSoundOn() ? 26 : 27, stateText);
                    lineText.append(itemText);
                    lineText.append(stateText);
                } else if (items[i] == 24) {
                    com.ea.sdk.Text stateText = new com.ea.sdk.Text("");
                    com.ea.sdk.TextRenderer.loadString(GameCore.isMusicOn() ? 26 : 27, stateText);
                    lineText.append(itemText);
                    lineText.append(stateText);
                } else if (items[i] == 476) {
                    com.ea.sdk.Text stateText = new com.ea.sdk.Text("");
                    com.ea.sdk.TextRenderer.loadString(GameCore.isSfxOn() ? 26 : 27, stateText);
                    lineText.append(itemText);
                    lineText.append(stateText);
                }
                com.ea.sdk.TextRenderer.drawText(lineText, (GameCore.screenWidth >> 1) - 30, itemsY + i * rowH + 2, 20);
            } else {
                com.ea.sdk.TextRenderer.drawText(itemText, GameCore.screenWidth >> 1, itemsY + i * rowH + 2, 17);
            }
        }
    }

    private void paintCheatMenu(com.ea.sdk.Graphics2 graphics, String[] labels, int selected) {
        com.ea.sdk.TextRenderer.setFont(GameCore.fonts[3]);
        int count = labels.length;
        int rowH = com.ea.sdk.TextRenderer.getFontHeight() + 2;
        int blockH = (count + 2) * rowH;
        int top;
        int textY = (top = GameCore.screenHeight - blockH >> 1) + (rowH >> 1);
        graphics.setColor(1708040);
        // The background starts one row above top to make room for the M/R/L header line.
        graphics.fillRect(0, top - rowH, GameCore.screenWidth, blockH);
        graphics.setColor(11769119);
        graphics.drawRect(-5, top - rowH, GameCore.screenWidth + 5, blockH);
        graphics.drawLine(0, textY, GameCore.screenWidth, textY);
        new com.ea.sdk.Text("");
        String header = new StringBuffer("M : ").append(mode).append("   R : ").append(worldIndex).append("   L : ").append(levelIndex).toString();
        com.ea.sdk.TextRenderer.drawText(new com.ea.sdk.Text(header), GameCore.screenWidth >> 1, textY - rowH, 17);
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                graphics.setColor(10368552);
                graphics.fillRect(0, textY + i * rowH + 2, GameCore.screenWidth, rowH);
                graphics.setColor(11769119);
            }
            String label = labels[i];
            // Rows 0 and 3 get an ON/OFF suffix from cheatOneMoveWin and cheatTimerStop.
            if (i == 0) {
                label = new StringBuffer(String.valueOf(label)).append(cheatOneMoveWin ? " : ON" : " : OFF").toString();
            }
            if (i == 3) {
                label = new StringBuffer(String.valueOf(label)).append(cheatTimerStop ? " : ON" : " : OFF").toString();
            }
            com.ea.sdk.TextRenderer.drawText(new com.ea.sdk.Text(label), GameCore.screenWidth >> 1, textY + i * rowH + 2, 17);
        }
    }

    private static BattleEffect getNext(BattleEffect effect) {
        // Both links being null means the item is detached. A listed item always has a previous
        // link, at least to the head.
        if (effect.next == null && effect.previous == null) {
            throw new IllegalArgumentException("ListItem: getNext from item not in list");
        }
        return effect.next;
    }

    private void updateItems() {
        BattleEffect item = effectList.next;
        while (item != null) {
            item.update();
            BattleEffect current = item;
            // The next item is fetched before removal, so unlinking the current item does not end
            // the walk.
            item = getNext(item);
            if (!current.isAlive()) {
                unlinkEffect(current);
            }
        }
    }

    public static boolean hasActiveItem(int value) {
        // This returns true if any listed effect has type 15. The value argument is not read.
        for (BattleEffect item = effectList.next; item != null; item = item.next) {
            if (item.getType() == 15) {
                return true;
            }
        }
        return false;
    }

  /**
   * Applies the side effect for the item's type, then removes the item from the list. If the item
   * is not linked, this throws IllegalArgumentException after the side effect has already run.
   */
  private void unlinkEffect(BattleEffect effect)
  {
    if (effect.getType() == 1) {
      this.coins += 1;
      if ((enabledTips & 0x1000) != 0 && (shownTips & 0x1000) == 0) {
        startTip(4096, false);
      }
    } else if (effect.getType() == 3) {
      // The shift amount is getVariant() - gemFrameBase, since - binds before <<. The loop then adds
      // one icon effect for each set bit among the low gemSlotCount bits.
      this.gemSlotMask |= 1 << effect.getVariant() - this.gemFrameBase;
      int base = 45 + this.gemFrameBase;
      for (int n = 0; n < this.gemSlotCount && this.gemSlotMask > 0; n++) {
        if ((this.gemSlotMask & 1 << n) != 0) {
          BattleEffect slotIcon = new BattleEffect();
          slotIcon.init(4, base + n, Loadable.gemPanelX + 7, 5, 0, 0, 7);
          linkFirst(slotIcon);
        }
      }
      // all four bits collected
      if (this.gemSlotMask == 15) {
        showDialog(532, GameCore.screenHeight >> 1);
      }
    } else if (effect.getType() == 6)
    {
      this.hintEffectsShown = false;
      if (!this.hintItemActive) {
        this.hintIdleTime = 0L;
      }
    } else if (effect.getType() == 9)
    {
      this.cells[effect.getDx()][effect.getDy()].motion.setOverlayVisible(true);
    } else if (effect.getType() == 11)
    {
      // Example: speechBonus 160 adds 160 to playerScore and sets scoreDelta to -160 and
      // scoreDeltaStep to 10. It is zeroed so the same amount is never added twice.
      int n = this.speechBonus;
      this.playerScore += n;
      this.scoreDelta = (-n);
      this.scoreDeltaStep = (n >> 4);
      this.speechBonus = 0;
    } else if (effect.getType() == 12)
    {
      if (this.mode == 3) {
        // In mode 3 timeLeft is extended but capped at timeLimit, while bonusTime is not
        // capped. Other modes take the same 3000 off levelClock, floored at 0.
        this.timeLeft += 3000L;
        this.bonusTime += 3000L;
        if (this.timeLeft > this.timeLimit) {
          this.timeLeft = this.timeLimit;
        }
      } else {
        this.levelClock -= 3000L;
        this.timeFlash = 3;
        if (this.levelClock < 0L) {
          this.levelClock = 0L;
        }
      }
    }
    // An item with both links null is not in the list. Because effectList is a head sentinel, a
    // linked item always has a previous, so the dereference below holds.
    if ((effect.next == null) && (effect.previous == null)) {
      throw new IllegalArgumentException("ListItem: remove item not in a list");
    }
    if (effect.next != null) {
      effect.next.previous = effect.previous;
    }
    effect.previous.next = effect.next;
    effect.next = null;
    effect.previous = null;
  }

  private void clearItems()
  {
    // The successor is fetched before unlinking because unlinkEffect nulls next. Each removal also
    // runs that type's side effect, so clearing the list can change score, timers and flags.
    BattleEffect item = effectList.next;
    while (item != null)
    {
      BattleEffect current = item;
      item = getNext(item);
      unlinkEffect(current);
    }
  }

  /**
   * Inserts right after the head sentinel effectList, so the newest item is visited first. Throws if
   * the item still has a link.
   */
  static void linkFirst(BattleEffect effect)
  {
    if ((effect.next == null) && (effect.previous == null))
    {
      effect.next = effectList.next;
      if (effect.next != null) {
        effect.next.previous = effect;
      }
      effect.previous = effectList;
      effectList.next = effect;
    }
    else
    {
      throw new IllegalArgumentException("DoublyLinkedList: addFirst item already in list");
    }
  }

  private void renderEffects()
  {
    for (BattleEffect item = effectList.next; item != null; item = getNext(item)) {
      item.render();
    }
  }

  /**
   * Each snapshot holds two longs per row, then the selection word, then goalProgress as it was
   * before this call.
   */
  private void recordHistory()
  {
    // keep at most three snapshots, dropping the oldest
    if (this.undoCount == 3) {
      for (int n = 0; n < 2; n++) {
        System.arraycopy(this.undoHistory[(n + 1)], 0, this.undoHistory[n], 0, this.undoHistory[(n + 1)].length);
      }
      this.undoCount = 2;
    }
    for (int row = 0; row < this.rows; row++)
    {
      // four bits per cell, 15 for empty cells
      long gemBits = 0L;
      for (int col = 0; col < this.cols; col++) {
        if (this.cellGems[row][col] >= 0) {
          // Column col uses bits 4*col upward, so colour 5 in column 2 adds 0x500.
          gemBits |= (this.cellGems[row][col] & 0xF) << (col << 2);
        } else {
          gemBits |= 15 << (col << 2);
        }
      }
      // one bit per cell whose actor is in action 2
      long actionBits = 0L;
      for (int col = 0; col < this.cols; col++)
      {
        if (this.cells[row][col].action == 2) {
          actionBits |= 1 << col;
        }
      }
      this.undoHistory[this.undoCount][(row << 1)] = gemBits;
      this.undoHistory[this.undoCount][((row << 1) + 1)] = actionBits;
    }
    // selCol goes in the low byte and selRow in the next, so selCol 3 with selRow 4 stores 0x0403.
    // A value of -1 is stored as 0xFF.
    this.undoHistory[this.undoCount][(this.undoHistory[this.undoCount].length - 2)] = (this.selCol & 0xFF);
    long[] snapshot = this.undoHistory[this.undoCount];
    snapshot[(snapshot.length - 2)] |= (this.selRow & 0xFF) << 8;
    this.undoHistory[this.undoCount][(this.undoHistory[this.undoCount].length - 1)] = this.goalProgress;
    if (this.levelType == 9) {
      this.goalProgress += 1;
    }
    this.undoCount += 1;
  }

  private static boolean hasAnyEntry()
  {
    if (shopLastIndex >= 0) {
      return true;
    }
    return false;
  }

  private static boolean hasThreeEntries()
  {
    if (2 <= shopLastIndex) {
      return true;
    }
    return false;
  }

  private static boolean hasTwoEntries()
  {
    if (1 <= shopLastIndex) {
      return true;
    }
    return false;
  }

  /**
   * Together the entry checks hold exactly when shopLastIndex >= 0. shopLastIndex is the highest page
   * index, and -1 means there are no pages.
   */
  private boolean isPlayable()
  {
    return (this.mode == 1) && (shopLastIndex != -1) && (!hasAnyFlag(this.levelType, 4)) && ((hasAnyEntry()) || (hasThreeEntries()) || (hasTwoEntries()));
  }

  private void handleInput()
  {
    if (!Keys.isPressed(4112) && !Keys.isPressed(32))
    {
      if (Keys.isPressed(32770)) {
        // The loop below stops only at a page whose amount is at most coins. It is entered
        // only when page 0 qualifies, because otherwise it would never stop.
        if (this.shopCosts[0] <= this.coins) {
          do {
            // Wraps over pages 0 to shopLastIndex.
            shopIndex = ((shopIndex + 1) % (shopLastIndex + 1));
          } while (this.shopCosts[shopIndex] > this.coins);
          return;
        }
      }
      else if (Keys.isPressed(513)) {
        if (this.shopCosts[0] <= this.coins) {
          do {
            shopIndex -= 1;
            if (shopIndex < 0) {
              shopIndex = shopLastIndex;
            }
          } while (this.shopCosts[shopIndex] > this.coins);
          return;
        }
      }
      else if (Keys.isPressed(524352)) {
        applyState(4);
        setSoftKeyEnabled(true);
      }
    }
    else if (this.shopCosts[shopIndex] <= this.coins)
    {
      // Confirming spends the page's shopCosts amount from coins. Pages whose amount is
      // above it do nothing.
      this.coins -= this.shopCosts[shopIndex];
      this.itemUsed = true;
      switch (shopIndex)
      {
        case 0:
          shownTips |= 524288;
          changeState(6);
          break;

        case 1:
          shownTips |= 2097152;
          this.hintItemActive = true;
          this.hintIdleTime = 0L;
          clearSprites();
          spawnSprites();
          break;

        case 2:
          shownTips |= 1048576;
          clearSprites();
          this.hintItemActive = false;
          setFreezeState((byte)1);
          this.freezeActive = true;
          break;

        default:
          break;
      }
      setSoftKeyEnabled(false);
      // -1 in either coordinate means no pending animation. The cell's motion is reset only when
      // the cell is not empty (-1).
      if ((this.pickRow != -1) && (this.pickCol != -1))
      {
        if (this.cellGems[this.pickRow][this.pickCol] != -1) {
          this.cells[this.pickRow][this.pickCol].motion.setStage(2);
        }
        this.pickCol = -1;
        this.pickRow = -1;
        this.placeState = 0;
      }
      applyState(4);
    }
  }

  /**
   * Every flag test returns false for index -1 without reading the table.
   */
  private static boolean hasAllFlags(int index, int mask) {
    return (index != -1) && ((levelTypeFlags[index] & mask) == mask);
  }

  private static boolean hasAnyFlag(int index, int mask) {
    return (index != -1) && ((levelTypeFlags[index] & mask) != 0);
  }

  private static boolean hasAllIntFlags(int index, int mask) {
    return (index != -1) && ((gemTypeFlags[index] & mask) == mask);
  }

  public static final boolean hasAnyIntFlag(int index, int mask) {
    return (index != -1) && ((gemTypeFlags[index] & mask) != 0);
  }

  public static final boolean hasAllByteFlags(int index, int mask) {
    return (index != -1) && ((cellTypeFlags[index] & mask) == mask);
  }

  private static boolean hasAnyByteFlag(int index, int mask) {
    return (index != -1) && ((cellTypeFlags[index] & mask) != 0);
  }

  public final int getMode() {
    return this.mode;
  }

  /**
   * Scans a record stream for the first opcode 3 and returns its short. Other listed opcodes are
   * skipped by their payload size, which must match the data, and an unlisted opcode consumes only
   * its own byte. Returns -1 when no opcode 3 is found or anything fails.
   */
  public static int readStoryTextId(int mode, int variant, int world, int entry)
  {
    short textId = -1;
    try
    {
      ResourceStream stream = null;
      if (mode == 1) {
        // There are four slots per entry. variant zero picks slot 1, otherwise slot 2, so
        // entry 3 with variant 0 reads index 13.
        int bodyOffset = variant == 0 ? 1 : 2;
        stream = new ResourceStream(characterResources[world][(entry << 2) + bodyOffset]);
        while (stream.available() > 0) {
          byte imageOp = (byte) stream.read();
          if (imageOp == 0) {
            stream.skip(6L);
          } else if (imageOp == 1) {
            stream.skip(2L);
          } else if (imageOp == 2) {
            stream.skip(5L);
          } else if (imageOp == 4) {
            stream.skip(2L);
          } else if (imageOp == 3) {
            textId = stream.readShort();
            break;
          }
        }
      } else if (mode == 2) {
        // There are three slots per entry here and two in mode 3 below.
        stream = new ResourceStream(enemyResources[world][(entry * 3)]);
        while (stream.available() > 0) {
          byte imageOp = (byte) stream.read();
          if (imageOp == 0) {
            stream.skip(6L);
          } else if (imageOp == 10) {
            stream.skip(6L);
          } else if (imageOp == 3) {
            textId = stream.readShort();
            break;
          }
        }
      } else if (mode == 3) {
        stream = new ResourceStream(itemResources[(entry << 1)]);
        while (stream.available() > 0) {
          byte imageOp = (byte) stream.read();
          if (imageOp == 0) {
            stream.skip(6L);
          } else if (imageOp == 1) {
            stream.skip(2L);
          } else if (imageOp == 4) {
            stream.skip(2L);
          } else if (imageOp == 3) {
            textId = stream.readShort();
            break;
          }
        }
      }
      // For a mode other than 1, 2 or 3, stream is still null here. The exception is caught
      // and -1 is returned.
      stream.close();
      System.gc();
    }
    catch (Exception ex) {
    }
    return textId;
  }

  /**
   * Layout is 4 skipped bytes, width, height, then height rows of width bytes, indexed [y][x].
   * Sizes are signed bytes, so values above 127 make the allocation fail. Returns null on any
   * error.
   */
  private static byte[][] readGrid(int resourceId)
  {
    try
    {
      ResourceStream stream = new ResourceStream(resourceId);
      stream.skip(4L);
      byte width = (byte) stream.read();
      byte height;
      byte[][] grid = new byte[height = (byte) stream.read()][width];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          grid[y][x] = ((byte) stream.read());
        }
      }
      return grid;
    }
    catch (Exception t) {
      return null;
    }
  }

  private void readBonusGoal(int entry) {
    this.bonusGoalValue = -1;
    byte[] tileList1 = null;
    byte[] tileList2 = null;
    byte[] tileList3 = null;
    int limitCount = -1;
    try
    {
      // Reads slot 0 of the four slots per entry in characterResources.
      ResourceStream stream = new ResourceStream(characterResources[this.worldIndex][(entry << 2)]);
      // number of directly preceding records with the same opcode
      int n = 0;
      byte prevCode = -1;
      while (stream.available() > 0)
      {
        byte opcode = (byte) stream.read();
        // Only a run of identical opcodes grows a list, and an interruption restarts it, so 5, 6,
        // 5 leaves one entry in tileList1.
        n = prevCode == opcode ? n + 1 : 0;
        prevCode = opcode;
        switch (opcode)
        {
          case 5: {
            byte[] tempBuffer = new byte[1];
            tempBuffer[0] = ((byte) stream.read());
            if (n > 0) {
              byte[] sourceArray = tileList1;
              tileList1 = new byte[n + 1];
              System.arraycopy(sourceArray, 0, tileList1, 0, sourceArray.length);
              System.arraycopy(tempBuffer, 0, tileList1, sourceArray.length, tempBuffer.length);
            } else {
              tileList1 = tempBuffer;
            }
            break;
          }
          case 6: {
            byte[] tempBuffer = new byte[1];
            tempBuffer[0] = ((byte) stream.read());
            if (n > 0) {
              byte[] sourceArray = tileList2;
              tileList2 = new byte[n + 1];
              System.arraycopy(sourceArray, 0, tileList2, 0, sourceArray.length);
              System.arraycopy(tempBuffer, 0, tileList2, sourceArray.length, tempBuffer.length);
            } else {
              tileList2 = tempBuffer;
            }
            break;
          }
          case 7: {
            byte[] tempBuffer = new byte[1];
            tempBuffer[0] = ((byte) stream.read());
            if (n > 0) {
              byte[] sourceArray = tileList3;
              tileList3 = new byte[n + 1];
              System.arraycopy(sourceArray, 0, tileList3, 0, sourceArray.length);
              System.arraycopy(tempBuffer, 0, tileList3, sourceArray.length, tempBuffer.length);
            } else {
              tileList3 = tempBuffer;
            }
            break;
          }
          case 8: {
            stream.skip(1L);
            break;
          }
          case 9: {
            stream.skip(1L);
            // Opcode 9 layout is one skipped byte, the int, then two skipped bytes.
            limitCount = stream.readInt();
            stream.skip(2L);
            break;
          }
          default:
            break;
        }
      }
      stream.close();
      System.gc();
    }
    catch (Exception e) { }
    // bonusGoalValue is the last opcode 9 value read before the end of the stream or an error, or -1 if
    // there was none.
    this.bonusGoalValue = limitCount;
  }

  private void readLevelMap(int resourceId) {
    this.backgroundFrameSet = -1;
    this.backgroundFrame = -1;
    this.boardFrameSet = -1;
    this.boardFrameBase = -1;
    this.gemSpecs = null;
    this.levelType = -1;
    this.goalAmount = -1;
    this.timeLimit = 0L;
    this.targetGemType = -1;
    short[] shortTable = null;
    byte[] byteTable = null;
    int[] goalRecord = null;
    long timeValue = 0L;
    int[] triplets = null;
    try
    {
      ResourceStream stream = new ResourceStream(resourceId);
      // number of directly preceding records with the same opcode
      int readCount = 0;
      byte prevByte = -1;
      while (stream.available() > 0) {
        byte currByte = (byte) stream.read();
        if (prevByte == currByte) {
          readCount++;
        }
        else {
          readCount = 0;
        }
        prevByte = currByte;
        switch (currByte)
        {
          case 0: {
            short[] shorts;
            (shorts = new short[4])[0] = stream.readShort();
            shorts[1] = stream.readShort();
            shorts[2] = ((short) (stream.read() & 0xFF));
            shorts[3] = ((short) (stream.read() & 0xFF));
            // Only an unbroken run grows the array. If another opcode comes in between, a later
            // opcode 0 record starts over. The size is (readCount + 1) * 4 because + binds before
            // <<, so the third record of a run gives 12 shorts.
            if (readCount > 0) {
              short[] previous = shortTable;
              shortTable = new short[readCount + 1 << 2];
              System.arraycopy(previous, 0, shortTable, 0, previous.length);
              System.arraycopy(shorts, 0, shortTable, previous.length, shorts.length);
            }
            else {
              shortTable = shorts;
            }
            break;
          }
          case 1: {
            byte[] tempByte;
            (tempByte = new byte[2])[0] = (byte) stream.read();
            tempByte[1] = (byte) stream.read();
            if (readCount > 0) {
              byte[] previous = byteTable;
              byteTable = new byte[readCount + 1 << 1];
              System.arraycopy(previous, 0, byteTable, 0, previous.length);
              System.arraycopy(tempByte, 0, byteTable, previous.length, tempByte.length);
            }
            else {
              byteTable = tempByte;
            }
            break;
          }
          case 2: {
            (goalRecord = new int[3])[0] = ((byte) stream.read());
            goalRecord[1] = -1;
            goalRecord[2] = stream.readInt();
            break;
          }
          case 3: {
            stream.skip(8L);
            break;
          }
          case 4: {
            // The product is at most 32767 * 1000, so it cannot overflow the int.
            timeValue = stream.readShort() * 1000;
            break;
          }
          case 10: {
            (goalRecord = new int[3])[0] = ((byte) stream.read());
            goalRecord[1] = ((byte) stream.read());
            goalRecord[2] = stream.readInt();
            break;
          }
          case 11: {
            int[] tempInt;
            (tempInt = new int[3])[0] = stream.readInt();
            tempInt[1] = stream.readInt();
            tempInt[2] = stream.readInt();
            if (readCount > 0) {
              int[] previous = triplets;
              triplets = new int[(readCount + 1) * 3];
              System.arraycopy(previous, 0, triplets, 0, previous.length);
              System.arraycopy(tempInt, 0, triplets, previous.length, tempInt.length);
            }
            else {
              triplets = tempInt;
            }
            break;
          }
          case 12: {
            stream.skip(4L);
            break;
          }
          case 13: {
            this.selRow = ((byte) stream.read());
            this.selCol = ((byte) stream.read());
            break;
          }
          default:
            break;
        }
      }
      stream.close();
      System.gc();
    }
    catch (Exception e) { }
    try
    {
      // Needs at least two consecutive opcode 0 records, since indices 4 and 5 are the first two
      // shorts of the second record. With fewer, the exception is caught below and every later
      // field keeps its reset value.
      this.backgroundFrameSet = ((byte) shortTable[0]);
      this.backgroundFrame = ((byte) shortTable[1]);
      this.boardFrameSet = ((byte) shortTable[4]);
      this.boardFrameBase = ((byte) shortTable[5]);
      if (this.mode == 0) {
        this.levelType = modeSequence[this.stageIndex];
        // triplets holds three values per stageIndex, and selection picks one of them.
        this.goalAmount = triplets[(3 * this.stageIndex + this.selection)];
        if (this.levelType == 0)
        {
          byte[] temp = byteTable;
          // Keeps only the first goalAmount pairs, so goalAmount 3 keeps 6 bytes. goalAmount is then
          // reset to 0.
          byteTable = new byte[this.goalAmount << 1];
          System.arraycopy(temp, 0, byteTable, 0, this.goalAmount << 1);
          this.goalAmount = 0;
        }
        else if (this.levelType == 6)
        {
          byte[] temp = byteTable;
          // Drops the two pairs before the final pair. Example with 10 bytes: the new array has 6,
          // bytes 0-3 are kept and bytes 8-9 move to 4-5.
          byteTable = new byte[byteTable.length - 4];
          System.arraycopy(temp, 0, byteTable, 0, byteTable.length - 2);
          System.arraycopy(temp, temp.length - 2, byteTable, byteTable.length - 2, 2);
        }
        else
        {
          byte[] tempbyte = byteTable;
          byteTable = new byte[byteTable.length - 4];
          // Drops the last two pairs.
          System.arraycopy(tempbyte, 0, byteTable, 0, byteTable.length);
        }
      }
      if (byteTable != null)
      {
        this.gemSpecs = new byte[byteTable.length >> 1][2];
        byte[][] pairs = new byte[byteTable.length >> 1][2];
        for (int i = 0; i < byteTable.length; i += 2)
        {
          byte[] pair;
          (pair = new byte[2])[0] = byteTable[i];
          pair[1] = byteTable[(i + 1)];
          pairs[(i >> 1)] = pair;
        }
        this.gemSpecs = pairs;
      }
      // An opcode 2 or 10 record overrides the mode 0 values above. Opcode 2 always sets targetGemType
      // to -1.
      if (goalRecord != null) {
        this.levelType = ((byte) goalRecord[0]);
        if ((this.variant == 1) && (hasAllFlags(this.levelType, 4))) {
          this.levelType = 3;
        }
        this.targetGemType = ((byte) goalRecord[1]);
        this.goalAmount = goalRecord[2];
      }
      if ((this.mode != 1) && (this.mode != 0)) {
        this.timeLimit = timeValue;
      }
      else
      {
        // Modes 0 and 1 get 30% more time, computed in long, so 60000 becomes 78000.
        this.timeLimit = (timeValue * 13L / 10L);
      }
      if (this.mode == 2)
      {
        // count the cells of each colour on the board
        byte[][] colourCounts = new byte[10][2];
        // Negative cells are empty and skipped. The table holds at most ten distinct values, and c
        // counts the rows in use.
        int c = 0;
        for (int row = 0; row < this.rows; row++)
        {
          for (int col = 0; col < this.cols; col++)
          {
            if (this.cellGems[row][col] >= 0)
            {
              boolean found = false;
              for (int n = 0; n < c; n++)
              {
                if (this.cellGems[row][col] == colourCounts[n][0])
                {
                  colourCounts[n][1] = ((byte) (colourCounts[n][1] + 1));
                  found = true;
                  break;
                }
              }
              if (!found)
              {
                colourCounts[c][0] = this.cellGems[row][col];
                colourCounts[c][1] = 1;
                c++;
              }
            }
          }
        }
        if (c > 0)
        {
          this.gemSpecs = new byte[c][2];
          for (int i = 0; i < c; i++) {
            this.gemSpecs[i][0] = colourCounts[i][0];
            this.gemSpecs[i][1] = colourCounts[i][1];
          }
        }
        // Mode 2 requires an opcode 2 or 10 record. levelType becomes 9 plus its first value, so
        // 0-3 map to 9-12.
        this.levelType = ((byte) (9 + goalRecord[0]));
        if (this.levelType == 9) {
          this.goalAmount = goalRecord[2];
        } else if (this.levelType == 10) {
          this.targetGemType = ((byte) goalRecord[1]);
          this.goalAmount = goalRecord[2];
        } else if (this.levelType == 11) {
          this.targetGemType = ((byte) goalRecord[1]);
          this.goalAmount = goalRecord[2];
        } else if (this.levelType == 12) {
          this.goalAmount = goalRecord[2];
        }
      }
      // Mode 3 always ends with levelType 13, whatever the records set.
      if (this.mode == 3) {
        this.levelType = 13;
      }
    }
    catch (Exception e)
    {
      System.out.println(new StringBuffer("exc in mapping :").append(e).toString());
    }
  }

  private void drawConfirmBox(Graphics2 graphics, int kind)
  {
    switch (kind)
    {
    case 6: 
      drawHighlightBox(graphics, 13, 517);
      return;
    case 7: 
      drawHighlightBox(graphics, 9, 612);
      return;
    case 8: 
      drawHighlightBox(graphics, 595, 612);
      return;
    case 9: 
      drawHighlightBox(graphics, 14, 15);
      return;
    default: 
      return;
    }
  }

  private void handleMenuInput()
  {
    if (Keys.isPressed(32770)) {
      this.optionMenuIndex = ((this.optionMenuIndex + 1) % this.cheatNames.length);
      return;
    }
    if (Keys.isPressed(513)) {
      // Adding the length before the modulo keeps the result non-negative, so 0 wraps to length -
      // 1.
      this.optionMenuIndex = ((this.optionMenuIndex + this.cheatNames.length - 1) % this.cheatNames.length);
      return;
    }
    if ((Keys.isPressed(4112)) || (Keys.isPressed(32)))
    {
      switch (this.optionMenuIndex) {
        case 0: {
          cheatOneMoveWin = !cheatOneMoveWin;
          return;
        }
        case 1: {
          if (hasAllFlags(this.levelType, 8192)) {
            this.playerScore += 5000;
          }
          return;
        }
        case 2: {
          this.coins += 10;
          return;
        }
        case 3: {
          cheatTimerStop = !cheatTimerStop;
          break;
        }
        default:
          break;
      }
      return;
    }
    if (Keys.isPressed(524352)) {
      applyState(6);
    }
  }

  private void drawBonusPanel()
  {
    // Leaving still draws this frame's panel.
    if (Keys.isPressed(524352)) {
      applyState(6);
    }
    TextRenderer.setFont(GameCore.fonts[0]);
    // The text starts two font heights above the screen centre.
    GameCore.scrollPanelWithNumber(this.infoLines, (GameCore.screenHeight >> 1) - (TextRenderer.getFontHeight() << 1), -1);
  }

  private void drawStoryPanel()
  {
    GameCore.scrollPanelWithNumber(this.dialogLines, Loadable.storyPanelHeight, 431);
    if ((Keys.isPressed(4112)) || (Keys.isPressed(32))) {
      GameCore.startAdventure(this.mode, this.worldIndex, this.levelIndex, (byte) -1);
    }
  }

	// Draws the left and right soft key labels in the bottom corners of the screen.
	private void drawSoftKeys() {
		FrameSet sheet = AssetTable.frameSets[0];
		byte leftKey = GameCore.selectionRow;
		byte rightKey = GameCore.selectionColumn;
		int baseHeight = sheet.getFrameHeight(0, 0);
		int iconSize = sheet.getFrameHeight(8, 0);
		int leftY = GameCore.screenHeight - baseHeight;
		// Key -1 draws nothing. 5 shows the counter, and values of 100 or more show frame 11 of
		// sprite 19 in place of digits. 7 shows the toggle state; any other key uses frame key +
		// 2.
		if (leftKey != -1) {
			if (leftKey == 5) {
				int counterHeight = sheet.getFrameHeight(7, 0);
				int counterY = GameCore.screenHeight - counterHeight;
				sheet.drawFrame(7, 0, counterY, 0);
				sheet.drawFrame(8, 3, counterY, 0);
				if (coins < 100) {
					GameCore.drawNumber(coins, iconSize + 3 + 2, counterY + 5);
				} else {
					AssetTable.frameSets[19].drawFrame(11, iconSize + 3 + 2, counterY + 5, 0);
				}
			} else if (leftKey == 7) {
				sheet.drawFrame(0, 0, leftY, 0);
				if (softKeyEnabled) {
					sheet.drawFrame(9, 0, leftY, 0);
				} else {
					sheet.drawFrame(10, 0, leftY, 0);
				}
			} else {
				sheet.drawFrame(0, 0, leftY, 0);
				sheet.drawFrame(leftKey + 2, 0, leftY, 0);
			}
		}
		int baseWidth = sheet.getFrameWidth(0, 0);
		int rightBaseHeight = sheet.getFrameHeight(0, 0);
		int rightY = GameCore.screenHeight - rightBaseHeight;
		if (rightKey != -1) {
			int rightX = GameCore.screenWidth - baseWidth;
			if (rightKey == 5) {
				int counterHeight = sheet.getFrameHeight(7, 0);
				int counterWidth = sheet.getFrameWidth(7, 0);
				int counterY = GameCore.screenHeight - counterHeight;
				sheet.drawFrame(7, GameCore.screenWidth, counterY, 1);
				int counterX = GameCore.screenWidth - counterWidth;
				sheet.drawFrame(8, counterX + 3, counterY, 0);
				if (coins < 100) {
					GameCore.drawNumber(coins, counterX + iconSize + 3 + 2, counterY + 5);
					return;
				}
				AssetTable.frameSets[19].drawFrame(11, counterX + iconSize + 3 + 2, counterY + 5, 0);
				return;
			}
			if (rightKey == 7) {
				sheet.drawFrame(1, rightX, rightY, 0);
				if (softKeyEnabled) {
					sheet.drawFrame(9, rightX, rightY, 0);
					return;
				}
				sheet.drawFrame(10, rightX, rightY, 0);
				return;
			}
			sheet.drawFrame(1, rightX, rightY, 0);
			sheet.drawFrame(rightKey + 2, rightX, rightY, 0);
		}
	}

	public static long currentMillis() {
		return resourceIndex<1?0:System.currentTimeMillis();
	}

	public static InputStream getResourceStream(Class cls, String path) {
		if (resourceIndex >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(path);
			}
			// Without a class, a leading "/" makes the name absolute; otherwise it would resolve
			// relative to java.lang.
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			return "".getClass().getResourceAsStream(path);
		}
		return null;
	}

	// RC4 key schedule
	private void initKeyState(byte[] key) {
		for (int i = 0; i < 256; i++) {
			this.keyStates[i] = (byte) i;
		}
		int stateIndex = 0;
		for (int i = 0; i < 256; i++) {
			int keyIndex = i % key.length;
			// Bytes are signed, but the & 0xFF masks the sum so the index wraps correctly modulo
			// 256 either way.
			stateIndex = (stateIndex + this.keyStates[i] + key[keyIndex]) & 0xFF;
			byte tmp = this.keyStates[i];
			this.keyStates[i] = this.keyStates[stateIndex];
			this.keyStates[stateIndex] = tmp;
		}
		// keyPressed and keyReleased hold the RC4 i and j between crypt calls. Resetting them here
		// restarts the keystream.
		this.keyPressed = 0;
		this.keyReleased = 0;
	}

	private static final int hashString(String s) {
		byte[] bytes = s.getBytes();
		int hash = 147;
		try {
			for (int i = bytes.length; i > 0;) {
				// Walks bytes from last to first; * binds before ^. Signed bytes sign-extend
				// before the XOR, and overflow wraps. An empty string returns 147.
				hash = hash * 147 ^ bytes[--i];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	// Reverses the simple per-character string encoding.
	private String obfu(String s) {
		char[] c = new char[s.length()];
		s.getChars(0, s.length(), c, 0);
		int x = (char) 0;
		for (int len = 0; len < c.length; len++) {
			// Parsed as (c - 1) ^ index, so each character's key depends on its position.
			c[len] = (char) (c[len] - 1 ^ x++);
		}
		return new String(c);
	}

	// RC4 keystream applied to the input
	private void crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
		int i = keyPressed;
		int stateIndex = keyReleased;
		int inputIndex;
		int outputIndex;
		for (int k = 0; k<length; k++) {

			i = (i + 1) & 0xFF;
			stateIndex = (stateIndex + this.keyStates[i]) & 0xFF;
			byte tmp = this.keyStates[i];
			this.keyStates[i] = this.keyStates[stateIndex];

			this.keyStates[stateIndex] = tmp;
			inputIndex = inputOffset + k;
			outputIndex = outputOffset + k;
			output[outputIndex] = (byte) (input[inputIndex] ^ this.keyStates[(this.keyStates[i] + this.keyStates[stateIndex]) & 0xFF]);
		}
		// Saving i and j lets a later crypt call continue the same keystream.
		this.keyPressed = i;
		this.keyReleased = stateIndex;
	}

	// SHA-1 initial state
	private final void resetHash() {
		this.keyHeld = 1732584193;
		this.pointerX = 0xEFCDAB89;
		this.pointerY = 0x98BADCFE;
		this.screenWidth = 271733878;
		this.screenHeight = 0xC3D2E1F0;
		this.lastPaint = 0L;
		this.paintCount = 0;
		this.chunk = new byte[64];
		this.pixels = new int['P'];
	}

	private static void writeInt(byte[] dst, int offset, int value) {
		dst[offset] = (byte) (value >>> 24);
		dst[(offset + 1)] = (byte) (value >>> 16);
		dst[(offset + 2)] = (byte) (value >>> 8);
		dst[(offset + 3)] = (byte) value;
	}

	// SHA-1 compression of one 64-byte block
	private void processBlock(byte[] block, int offset) {
		int[] words = this.pixels;
		for (int i = 0; i < 16; i++) {
			// The first byte needs no mask, since << 24 pushes its sign bits out of the int.
			words[i] = ((block[offset] << 24) | ((block[(offset + 1)] & 0xFF) << 16) 
					| ((block[(offset + 2)] & 0xFF) << 8) | (block[(offset + 3)] & 0xFF));
			offset += 4;
		}
		for (int i = 16; i < 80; i++) {
			words[i] = (words[(i - 3)] ^ words[(i - 8)] ^ words[(i - 14)] ^ words[(i - 16)]);
			words[i] = (words[i] << 1 | words[i] >>> 31);
			
		}
		int a = this.keyHeld;
		int b = this.pointerX;
		int c = this.pointerY;
		int d = this.screenWidth;
		int e = this.screenHeight;
		int i = 0;
		while (i < 20) {
			int t = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + words[(i++)] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		while (i < 40) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[(i++)] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		while (i < 60) {
			int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[(i++)] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		while (i < 80) {
			int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[(i++)] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		this.keyHeld += a;
		this.pointerX += b;
		this.pointerY += c;
		this.screenWidth += d;
		this.screenHeight += e;
		// lastPaint counts message bits: 512 per 64-byte block.
		this.lastPaint += 512L;
	}

	private final void finishHash(byte[] output, int offset) {
		if (this.chunk != null) {
			int bufferLength = this.paintCount;
			int i = 56;
			// Bit length is the processed blocks plus the buffered bytes times 8. Example: 3
			// buffered bytes after one block gives 512 + 24 = 536.
			long bitLength = this.lastPaint + (bufferLength << 3);
			this.chunk[(bufferLength++)] = Byte.MIN_VALUE;
			// With more than 56 bytes used, the 8-byte length no longer fits, so one extra
			// zero-padded block is processed first.
			if (bufferLength > 56) {
				while (bufferLength < 64) {
					this.chunk[(bufferLength++)] = 0;
				}
				processBlock(this.chunk, 0);
				bufferLength = 0;
			}
			while (bufferLength < i) {
				this.chunk[(bufferLength++)] = 0;
			}
			i = 60;
			writeInt(this.chunk, i - 4, (int) (bitLength >> 32));
			writeInt(this.chunk, i, (int) bitLength);
			processBlock(this.chunk, 0);
			// Buffers are dropped after finishing. A repeat call only rewrites the final state,
			// and updateHash needs resetHash before reuse.
			this.chunk = null;
			this.pixels = null;
		}
		writeInt(output, offset, this.keyHeld);
		writeInt(output, offset + 4, this.pointerX);
		writeInt(output, offset + 8, this.pointerY);
		writeInt(output, offset + 12, this.screenWidth);
		writeInt(output, offset + 16, this.screenHeight);
	}

	private final byte[] digest() {
		byte[] output = new byte[20];
		finishHash(output, 0);
		return output;
	}

	private final void updateHash(byte[] data, int offset, int length) {
		int i;
		// Fill a partial buffer first. If the new bytes still fall short of a block, they are all
		// appended by the copy below.
		if (this.paintCount > 0) {
			i = 64 - this.paintCount;
			if (length >= i) {
				System.arraycopy(data, offset, this.chunk, this.paintCount, i);
				processBlock(this.chunk, 0);
				this.paintCount = 0;
				offset += i;
				length -= i;
			}
		}
		while (length >= 64) {
			processBlock(data, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(data, offset, this.chunk, this.paintCount, length);
		this.paintCount += length;
	}

	public static Displayable getCurrentDisplayable() {
		Displayable d = Display.getDisplay(midlet).getCurrent();
		if(d==null)
			return null;
		return resourceIndex<1?null:Display.getDisplay(midlet).getCurrent();
	}

	private void enableRender() {
		resourceIndex++;
	}

	private static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16
				| (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF);
	}

	// Decrypts a payload (version byte, salt, RC4 body) and verifies its trailing SHA-1.
	private byte[] decryptData(byte[] key, byte[] enc) {
		// Layout: byte 0 must equal displayMode (2), bytes 1-7 are salt, the rest is RC4
		// ciphertext. 36 is the minimum: 8 header bytes, then an 8-byte inner header and a 20-byte
		// SHA-1 trailer inside the plaintext.
		int length = enc.length;
		if ((length < 36) || (enc[0] != displayMode)) {
			throw new IllegalArgumentException();
		}
		resetHash();
		// RC4 key is SHA-1(salt + key), so the keystream differs per salt even with the same key.
		updateHash(enc, 1, 7);
		updateHash(key, 0, key.length);
		initKeyState(digest());
		byte[] opengl2 = new byte[length - 8];
		crypt(enc, 8, opengl2, 0, length - 8);
		// A second reset is required because finishHash drops the buffers; the check hash covers
		// the 8 header bytes plus all plaintext before the 20-byte trailer.
		resetHash();
		updateHash(enc, 0, 8);
		updateHash(opengl2, 0, length - 28);
		byte[] hash = digest();
		for (int i = 0; i < 20; ++i) {
			if (hash[i] != opengl2[(length - 28 + i)]) {
				throw new IllegalArgumentException();
			}
		}
		// The inner header is a big-endian length, then a word that must be -1. The copy takes
		// length-36 bytes, so dataLength below that makes arraycopy throw; above it leaves
		// trailing zeros.
		int dataLength = readInt(opengl2, 0);
		int reserved = readInt(opengl2, 4);
		byte[] resultData = new byte[dataLength];
		if (reserved != -1) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(opengl2, 8, resultData, 0, length - 36);
		return resultData;
	}

	private byte[] loadKey() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(obfu("89212g?f").getBytes(), 0, key, 0, 8);
			System.arraycopy(obfu("2ab45266").getBytes(), 0, key, 8, 8);
			return decryptData(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	private void loadResources() {
		try {
			data = loadKey();
			int offset = 0;
			for (int i = 0; i < cachedStrings.length; ++i) {
				// The first 80 bytes hold packed big-endian values, one per resource name. The
				// image data starts at byte 80.
				cachedStrings[i] = ((data[offset] & 0xFF) << 24 | (data[(offset + 1)] & 0xFF) << 16 
						| (data[(offset + 2)] & 0xFF) << 8 | data[(offset + 3)] & 0xFF) + "";
				offset += 4;
			}
			backgroundImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (backgroundImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	private static final void DrawEffect(Graphics g, String str, int x, int y) {
		// Four black copies offset by one pixel give a 1-pixel outline under the white text.
		// Anchor 20 is TOP | LEFT.
		g.setColor(0);
		g.drawString(str, x, y - 1, 20);
		g.drawString(str, x - 1, y, 20);
		g.drawString(str, x + 1, y, 20);
		g.drawString(str, x, y + 1, 20);
		g.setColor(16777215);
		g.drawString(str, x, y, 20);
	}

	public GameCanvas(MIDlet midlet){
		GameCanvas.midlet = midlet;
		this.tickCount = 64;
		this.tickTime = 2048L;
		this.startTime = 0L;
		loadResources();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		// Time counts only while shown, 64 per frame up to 2048, so 32 shown frames. Each frame
		// sleeps to fill 64 ms. startTime ends at 2048, which the check methods subtract.
		while (startTime < tickTime) {
			if (isShown()) {
				long currentTime = System.currentTimeMillis();
				tickFrame();
				repaint();
				serviceRepaints();
				int remaining = (int) (System.currentTimeMillis() - currentTime);
				if (remaining < tickCount) {
					try {
						Thread.sleep(tickCount - remaining);
					} catch (Exception e) {
					}
				}
				startTime += tickCount;
			}
		}
		// After this, currentMillis, getResourceStream and getCurrentDisplayable stop returning 0
		// or null, and paint stops drawing.
		enableRender();
		try {
			startMidlet();
		} catch (Exception e) {
		}
	}

	public void startMidlet() throws Exception
	{
		((SDKMIDlet) midlet)._a_a();
		((SDKMIDlet) midlet)._b_b();
	}

	private void tickFrame() {
		
	}

	public void start(){
		Thread gt = new Thread(this);
		gt.start();
	}

	public void paint(Graphics g) {
		if(resourceIndex<1) {
			// Decodes one name per frame, 20 in all. The 32 frames of the wait loop leave time to
			// finish before the checks read entries 2, 5 and 19.
			if (stringOffset < 20) {
				cachedStrings[stringOffset] = obfu(cachedStrings[stringOffset]);
				++stringOffset;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			if (backgroundImage != null) {
				// Anchor 3 is HCENTER | VCENTER, centring the image on screen.
				g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}
	}

	// True when the decoded value no longer matches its stored check value.
	public static boolean checkSeedPart19() {
		return integrityLongTenth != hashString(cachedStrings[19]) - startTime;
	}

	/**
	 * Same mismatch test for entry 2. Like the others, it expects startTime to have reached its
	 * final value.
	 */
	public static boolean checkSeedPart2() {
		return integrityIntSecond != hashString(cachedStrings[2]) - startTime;
	}

	public static boolean checkSeedPart5() {
		return integrityLongThird != hashString(cachedStrings[5]) - startTime;
	}
}
