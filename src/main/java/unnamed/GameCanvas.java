package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game screen holding board, scoring and menu state. Lookup tables are static and shared by all
 * instances, and the per-game fields are reset in the constructor and by the load and begin
 * methods.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private boolean started;
    private static short[] tileFlagTable;
    private static int[] objectFlagTable;
    private static byte[] levelParamTable;
    private static short[][] characterResources;
    private static short[] itemResources;
    private static short[][] enemyResources;
    private short[] stageMusicIds;
    private static byte[] modeSequence;
    private static short[] levelResources;
    private byte mode;
    private byte colorA;
    private byte cursorIndex;
    private byte variant;
    private byte stageIndex;
    private byte selection;
    private byte slot;
    private boolean dirty;
    private int moveLimit;
    private byte frameIndex;
    private byte direction;
    private byte actionKind;
    private byte difficultyTier;
    private byte cursorY;
    private byte blinkPhase;
    private int stepCounter;
    private int sceneImageId;
    private int sceneMusicId;
    private int sceneTilesId;
    private int countdown;
    private long timeLimit;
    static int totalScore;
    static int totalCoins;
    private Gem[][] cells;
    private byte[][] cellStates;
    private int[][] cellValues;
    private int rows;
    private int cols;
    private int[] rowCounts;
    private byte[][] boardLayout;
    private byte[] buffer;
    private int scrollOffset;
    private int phase;
    private int cursorX;
    private int selectedIndex;
    private int bankIndex;
    private byte pendingAction;
    private int moveCount;
    private byte dropDirection;
    private int gaugeLevel;
    private int timeBonus;
    private int extraLife;
    private int chainLength;
    private int comboCount;
    private int comboTimer;
    private int hits;
    private int cascadeCount;
    private int score;
    private int bonusScore;
    private int penalty;
    private int initialTime;
    private int touchRow;
    private int touchCol;
    private int dragX;
    private int dragY;
    private long[][] highScores;
    private Effect activeEffect;
    private Effect queuedEffect;
    private boolean animating;
    private byte moveType;
    private boolean busy;
    private boolean noHint;
    private boolean paused;
    private boolean active;
    private static int lastKeyCode;
    private static int keyRepeatCount;
    private int[] keyCodes;
    private int[] keyRepeats;
    private long lastTime;
    private long frameTime;
    private long elapsedTime;
    private long pauseTime;
    private int frameCounter;
    private int nextState;
    private long baseSeed;
    private byte speedTier;
    private int cursorCol;
    private int selRow;
    private int selCol;
    private int targetRow;
    private int targetCol;
    private int swapRow;
    private int swapCol;
    private byte swapDirection;
    private byte swapStage;
    private int anchorX;
    private int anchorY;
    private int flashCounter;
    private int cellOffset;
    private int blankCount;
    private int baseScore;
    private boolean gameOver;
    private int bonusBase;
    private int animStage;
    private int animMode;
    private int targetScore;
    private int tileCount;
    private int scoreBeforeClear;
    private int gemsCleared;
    private int lastKey;
    private int lastTouchX;
    private int idleCount;
    private int markedCount;
    private int bonusCount;
    private int countdownFrames;
    private byte animTick;
    private byte animFrame;
    private long animStartTime;
    private long lastUpdateTime;
    private long idleStartTime;
    private byte animType;
    private Crocodile actor;
    private Crocodile rival;
    private int boardWidth;
    private int boardHeight;
    private int boardLeft;
    private int boardTop;
    private int chain;
    private int chainBonus;
    private int seedMillis;
    private int panelHeight;
    public static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private boolean bonusPending;
    private boolean bonusGiven;
    private int bonusOffset;
    private int delayStep;
    private int targetLifeGems;
    private int levelTarget;
    private int levelGoalCount;
    private boolean saveGeneratedGems;
    private int optionIndex;
    private int optionCount;
    private static int[] hintCosts;
    private static int[] hintCounts;
    private int helpX;
    private int helpY;
    private int helpPage;
    private com.ea.sdk.Text titleText;
    private static int[] bonusIcons;
    private static int[] bonusValues;
    private boolean dailyChallenge;
    private Crocodile companion;
    private byte companionState;
    private int capturedValue;
    private long localTimeTotal;
    private boolean timerStopped;
    private long timerStopTime;
    private int[] dropColumns;
    private int[] dropRows;
    private boolean musicOn;
    private static final int[] menuIds;
    private int[] bonusItemIds;
    private String[] bonusNames;
    private static boolean autoLevel;
    private static boolean musicLoaded;
    private int menuFirst;
    private int menuLast;
    private com.ea.sdk.Text textBuffer;
    private com.ea.sdk.Text timeText;
    private short[] menuItems;
    private short[] hudLayout;
    private com.ea.sdk.Text hintText;
    private int hintLine;
    private short[] infoTiles;
    private boolean hintShown;
    private boolean infoShown;
    private com.ea.sdk.Sprite backBuffer;
    private com.ea.sdk.Graphics2 backBufferGraphics;
    private int[] markedBits;
    private int[] matchRowMask;
    private int chainCounter;
    private int gridLeft;
    private int gridTop;
    private int gridRight;
    private int gridBottom;
    private int hoverRow;
    private int hoverCol;
    private int hintDirection;
    private int hintTimer;
    private int fallDelay;
    private boolean fallPending;
    private int endState;
    private com.ea.sdk.Text messageText;
    private short[] iconTiles;
    private int iconCount;
    private short[] bonusTiles;
    private int bonusTileCount;
    private short[] statusTiles;
    private static int enabledFeatures;
    static int unlockedFeatures;
    private static int featureCount;
    private static boolean featuresLoaded;
    private static int lastFeature;
    private static com.ea.sdk.Text statusText;
    private boolean canPlayAnim;
    private int savedX;
    private int messageY;
    private int facing;
    private int animId;
    private int animFrameStep;
    private int anchorOffsetX;
    private int anchorOffsetY;
    private int phaseTimer;
    private int cellCol;
    private int cellRow;
    private int directionMask;
    private int fallSpeed;
    private int listHeight;
    private boolean blinking;
    private int blinkCounter;
    private static int levelNumber;
    private static int worldNumber;
    private int[][] drops;
    private int dropCount;
    private static int tutorialStep;
    private com.ea.sdk.Text buttonLabel;
    private com.ea.sdk.Text buttonHint;
    private static int bestCombo;
    private int lastScore;
    private short[] rankThresholds;
    private short[] scoreTable;
    private short[] multiplierTable;
    private short[] bonusTable;
    private short[] speedTable;
    private int goalLifeGems;
    private int currentLevel;
    private int maxTime;
    private int totalObstacles;
    private int pendingRefresh;
    private static Profile profile;
    private int[] colorPalette;
    private int dazzleColors;
    private int dazzleIndex;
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
        tileFlagTable = new short[]{8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
        objectFlagTable = new int[]{15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305,
                305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
        levelParamTable = new byte[]{3, 64, 5, 32, 19, 8, 3, 3, 3};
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
        totalScore = 0;
        totalCoins = 0;
        lastKeyCode = 0;
        keyRepeatCount = 0;
        soundEnabled = false;
        vibrationEnabled = false;
        hintCosts = new int[]{432, 607, 608, 434, 478, 479, 480, 481, 482, 483, 435};
        hintCounts = new int[11];
        bonusIcons = new int[]{337, 340, 343, 334};
        bonusValues = new int[11];
        menuIds = new int[]{10, 516, 13, 57, 58, 595, 9};
        enabledFeatures = 0;
        unlockedFeatures = 0;
        featureCount = 0;
        featuresLoaded = false;
        lastFeature = -1;
        levelNumber = 0;
        worldNumber = 0;
        tutorialStep = 0;
        bestCombo = 0;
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
        this.started = false;
        this.stageMusicIds = new short[]{152, 153, 154, 155};
        this.mode = -1;
        this.colorA = -1;
        this.cursorIndex = -1;
        this.variant = -1;
        this.stageIndex = -1;
        this.selection = -1;
        this.slot = -1;
        this.dirty = false;
        this.moveLimit = -1;
        this.timeLimit = 0L;
        this.rows = 0;
        this.cols = 0;
        this.scrollOffset = 0;
        this.selectedIndex = -1;
        this.moveCount = 0;
        this.dropDirection = 0;
        this.timeBonus = 0;
        this.extraLife = 0;
        this.chainLength = 0;
        this.comboCount = 0;
        this.comboTimer = 0;
        this.hits = 0;
        this.cascadeCount = 0;
        this.score = 0;
        this.bonusScore = 0;
        this.penalty = 0;
        this.initialTime = -5;
        this.touchRow = 0;
        this.touchCol = 0;
        this.activeEffect = null;
        this.queuedEffect = null;
        this.animating = false;
        this.moveType = -1;
        this.busy = false;
        this.noHint = false;
        this.keyCodes = new int[]{43, 46, 44};
        this.keyRepeats = new int[]{3, 3, 6};
        this.nextState = 0;
        this.animStage = 0;
        this.animMode = 0;
        this.lastKey = -1;
        this.lastTouchX = -1;
        this.idleCount = -1;
        this.boardWidth = 0;
        this.boardHeight = 0;
        this.boardLeft = 0;
        this.boardTop = 0;
        this.chain = 0;
        this.chainBonus = 0;
        this.seedMillis = 0;
        this.panelHeight = 0;
        this.bonusPending = false;
        this.bonusOffset = 0;
        this.delayStep = 0;
        this.saveGeneratedGems = false;
        this.optionIndex = -1;
        this.optionCount = -1;
        this.helpX = 0;
        this.helpY = 0;
        this.helpPage = 0;
        this.dailyChallenge = false;
        this.capturedValue = 0;
        this.timerStopTime = 0L;
        this.musicOn = false;
        this.bonusItemIds = new int[]{23, 24, 476};
        this.bonusNames = new String[]{"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
        this.menuFirst = 0;
        this.menuLast = 0;
        this.textBuffer = new com.ea.sdk.Text();
        this.timeText = new com.ea.sdk.Text();
        this.menuItems = null;
        this.hintText = null;
        this.infoTiles = null;
        this.hintShown = false;
        this.infoShown = false;
        this.backBuffer = null;
        this.backBufferGraphics = null;
        this.markedBits = new int[8];
        this.chainCounter = 0;
        this.gridLeft = 4;
        this.gridTop = 4;
        this.gridRight = 4;
        this.gridBottom = 4;
        this.hoverRow = -1;
        this.hoverCol = -1;
        this.hintDirection = 0;
        this.hintTimer = 0;
        this.fallDelay = 5;
        this.fallPending = false;
        this.endState = -1;
        this.canPlayAnim = true;
        this.savedX = 0;
        this.messageY = Loadable.textY;
        this.facing = 1;
        this.animId = -1;
        this.animFrameStep = 1;
        this.anchorOffsetX = 0;
        this.anchorOffsetY = 0;
        this.phaseTimer = 0;
        this.cellCol = 0;
        this.cellRow = 0;
        this.directionMask = 0;
        this.fallSpeed = 7;
        this.listHeight = 70;
        this.blinking = false;
        this.blinkCounter = 0;
        // Only the outer array is allocated, so each of the 10 inner arrays stays null until one
        // is assigned.
        this.drops = new int[10][];
        this.dropCount = 0;
        this.buttonLabel = null;
        this.buttonHint = null;
        this.lastScore = 0;
        this.rankThresholds = new short[]{100, 60, 30, 10, 5, 3, 2, 1};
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
        this.scoreTable = _scoreTable;
        this.multiplierTable = new short[]{50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800};
        this.bonusTable = new short[]{1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        this.speedTable = new short[]{-1, -2, 597, -2, 467, -2, 597, -2, 468, -2, 597, -2, 469, -2, 597, -1, 470, -1, 597, -1, 471,
                -1, 597, -1, 472, -1, 597, -1, 473};
        this.goalLifeGems = 0;
        this.currentLevel = 0;
        this.maxTime = 40;
        this.totalObstacles = Loadable.bottom;
        this.pendingRefresh = 0;
        this.colorPalette = new int[]{131072, 131072, 2048, 512, 8192, 1024, 131072};
        // This is the palette length, 7, so it must be kept in step if colorPalette changes.
        this.dazzleColors = this.colorPalette.length;
        this.dazzleIndex = 0;
        this.messageText = new com.ea.sdk.Text("");
        statusText = new com.ea.sdk.Text("");
        // The back buffer is sized from GameCore's screen dimensions at construction and is not
        // resized here afterwards.
        this.backBuffer = com.ea.sdk.TextRenderer.loadString(GameCore.screenWidth, GameCore.screenHeight);
        this.backBufferGraphics = this.backBuffer.getGraphics();
        // This is the last step, so the state entered here sees every field already initialised
        // above.
        this.applyState(1);
    }

    /**
     * Loads level-mode settings. The slot selects the level resource, and stageIndex must lie in
     * 0..3 for stageMusicIds. selection must lie in 0..2 because it indexes the three targets
     * outside the try block, so a bad value throws to the caller.
     */
    public final void loadLevel(byte mode, byte stageIndex, byte selection, byte slot) {
        this.mode = mode;
        this.stageIndex = stageIndex;
        this.selection = selection;
        this.slot = slot;
        this.cursorIndex = slot;
        // -1 keeps colour-based branches written for scene mode from matching in level mode.
        this.colorA = -1;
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
        this.sceneMusicId = this.stageMusicIds[stageIndex];
        // Level mode has no scene image, and its tiles id is fixed rather than read from the
        // resource.
        this.sceneImageId = -1;
        this.sceneTilesId = 436;
    }

    /**
     * Reads scene image, music and tiles ids from the first tag-3 record of the chosen resource.
     * If no tag-3 record exists, or reading fails, the three fields keep whatever values they held
     * before.
     */
    public final void loadScene(byte mode, byte colorA, byte cursorIndex, byte variant) {
        this.mode = mode;
        this.colorA = colorA;
        this.cursorIndex = cursorIndex;
        this.variant = variant;
        switch (mode) {
            case 1:
                try {
                    // Each cursorIndex owns four entries. Variant 2 picks the entry at offset 2
                    // and every other variant picks offset 1. For example, cursorIndex 3 with
                    // variant 2 gives index 14. colorA must lie in 0..4, and row 0 holds 24
                    // entries, so cursorIndex there may be at most 5.
                    int clip = this.variant == 2 ? 2 : 1;
                    com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(characterResources[this.colorA][(this.cursorIndex << 2) + clip]);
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
                        // A tag-3 record holds 2 leading bytes followed by the image, music and
                        // tiles ids, in that order.
                        in.skip(2L);
                        this.sceneImageId = in.readShort();
                        // For this one colour and variant the stored music id is skipped and
                        // replaced by a fixed id, so the read position still lands on the tiles
                        // id.
                        if (this.colorA == 2 && this.variant == 1) {
                            in.skip(2L);
                            this.sceneMusicId = 613;
                        } else {
                            this.sceneMusicId = in.readShort();
                        }
                        this.sceneTilesId = in.readShort();
                        break;
                    }
                    in.close();
                    System.gc();
                    // Modes 1 and 2 return here, so the sceneImageId reset that follows mode 3
                    // never applies to them.
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2:
                try {
                    // Enemy entries come in groups of three per cursorIndex. An 18-entry row
                    // allows cursorIndex 0..5.
                    com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(enemyResources[this.colorA][this.cursorIndex * 3]);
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
                        this.sceneImageId = in.readShort();
                        this.sceneMusicId = in.readShort();
                        this.sceneTilesId = in.readShort();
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
                    // Item entries come in pairs per cursorIndex. The 24-entry table allows
                    // cursorIndex 0..11.
                    com.ea.sdk.ResourceStream in = new com.ea.sdk.ResourceStream(itemResources[this.cursorIndex << 1]);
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
                        this.sceneImageId = in.readShort();
                        this.sceneMusicId = in.readShort();
                        this.sceneTilesId = in.readShort();
                        break;
                    }
                    in.close();
                    System.gc();
                } catch (Exception e) {
                }
                // This runs whether the read succeeded or failed, so item scenes always end with
                // no scene image, while the music and tiles ids read above are kept.
                this.sceneImageId = -1;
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
        this.endState = -1;
        tutorialStep = 0;
        enabledFeatures = 0;
        // The first two tests are implied by the third, so features are set only in mode 1 and
        // every other mode keeps enabledFeatures at 0.
        if (this.mode != 3 && this.mode != 0 && this.mode == 1) {
            if (this.colorA == 0 && this.variant == 0 && this.cursorIndex == 0) {
                enabledFeatures = 6398;
                // Clearing mask 0xfe drops bits 1 to 7 of unlockedFeatures and keeps bit 0 and
                // every bit from 8 up.
                unlockedFeatures &= ~0xfe;
            } else {
                enabledFeatures = 4185600;
            }
        }
        this.applyState(2);
    }

    private void restart() {
        this.beginPlay();
        // This runs after beginPlay has entered state 2, so anything that state did to moveCount
        // is overwritten with 0 before startLevel.
        this.moveCount = 0;
        this.startLevel();
    }

    public final void handleInterrupt() {
        // Interrupts are ignored in every phase except 4.
        if (this.phase == 4) {
            this.applyState(6);
        }
    }
}
