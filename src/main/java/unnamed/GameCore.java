/*
 * Runs the game's top-level loop for the SDK's app listener: init loads saved progress and text
 * resources, then update and paint act on a state code that goes from the timed intro (26),
 * through a one-frame step (0), to the main menu (1) and play (2), with setState releasing and
 * building the screen objects. The player's progress lives in static bit masks, star slots and
 * score arrays, which saveState packs into a fixed-order byte record and init reads back in the
 * same order. Static helpers used by other screens draw digits, gauges, scrolling text panels and
 * a bottom ticker, play ranked sounds and hand out values from shuffle bags. The panel helpers
 * share scroll fields, so a wrap method must run before drawPanelCore and scrollPanel are used on
 * the same text.
 */
package unnamed;

import com.ea.sdk.AppListener;
import com.ea.sdk.Graphics2;
import com.ea.sdk.Keys;
import com.ea.sdk.ResourceLoader;
import com.ea.sdk.ResourceStream;
import com.ea.sdk.SoundPlayer;
import com.ea.sdk.Sprite;
import com.ea.sdk.Text;
import com.ea.sdk.TextRenderer;
import com.ea.sdk.VolumeControl;

import java.util.Random;

import javax.microedition.lcdui.Font;

/**
 * Nearly all state is static. The single instance made with the canvas owns only the two intro
 * images and the intro flag, and it is passed to SoundPlayer as the resource loader.
 */
public final class GameCore implements AppListener, ResourceLoader {
    /**
     * Set by every key press and cleared by pause.
     */
    static boolean keyHandled = false;
    /**
     * These defaults hold only until the first update, which copies the canvas size into them.
     */
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static Keys canvas;
    /**
     * Filled in init with seven slots that all hold the same small plain system font, so the font
     * indices passed to the text helpers currently choose equal fonts.
     */
    public static Object[] fonts;
    static Random random = new Random();

    private static MainMenuScreen menu = null;
    private static GameCanvas adventure = null;

    /**
     * 26 is the timed intro, 0 a one-update step into the menu, 1 the menu and 2 play; init starts
     * from -1.
     */
    private static int state;

    /**
     * A negative value means no update has run yet, so the first update measures a zero interval.
     */
    private static long lastTime = -1L;

    public static boolean paused = false;
    /**
     * -1 means no selection; every setState call resets both coordinates to -1.
     */
    public static byte selectionRow = -1;
    public static byte selectionColumn = -1;
    private static boolean musicOn;

    private static boolean sfxOn = true;
    private static int language;
    private static int saveSlot = 1;

    /**
     * saveState fills exactly 260 bytes: 16 bytes of settings and masks, 20 of star slots, 140 of
     * region scores, 24 of stage scores, 44 of best times, 12 for coins, unlock bits and tips, 2
     * for star bits and 2 badge bytes.
     */
    private static byte[] saveBuffer = new byte[260];
    /**
     * One cursor is shared by the read and write helpers. saveState rewinds it to 0, and the reads
     * in init start from its initial 0.
     */
    private static int saveOffset = 0;
    /**
     * -1 in a slot means no value yet; resetProgress fills every slot with -1.
     */
    public static int[] bestTimes = new int[11];

    /**
     * These -1 values only last until init calls resetProgress.
     */
    private static byte hintCount = -1;
    /**
     * Bit r is set by unlockRegion once all six piece bits of row r are set.
     */
    private static byte pieceRowMask = -1;
    /**
     * Bit r is set for row 0 by resetProgress and for row r+1 when setFlag completes row r on tier
     * 0.
     */
    private static byte badgeMask = -1;
    /**
     * One mask per row 0 to 4, with bit c marking piece c; setPieceBit and hasPieceBit choose the
     * mask by row.
     */
    private static byte pieceMaskA = -1;
    private static byte pieceMaskB = -1;
    private static byte pieceMaskC = -1;
    private static byte pieceMaskD = -1;
    private static byte pieceMaskE = -1;

    /**
     * Groups 0, 1 and 2 of isFlagSet read masks A, B and C; bit w marks world w.
     */
    private static byte tierMaskA = -1;
    private static byte tierMaskB = -1;
    private static byte tierMaskC = -1;

    public static short lastScore = 0;
    /**
     * Two entries per level, laid out by scoreIndex, with 35 levels giving 70 entries.
     */
    private static short[] regionScores;
    private static short[] stageScores;
    private static int coins = -1;
    private static int unlockBits = -1;
    /**
     * Set bit by bit through setStarBit, which saves the record each time.
     */
    private static short starBits = -1;

    /**
     * Three pairs of bits: setBadge uses bits 0 and 1 for badge 1, bits 2 and 3 for badge 2, and
     * bits 4 and 5 for badge 3.
     */
    private static byte badgeBits = -1;

    public static int languageCount = 0;
    /**
     * First visible wrapped line, counted from 1. layoutText resets it, scrollPanel moves it, and
     * drawPanelCore reads it.
     */
    private static int cursor = 0;
    private static boolean scrollable = false;
    /**
     * trackLength is in pixels, scrollStep in tenths of a pixel and scrollOffset in pixels below
     * the panel's text top.
     */
    private static int trackLength = 0;
    private static int scrollStep = 0;
    private static int scrollOffset = 0;

    /**
     * modeType, questWorld and variant choose which list of codes loadLevelData unlocks.
     */
    private static byte modeType = -1;
    private static byte questWorld = -1;
    private static byte puzzleWorld = -1;
    private static byte variant = -1;

    public static byte returnState = -1;
    public static int menuIndex = -1;
    public static int menuFocus = -1;

    /**
     * Bit values for world indices 0 to 4.
     */
    private static final int[] powersOf2a = { 1, 2, 4, 8, 16 };
    /**
     * Bit values for level or piece indices 0 to 7.
     */
    private static final int[] powersOf2b = { 1, 2, 4, 8, 16, 32, 64, 128 };
    /**
     * levelLimit(row, 1) reads column 0, the level count of each of the five rows (35 in total),
     * and levelLimit(row, 2) reads column 1, which is 6 for every row.
     */
    private static int[][] levelLimits = { { 6, 6 }, { 7, 6 }, { 7, 6 }, { 7, 6 }, { 8, 6 } };

    /**
     * Indexed [tier][row]; bit c marks level c. Only tiers 0 and 2 are written to the save record.
     */
    private static short[][] starSlots = { { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 } };

    /**
     * Resource id of each quest world's level data, indexed by questWorld in loadLevelData.
     */
    private static final int[] worldResources = { 233, 252, 274, 296, 318 };
    private static SoundPlayer soundPlayer;
    private Sprite titleImage;
    private Sprite subtitleImage;

    /**
     * Index into sounds of the last sound started, or -1 before any sound has played.
     */
    private static int lastSound = -1;
    /**
     * {sound id, rank} pairs; see playSound.
     */
    private static short[][] sounds = { { 9, 2 }, { 10, 0 }, { 11, 0 }, { 12, 2 }, { 13, 2 }, { 14, 0 }, { 15, 1 }, { 16, 0 }, { 17, 2 }, { 18, 2 }, { 19, 0 }, { 20, 0 }, { 21, 0 }, { 22, 0 } };
    /**
     * Messages drawn by drawTicker; tickerCycle is the scroll distance after which the ticker
     * starts over, and scrollX grows by 4 on each draw.
     */
    private static Text[] textLines;
    private static int tickerCycle = 0;
    private static int scrollX = 0;

    /**
     * Shuffle bags: each round of draws returns every value in the bag exactly once.
     */
    private static byte[] bagA = { 0, 1, 2, 3 };
    private static byte[] bagB = { 0, 1, 2, 3 };
    private static byte[] bagC = { 0, 1, 2 };

    /**
     * Each index marks the top of the bag's unreturned part; slots 0 to index hold the values not
     * yet returned in this round.
     */
    private static int bagIndexA = bagA.length - 1;
    private static int bagIndexB = bagB.length - 1;
    private static int bagIndexC = bagC.length - 1;

    /**
     * The two phase flags are static while introActive is per instance; update and paint check
     * them in the order phase one, then phase two.
     */
    private boolean introActive = true;
    private static boolean introPhaseOne = true;
    private static boolean introPhaseTwo = true;

    /**
     * Loads the two intro images drawn by paint while the state is 26.
     */
    public GameCore(final Keys gc) {
        GameCore.canvas = gc;
        this.titleImage = ResourceStream.loadImage(24);
        this.subtitleImage = ResourceStream.loadImage(25);
    }

    /**
     * The order of steps matters: defaults come first, then the save record and language header,
     * then strings and frame sets, and finally the first state change.
     */
    public final void init() {
        // 初始化字体数组
        GameCore.fonts = new Object[7];
        // Every slot gets the same font object.
        for (int f = 0; f < 7; ++f) {
            GameCore.fonts[f] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        // 初始化游戏状态
        musicOn = true;
        sfxOn = true;
        language = -1;

        // Runs before loading because it allocates regionScores and stageScores, whose lengths set
        // how many values the loops below read.
        resetProgress();

        // 加载游戏进度
        if (!TextRenderer.isRecordEmpty(saveSlot)) {
            // The loaded record replaces the 260-byte buffer. Every read below must follow
            // saveState's write order exactly, or each later field is read from the wrong offset.
            saveBuffer = TextRenderer.loadRecord(saveSlot);

            // 读取设置
            musicOn = readBool();
            sfxOn = readBool();
            language = readInt();

            hintCount = readByte();
            pieceRowMask = readByte();

            pieceMaskA = readByte();
            pieceMaskB = readByte();
            pieceMaskC = readByte();
            pieceMaskD = readByte();
            pieceMaskE = readByte();

            tierMaskA = readByte();
            tierMaskB = readByte();
            tierMaskC = readByte();

            // 读取星级
            for (int x = 0; x < 5; ++x) {
                // Only tiers 0 and 2 are read, matching saveState; tier 1 slots keep the zeros set
                // by resetStages.
                starSlots[0][x] = readShort();
                starSlots[2][x] = readShort();
            }

            for (int j = 0; j < regionScores.length; ++j) {
                regionScores[j] = readShort();
            }
            for (int j = 0; j < stageScores.length; ++j) {
                stageScores[j] = readShort();
            }
            for (int j = 0; j < bestTimes.length; ++j) {
                bestTimes[j] = readInt();
            }

            // 读取进度
            coins = readInt();
            unlockBits = readInt();
            GameCanvas.shownTips = readInt();
            starBits = readShort();

            // 读取其他数据
            badgeBits = readByte();
            badgeMask = readByte();
        } else {
            // 如果没有存档，创建新存档
            saveState();
        }

        // 加载头部信息
        final byte[] header = ResourceReader.loadResource("/hdr");
        GameCore.languageCount = TextRenderer.loadHeader(header);

        // 处理上一关卡
        byte savedLanguage = (byte) TextRenderer.validateIndex(language);
        if (savedLanguage >= 0) {
            language = savedLanguage;
            TextRenderer.selectIndex(savedLanguage);
        } else {
            language = -1;
        }

        TextRenderer.loadStrings(1);
        // Frame sets 0 and 6 are read later by drawTicker, drawPanelCore and showHint, so they are
        // loaded before any screen draws.
        AssetTable.loadFrameSet(0);
        AssetTable.loadFrameSet(6);
        AssetTable.loadFrameSet(104);

        // With state at -1, setState(26) finds no menu to release.
        GameCore.state = -1;
        setState(26);
        // Created after the first state change, which does not touch it; setState(2) and the sound
        // helpers need it to exist.
        soundPlayer = new SoundPlayer(this);
    }

    /**
     * Stops all sound and, during play, lets the canvas handle the interruption. paused is cleared
     * only by resume.
     */
    public final void pause() {
        GameCore.paused = true;
        GameCore.keyHandled = false;
        GameCore.soundPlayer.stopAll();
        if (GameCore.state == 2) {
            GameCore.adventure.handleInterrupt();
        }
    }

    public final void resume() {
        // While GameCanvas.checkSeedPart19() returns true, paused stays set.
        if (GameCanvas.checkSeedPart19()) {
            return;
        }
        GameCore.paused = false;
    }

    public final void exit() {
        // Saves progress before stopping sound.
        saveState();
        GameCore.soundPlayer.stopAll();
    }

    /**
     * The two key codes step the volume by 10: raising happens only from 90 or below and lowering
     * only from 10 or above, which keeps the steps within 0 to 100. Every key is then passed to
     * the menu, if one exists.
     */
    public final void keyPressed(final int key) {
        GameCore.keyHandled = true;
        if (key == 2097152) {
            if (GameCore.soundPlayer != null) {
                final int vol = VolumeControl.getInstance().getVolume();
                if (vol <= 90) {
                    SoundPlayer.changeVolume(vol + 10);
                }
            }
        } else if (key == 4194304 && GameCore.soundPlayer != null) {
            final int vol = VolumeControl.getInstance().getVolume();
            if (vol >= 10) {
                SoundPlayer.changeVolume(vol - 10);
            }
        }
        if (GameCore.menu != null) {
            GameCore.menu.keyPressed(key);
        }
    }

    /**
     * Called once per frame with the current time. Returning early skips the lastTime update, so
     * the next interval also covers the skipped frames.
     */
    public final void update(final long time) {
        if (GameCanvas.checkSeedPart19()) {
            return;
        }
        if (GameCore.lastTime < 0L) {
            GameCore.lastTime = time;
        }
        final long interval = time - GameCore.lastTime;
        // The canvas size is read on every frame, so the shared screen size follows any resize.
        final int width = canvas.getWidth();
        final int height = canvas.getHeight();
        if (GameCore.screenWidth != width || GameCore.screenHeight != height) {
            GameCore.screenWidth = width;
            GameCore.screenHeight = height;
        }
        switch (GameCore.state) {
            case 0: {
                // State 0 lasts one update; setState(1) sees the old state 0 and builds the menu
                // with true.
                setState(1);
                break;
            }
            case 1: {
                GameCore.menu.tick(interval);
                break;
            }
            case 2: {
                // An exception from the level is printed and swallowed, so the loop keeps running
                // on the next frame.
                try {
                    GameCore.adventure.update(interval);
                }
                catch (Exception e) {
                    System.out.println(" ERROR @ LEVEL UPDATE  :: " + e);
                }
                break;
            }
            case 26: {
                // Timing example: if the first update comes at time t, phase one lasts until
                // t+2000, and phase two then lasts until t+4000 from the same origin, because
                // these returns skip the lastTime update. The update that calls setState(0) also
                // returns, so state 0 runs on the next frame.
                if (introActive) {
                    // 开场画面期间不更新 lastTime，计时从开场开始累计
                    if (introPhaseOne) {
                        if (time - GameCore.lastTime > 2000L) {
                            GameCore.introPhaseOne = false;
                            GameCore.introPhaseTwo = true;
                        }
                        return;
                    }
                    if (GameCore.introPhaseTwo) {
                        if (time - GameCore.lastTime > 4000L) {
                            GameCore.introPhaseTwo = false;
                            setState(0);
                        }
                        return;
                    }
                }
                break;
            }
        }
        // Reached by every state except while an intro phase is running.
        GameCore.lastTime = time;
    }

    /**
     * adventure is assigned before setState(2), because entering state 2 calls beginPlay on it.
     */
    public static void startAdventure(byte mode, byte tier, byte stage, byte slot) {
        adventure = new GameCanvas();
        GameCore.adventure.loadScene(mode, tier, stage, slot);
        setState(2);
    }

    /**
     * tier is not read; the level is loaded with mode 0, size, tileId and shopItem.
     */
    public static void startChallenge(byte tier, byte size, byte tileId, byte shopItem) {
        adventure = new GameCanvas();
        GameCore.adventure.loadLevel((byte) 0, size, tileId, shopItem);
        setState(2);
    }

    /**
     * Draws each decimal digit as a frame of frame set 19 and advances x by that digit's glyph
     * width. Example: 205 draws frames 2, 0 and 5 side by side, starting at x.
     */
    public static void drawNumber(long num, int x, int y) {
        char[] digits = String.valueOf(num).toCharArray();
        FrameSet frameSet = AssetTable.frameSets[19];

        for (int i = 0; i < digits.length; i++) {
            // The character's offset from '0' is the frame index, so '7' selects frame 7.
            int index = digits[i] - '0';
            int width = frameSet.glyphWidths[index] & 255;

            frameSet.drawFrame(index, x, y, 0);

            x += width;
        }
    }

    /**
     * Works like drawNumber on any string, but takes each advance from getFrameWidth of the frame
     * rather than from glyphWidths.
     */
    public static void drawText(String s, int x, int y) {
        char[] digits = s.toCharArray();
        FrameSet frameSet = AssetTable.frameSets[19];
        for (int j = 0; j < digits.length; j++) {
            int index = digits[j] - '0';
            int width = frameSet.getFrameWidth(index, 0) & 255;
            frameSet.drawFrame(index, x, y, 0);
            x += width;
        }
    }

    /**
     * Clears the screen to black, then gives the current Graphics2 to TextRenderer and FrameSet.
     * Helpers such as drawGauge and drawTicker read it back through FrameSet.getGraphics, so they
     * work only after this has run for the frame.
     */
    public final void paint(final Graphics2 g) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        TextRenderer.setGraphics(g);
        FrameSet.setGraphics(g);
        switch (GameCore.state) {
            case 0: {
                return;
            }
            case 1: {
                GameCore.menu.paint(g);
                // Soft keys are drawn only in the menu; play draws through renderState alone.
                MainMenuScreen.drawSoftKeys();
                return;
            }
            case 2: {
                GameCore.adventure.renderState(g);
                break;
            }
            case 26: {
                // The white fill covers 360 by 640 pixels, and the clip set above limits it to the
                // screen.
                if (introPhaseOne) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 360, 640);
                    g.drawImage(titleImage, 30, 0, 0);
                    break;
                }
                if (introPhaseTwo) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 360, 640);
                    g.drawImage(subtitleImage, 30, -30, 0);
                }
                return;
            }
        }
    }

    /**
     * The SoundPlayer built in init gets this object as its ResourceLoader; ids are passed
     * straight to ResourceStream.loadBytes.
     */
    public final byte[] readResource(final int id) {
        return ResourceStream.loadBytes(id);
    }

    public static final void startMenu() {
        // The menu is built only if the current state is 0 or 2; from any other state the menu
        // field keeps its last value.
        setState(1);
    }

    /**
     * Leaving state 1 always releases the menu. A new menu is built only when coming from state 0
     * (argument true) or state 2 (argument false). Entering state 2 calls beginPlay on adventure,
     * so callers must assign adventure first, as startAdventure and startChallenge do.
     */
    private static void setState(final int newState) {
        GameCore.selectionRow = -1;
        GameCore.selectionColumn = -1;
        switch (GameCore.state) {
            case 1: {
                menu.release();
                break;
            }
        }
        switch (newState) {
            case 1: {
                if (GameCore.state == 0) {
                    (GameCore.menu = new MainMenuScreen(true)).changeState((byte) 0);
                    break;
                }
                if (GameCore.state == 2) {
                    (GameCore.menu = new MainMenuScreen(false)).changeState((byte) 0);
                    break;
                }
                break;
            }
            case 2: {
                soundPlayer.stopAll();
                adventure.beginPlay();
                break;
            }
        }
        GameCore.state = newState;
    }

    public static void setSelection(final byte row, final byte col) {
        GameCore.selectionRow = row;
        GameCore.selectionColumn = col;
    }

    /**
     * Returns the highest group (2, 1 or 0) whose mask has world 0's bit set, or -1 if none does.
     */
    public static byte highestTier() {
        byte result = -1;
        if (isFlagSet(2, 0)) {
            result = 2;
        }
        else if (isFlagSet(1, 0)) {
            result = 1;
        }
        else if (isFlagSet(0, 0)) {
            result = 0;
        }

        return result;
    }

    public static GameCanvas getAdventure() {
        return GameCore.adventure;
    }

    /**
     * group is 1 or 2 and selects column group - 1. Example: levelLimit(4, 1) is 8 and
     * levelLimit(4, 2) is 6.
     */
    public static int levelLimit(final int index, final int group) {
        return GameCore.levelLimits[index][group - 1];
    }

    /**
     * sumLimits(1) is 35 and sumLimits(2) is 30; resetStages sizes regionScores as twice
     * sumLimits(1).
     */
    public static int sumLimits(final int column) {
        int sum = 0;
        for (int i = 0; i < 5; ++i) {
            sum += levelLimit(i, column);
        }
        return sum;
    }

    public static void setLanguage(final int index) {
        GameCore.language = index;
    }

    public static int getLanguage() {
        return GameCore.language;
    }

    public static void setSfxOn(final boolean s) {
        GameCore.sfxOn = s;
    }

    public static boolean isSfxOn() {
        return GameCore.sfxOn;
    }

    public static void setMusicOn(final boolean s) {
        GameCore.musicOn = s;
    }

    public static boolean isMusicOn() {
        return GameCore.musicOn;
    }

    public static void setSoundOn(final boolean s) {
        // This toggles the SoundPlayer vibration setting.
        SoundPlayer.setVibration(s);
    }

    public static boolean isSoundOn() {
        return SoundPlayer.isVibration();
    }

    public static boolean isSoundPlaying(final int slot) {
        // slot is an index into sounds, and its column 0 holds the id asked about.
        return GameCore.soundPlayer.isPlaying(GameCore.sounds[slot][0]);
    }

    public static void loadSound(final short slot) {
        SoundPlayer.load(GameCore.sounds[slot][0]);
    }

    /**
     * Column 0 of sounds is the sound id passed to play; column 1 is its rank. While a sound is
     * busy, a request for the same index, or one ranked below the last one played, is dropped; an
     * equal or higher rank replaces it. A negative index or id is ignored.
     */
    public static void playSound(final short index, final int loops) {
        if (index < 0 || GameCore.sounds[index][0] < 0) {
            return;
        }
        if (GameCore.lastSound != -1 && SoundPlayer.isBusy()) {
            if (GameCore.lastSound == index) {
                return;
            }
            if (GameCore.sounds[index][1] - GameCore.sounds[GameCore.lastSound][1] < 0) {
                return;
            }
        }
        GameCore.lastSound = index;
        GameCore.soundPlayer.play(GameCore.sounds[index][0], loops);
    }

    public static void stopAudio() {
        GameCore.soundPlayer.stopAll();
    }

    public static void stopSound(final int id) {
        GameCore.soundPlayer.stop(id);
    }

    public static void setVolume(final int vol) {
        SoundPlayer.setVolume(vol);
    }

    /**
     * The content font is fixed at 3 here, the same one scrollPanel measures with.
     */
    public static short[] wrapTextWithIndex(final int width, final int height, final Text title, final Text content, final int titleFont, final int contentFont, final boolean wrap, final int page) {
        String pageIndex = null;
        if (wrap) {
            pageIndex = new String(new StringBuffer().append(page).toString());
        }
        return layoutText(width, height, title, content, titleFont, 3, wrap, pageIndex);
    }

    /**
     * The titleFont argument is not forwarded; wrapTextWithString receives font 0 for the title.
     */
    public static short[] wrapTextWithNumber(final int width, final int height, final int titleRes, final int contentRes, final int titleFont, final int contentFont, final boolean wrap, final int pageIndex) {
        String pageIndexStr = null;
        if (wrap) {
            pageIndexStr = new String(new StringBuffer().append(pageIndex).toString());
        }
        return wrapTextWithString(width, height, titleRes, contentRes, 0, contentFont, wrap, pageIndexStr);
    }

    /**
     * A titleRes of -1 means no title, so layoutText keeps the full height for content.
     */
    public static short[] wrapTextWithString(final int width, final int height, final int titleRes, final int contentRes, final int titleFont, final int contentFont, final boolean wrap, final String pageIndex) {
        Text titleText = new Text();
        final Text contentText = new Text();

        if (titleRes != -1) {
            TextRenderer.loadString(titleRes, titleText);
        }
        else {
            titleText = null;
        }
        TextRenderer.loadString(contentRes, contentText);
        return layoutText(width, height, titleText, contentText, titleFont, contentFont, wrap, pageIndex);
    }

    /**
     * Wraps content for a panel and sets the shared scroll state (cursor, scrollable, trackLength,
     * scrollStep, scrollOffset). drawPanelCore and scrollPanel read that state later, so only one
     * scrolling panel can be active at a time.
     */
    private static short[] layoutText(final int width, final int height, final Text title, final Text content, final int titleFont, final int contentFont, final boolean wrap, final String pageIndex) {
        // The returned array is what the draw methods take as tabs; its element 0 is the number of
        // wrapped lines.
        Text textToShow = new Text("");
        int adjustedHeight = height;

        if (title != null) {
            TextRenderer.setFont(GameCore.fonts[titleFont]);
            // A title takes one line of its font plus 3 pixels of spacing, so fewer content lines
            // fit.
            adjustedHeight = height - (TextRenderer.getFontHeight() + 3);
        }
        TextRenderer.setFont(GameCore.fonts[contentFont]);
        textToShow = content;

        if (wrap) {
            // The page number is put into the content text as its parameter.
            textToShow = textToShow.withParameter(pageIndex);
        }

        // 以这些文字开头的帮助页改为显示按键说明
        if (textToShow.substring(0, 4).toString().equals("你将扮演") || textToShow.substring(0, 6).toString().equals("快速游戏是最") || textToShow.substring(0, 6).toString().equals("为了找到救治") || textToShow.substring(0, 6).toString().equals("谜题宝石盘是") || textToShow.substring(0, 6).toString().equals("竞速宝石盘是") || textToShow.substring(0, 6).toString().equals("每消除一颗宝")) {
            char[] gameInstructions = "数字键2或方向键上键可以向上移动光标。|数字键8或方向键下键可以向下移动光标|数字键4或方向键左键可以向左移动光标|数字键6或方向键右键可以向右移动光标|数字键5或方向键中键可以选中当前宝石|游戏过程中，按功能左键可以使用特殊道具|按功能右键可以暂停游戏|按*键可以隐藏或显示宝石盘上的所有宝石。|当您开启金色任务后，道具功能开启".toCharArray();
            textToShow = new Text(gameInstructions, 0, gameInstructions.length);
        }

        // The wrap width leaves 12 and 10 pixel margins.
        short[] result = TextRenderer.wrapText(textToShow, null, width - 12 - 10, (short) 124);
        // Each layout starts again at the first line.
        GameCore.cursor = 1;
        final int visibleLines = adjustedHeight / TextRenderer.getFontHeight();
        if (visibleLines < result[0]) {
            GameCore.scrollable = true;
            // trackLength is the height less 8 px at each end. scrollStep is the
            // thumb size in tenths of a pixel. Example: height 100 with a 12 px font and 20 lines
            // gives 8 visible lines, trackLength 84 and 13 positions, so scrollStep is 840 / 13 =
            // 64, a 6 px thumb.
            GameCore.scrollStep = (GameCore.trackLength = adjustedHeight - 8 * 2) * 10 / (result[0] - visibleLines + 1);
            GameCore.scrollOffset = 8;
            // When scrolling is needed, the text is wrapped again 4 pixels narrower to make room
            // for the scroll bar, so the returned line count can be higher than the first count.
            final int wrapWidth = width - 12 - 10 - 4;

            result = TextRenderer.wrapText(textToShow, null, wrapWidth, (short) 124);
        }
        else {
            GameCore.scrollable = false;
        }
        return result;
    }

    /**
     * Only the panel geometry, colours, alignment and page data are forwarded; the title font is
     * fixed at 0, the content font at 3 and the line bands off, whatever the arguments say.
     */
    public static void drawPanelWithIndex(final Graphics2 g, final int x, final int y, final int w, final int h, final short[] tabs, final Text title, final Text contents, final int titleFont, final int contentFont, final int fillColor, final int borderColor, final int align, final boolean wrap, final int page, final boolean visible, final boolean lines) {
        String pageIndex = null;
        if (wrap) {
            pageIndex = new String(new StringBuffer().append(page).toString());
        }
        drawPanelCore(g, x, y, w, h, tabs, title, contents, 0, 3, fillColor, borderColor, align, wrap, pageIndex, visible, false);
    }

    /**
     * titleFont is not forwarded; font 0 is used for the title.
     */
    public static void drawPanelWithNumber(final Graphics2 g, final int x, final int y, final int w, final int h, final short[] tabs, final int titleRes, final int contentRes, final int titleFont, final int contentFont, final int fillColor, final int borderColor, final int align, final boolean wrap, final int page, final boolean visible, final boolean lines) {
        String pageIndex = null;
        if (wrap) {
            pageIndex = new String(new StringBuffer().append(page).toString());
        }
        drawPanelWithString(g, x, y, w, h, tabs, titleRes, contentRes, 0, contentFont, fillColor, borderColor, align, wrap, pageIndex, visible, lines);
    }

    /**
     * titleRes -1 draws the panel without a title bar.
     */
    public static void drawPanelWithString(final Graphics2 g, final int x, final int y, final int w, final int h, final short[] tabs, final int titleRes, final int contentRes, final int titleFont, final int contentFont, final int fillColor, final int borderColor, final int align, final boolean wrap, final String pageIndex, final boolean visible, final boolean lines) {
        Text titleText = new Text();
        final Text contentText = new Text();
        if (titleRes != -1) {
            TextRenderer.loadString(titleRes, titleText);
        }
        else {
            titleText = null;
        }
        TextRenderer.loadString(contentRes, contentText);
        drawPanelCore(g, x, y, w, h, tabs, titleText, contentText, titleFont, contentFont, fillColor, borderColor, align, wrap, pageIndex, visible, lines);
    }

    /**
     * tabs must be the array returned by one of the wrap methods for the same text and width,
     * because tabs[0] and the shared scroll fields control what is drawn.
     */
    private static void drawPanelCore(final Graphics2 g, final int x, final int y, final int w, final int h, final short[] tabs, final Text title, final Text contents, final int titleFont, final int contentFont, final int fillColor, final int borderColor, final int align, final boolean wrap, final String pageIndex, final boolean visible, final boolean lines) {
        Text textToShow = new Text("");
        int anchor = 0;
        int textX = 0;

        // Anchors 20, 17 and 24 are the MIDP Graphics values TOP|LEFT, TOP|HCENTER and TOP|RIGHT;
        // left and right text keeps a 6 pixel margin.
        switch (align) {
            case 0: {
                anchor = 20;
                textX = x + 6;
                break;
            }
            case 1: {
                anchor = 17;
                textX = x + (w >> 1);
                break;
            }
            case 2: {
                anchor = 24;
                textX = x + w - 6;
                break;
            }
        }
        // With visible false, no background or border is drawn and the text goes over whatever is
        // already on screen.
        if (visible) {
            g.setColor(fillColor);
            g.fillRect(x, y, w - 1, h);
            g.setColor(borderColor);
            g.drawRect(x, y, w - 1, h);
        }
        int textY = y;
        int textHeight = h;

        if (title != null) {
            TextRenderer.setFont(GameCore.fonts[titleFont]);
            // The title bar uses whatever colour is current: borderColor when visible is true.
            g.fillRect(x, y, w, TextRenderer.getFontHeight() + 2);
            g.setColor(16776960);
            TextRenderer.drawText(title, x + 5, y + 1, 20);
            // Content starts below the title line plus 3 pixels, matching the height reduction in
            // layoutText.
            textY = y + (TextRenderer.getFontHeight() + 3);
            textHeight = h - (TextRenderer.getFontHeight() + 3);
        }
        TextRenderer.setFont(GameCore.fonts[contentFont]);
        final int linesPerPage = textHeight / TextRenderer.getFontHeight();
        if (contents != null) {
            textToShow = contents;
            if (wrap) {
                textToShow = textToShow.withParameter(pageIndex);
            }

            if (lines) {
                // Draws one band per visible line across the screen width minus 2 pixels on each
                // side, with a 1 pixel gap between bands.
                int ly = textY;
                final int linesVisible = textHeight / TextRenderer.getFontHeight();
                g.setColor(2759179);
                for (int i = 0; i < linesVisible; ++i) {
                    g.fillRect(2, ly, GameCore.screenWidth - 4, TextRenderer.getFontHeight());
                    ly += TextRenderer.getFontHeight() + 1;
                }
            }

            g.setColor(16776960);

            // 以这些文字开头的帮助页改为显示按键说明
            if (textToShow.substring(0, 4).toString().equals("你将扮演") || textToShow.substring(0, 6).toString().equals("快速游戏是最") || textToShow.substring(0, 6).toString().equals("为了找到救治") || textToShow.substring(0, 6).toString().equals("谜题宝石盘是") || textToShow.substring(0, 6).toString().equals("竞速宝石盘是") || textToShow.substring(0, 6).toString().equals("每消除一颗宝")) {
                char[] gameInstructions = "数字键2或方向键上键可以向上移动光标。|数字键8或方向键下键可以向下移动光标|数字键4或方向键左键可以向左移动光标|数字键6或方向键右键可以向右移动光标|数字键5或方向键中键可以选中当前宝石|游戏过程中，按功能左键可以使用特殊道具|按功能右键可以暂停游戏|按*键可以隐藏或显示宝石盘上的所有宝石。|当您开启金色任务后，道具功能开启".toCharArray();
                textToShow = new Text(gameInstructions, 0, gameInstructions.length);
            }

            // Scroll bar and arrows appear only when the wrapped lines outnumber the lines that
            // fit.
            if (linesPerPage < tabs[0]) {
                // 绘制滚动条和上下箭头
                final int barWidth = w - 8;
                final FrameSet arrows = AssetTable.frameSets[6];
                int barX = 0;
                switch (align) {
                    case 0: {
                        // Left-aligned text puts the bar at the right of the panel, right-aligned
                        // text at its left, and centred text in the middle.
                        barX = textX + barWidth - 10 - 6;
                        break;
                    }
                    case 1: {
                        barX = textX + (barWidth >> 1) - 2;
                        break;
                    }
                    case 2: {
                        barX = textX - 10;
                        break;
                    }
                }

                g.setColor(2758406);
                g.fillRect(barX, textY + 8, 4, GameCore.trackLength);
                g.setColor(11769119);
                g.drawRect(barX - 1, textY + 8, 5, GameCore.trackLength);

                // Once the cursor is past the last full-page start, the thumb is pinned to the
                // bottom of the track. Example: 20 lines with 8 per page at cursor 13, with
                // trackLength 84 and a 6 pixel thumb, gives offset 8 + 84 - 6 = 86.
                if (GameCore.cursor > tabs[0] - linesPerPage) {
                    GameCore.scrollOffset = 8 + GameCore.trackLength - GameCore.scrollStep / 10;
                }
                g.fillRect(barX, GameCore.scrollOffset + textY, 4, GameCore.scrollStep / 10);
                final int arrowX = barX - 2;

                if (GameCore.cursor == 1) {
                    arrows.drawFrame(2, arrowX, textY + 8 + 3 + GameCore.trackLength, 0);
                }
                else {
                    arrows.drawFrame(3, arrowX, textY + 8 - 3, 0);
                    if (GameCore.cursor <= tabs[0] - linesPerPage) {
                        arrows.drawFrame(2, arrowX, textY + 8 + 3 + GameCore.trackLength, 0);
                    }
                }
                TextRenderer.drawWrapped(textToShow, tabs, linesPerPage < tabs[0] ? GameCore.cursor : 1, linesPerPage < tabs[0] ? linesPerPage : tabs[0], textX, textY, anchor);
                return;
            }

            TextRenderer.drawWrapped(textToShow, tabs, linesPerPage < tabs[0] ? GameCore.cursor : 1, linesPerPage < tabs[0] ? linesPerPage : tabs[0], textX, textY, anchor);
        }
    }

    /**
     * The title is built from the number's digits only to be non-null; scrollPanel checks only
     * whether a title exists.
     */
    public static void scrollPanelWithNumber(final short[] tabs, final int h, final int titleRes) {
        Text title = null;
        if (titleRes != -1) {
            title = new Text(new StringBuffer().append(titleRes).toString());
        }
        scrollPanel(tabs, h, title);
    }

    /**
     * Call once per frame with the same tabs and height given to the layout. It moves cursor on
     * key presses and sets the scrollOffset that drawPanelCore uses for the thumb.
     */
    public static void scrollPanel(final short[] tabs, int h, final Text title) {
        if (title != null) {
            TextRenderer.setFont(GameCore.fonts[0]);
            h -= TextRenderer.getFontHeight() + 3;
        }

        // Measures with font 3 and the title with font 0, the fonts drawPanelWithIndex draws with,
        // so the line counts match the drawn panel.
        TextRenderer.setFont(GameCore.fonts[3]);
        int linesPerPage = h / TextRenderer.getFontHeight();
        if (linesPerPage < tabs[0]) {
            GameCore.scrollable = true;
            GameCore.scrollOffset = 0;
        }
        else {
            GameCore.scrollable = false;
            linesPerPage = tabs[0];
        }
        if (GameCore.scrollable) {
            // One key mask moves the cursor back a line and the other forward; only one of them is
            // handled per call.
            if (Keys.isPressed(513)) {
                --GameCore.cursor;
                if (GameCore.cursor < 1) {
                    GameCore.cursor = 1;
                }
            }
            else if (Keys.isPressed(32770)) {
                ++GameCore.cursor;
                // The cursor stops at tabs[0] - linesPerPage + 1. With 20 lines and 8 per page,
                // that is 13, the last start at which a full page is shown.
                if (GameCore.cursor > tabs[0] - linesPerPage) {
                    GameCore.cursor = tabs[0] - linesPerPage + 1;
                }
            }

            // Adds one step per line past the first to the 8 pixel top margin, working in tenths.
            // Example: scrollStep 64 at cursor 5 gives (80 + 256) / 10 = 33 pixels.
            GameCore.scrollOffset = (80 + GameCore.scrollStep * (GameCore.cursor - 1)) / 10;
            // This keeps the thumb from running past the bottom of the track.
            if (GameCore.scrollOffset > 8 + GameCore.trackLength - GameCore.scrollStep / 10) {
                GameCore.scrollOffset = 8 + GameCore.trackLength - GameCore.scrollStep / 10;
            }
        }
    }

    public static byte getModeType() {
        return GameCore.modeType;
    }

    public static void setModeType(final byte d) {
        GameCore.modeType = d;
    }

    public static byte getQuestWorld() {
        return GameCore.questWorld;
    }

    public static void setQuestWorld(final byte m) {
        GameCore.questWorld = m;
    }

    public static byte getPuzzleWorld() {
        return GameCore.puzzleWorld;
    }

    public static void setPuzzleWorld(final byte c) {
        GameCore.puzzleWorld = c;
    }

    /**
     * Returns 0 when the world lacks its group 0 flag, and 1 when it has that flag but not group
     * 1. With both flags it returns 2 if the world has its group 2 flag, is world 0, or the
     * previous world has its group 2 flag; otherwise it returns 0.
     */
    public static byte getStarRank(final byte index) {
        if (isFlagSet(index, 0)) {
            if (isFlagSet(index, 1)) {
                if (isFlagSet(index, 2)) {
                    return 2;
                }
                if (index == 0) {
                    return 2;
                }
                if (isFlagSet(index - 1, 2)) {
                    return 2;
                }
                return 0;
            }
            else {
                return 1;
            }
        }
        else {
            return 0;
        }
    }

    public static byte getVariant() {
        return GameCore.variant;
    }

    public static void setVariant(final byte var) {
        GameCore.variant = var;
    }

    /**
     * With exit true, frame 0 of set 6 is drawn at the top-left; frame 1 is always drawn at the
     * bottom edge of the screen.
     */
    public static void showHint(final boolean exit) {
        final FrameSet hints = AssetTable.frameSets[6];
        if (exit) {
            hints.drawFrame(0, 0, 0, 0);
        }

        hints.drawFrame(1, 0, GameCore.screenHeight, 0);
    }

    /**
     * Group 0, 1 or 2 selects mask A, B or C. Any other group returns false.
     */
    public static boolean isFlagSet(final int index, final int group) {
        switch (group) {
            case 0: {
                if ((GameCore.tierMaskA & GameCore.powersOf2a[index]) == GameCore.powersOf2a[index]) {
                    return true;
                }
                return false;
            }
            case 1: {
                if ((GameCore.tierMaskB & GameCore.powersOf2a[index]) == GameCore.powersOf2a[index]) {
                    return true;
                }
                return false;
            }
            case 2: {
                if ((GameCore.tierMaskC & GameCore.powersOf2a[index]) == GameCore.powersOf2a[index]) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Marks level col of row in the tier's star slots, unless col is -1, and then decides whether
     * the row counts as finished.
     */
    public static boolean setFlag(final int row, final int col, final int tier) {
        int b = -1;
        if (col != -1) {
            // b stays -1 when col is -1. A mask of -1 has every bit set, so the check below then
            // passes.
            b = setStarSlot(row, col, tier);
        }
        // On tier 1 the world's bit is set without checking any levels.
        if (tier == 1) {
            GameCore.tierMaskB |= GameCore.powersOf2a[row];
            return true;
        }
        boolean win = true;
        // Every level bit from 0 to the row's count minus 1 must be set. For row 0 that means the
        // low six bits, a mask value of 63.
        for (int i = 0; i < levelLimit(row, 1); ++i) {
            if ((b & GameCore.powersOf2b[i]) != GameCore.powersOf2b[i]) {
                win = false;
                break;
            }
        }
        if (win) {
            if (tier == 0) {
                GameCore.tierMaskA |= GameCore.powersOf2a[row];
                // Finishing a row on tier 0 also sets the next row's badgeMask bit; row 4 has no
                // next row.
                if (row != 4) {
                    GameCore.badgeMask |= GameCore.powersOf2a[row + 1];
                }
            }
            else {
                GameCore.tierMaskC |= GameCore.powersOf2a[row];
            }
            return true;
        }
        return false;
    }

    /**
     * Sets bit col of starSlots[tier][row] and returns the whole mask. A col above the limit
     * changes nothing and returns -1.
     */
    public static int setStarSlot(final int row, final int col, final int tier) {
        if (col > levelLimit(row, 1)) {
            return -1;
        }

        GameCore.starSlots[tier][row] |= GameCore.powersOf2b[col];
        return GameCore.starSlots[tier][row];
    }

    public static boolean checkStarSlot(final int row, final int col, final int tier) {
        if (col > levelLimit(row, 1)) {
            return false;
        }
        if ((GameCore.starSlots[tier][row] & GameCore.powersOf2b[col]) == GameCore.powersOf2b[col]) {
            return true;
        }
        return false;
    }

    /**
     * Sets the piece bit. Once bits 0 to 5 are all set for that row, it sets the row's
     * pieceRowMask bit; levelLimits[row][1] is 6 for every row.
     */
    public static boolean unlockRegion(final int row, final int col) {
        // Before the loop runs, setPieceBit has already stored the bit.
        boolean win = true;
        final int value = setPieceBit(row, col);
        for (int i = 0; i < GameCore.levelLimits[row][1]; ++i) {
            if ((value & GameCore.powersOf2b[i]) != GameCore.powersOf2b[i]) {
                win = false;
                break;
            }
        }
        if (win) {
            GameCore.pieceRowMask |= GameCore.powersOf2a[row];
        }
        return win;
    }

    public static boolean isBadgeBitSet(final int index) {
        if ((GameCore.badgeMask & GameCore.powersOf2a[index]) == GameCore.powersOf2a[index]) {
            return true;
        }
        return false;
    }

    /**
     * Returns the lowest of bits 0 to 5 that is clear in value, or -1 if all six are set. Example:
     * value 11 (binary 1011) gives 2.
     */
    public static byte firstMissingBit(final byte index, final int value) {
        for (byte i = 0; i < GameCore.levelLimits[index][1]; ++i) {
            if ((value & GameCore.powersOf2b[i]) != GameCore.powersOf2b[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the row's updated mask, -1 when col is above the limit, and 0 when row is outside 0
     * to 4.
     */
    public static int setPieceBit(final int row, final int col) {
        if (col > GameCore.levelLimits[row][1]) {
            return -1;
        }
        byte r = 0;
        switch (row) {
            case 0: {
                r = GameCore.pieceMaskA |= GameCore.powersOf2b[col];
                break;
            }
            case 1: {
                r = GameCore.pieceMaskB |= GameCore.powersOf2b[col];
                break;
            }
            case 2: {
                r = GameCore.pieceMaskC |= GameCore.powersOf2b[col];
                break;
            }
            case 3: {
                r = GameCore.pieceMaskD |= GameCore.powersOf2b[col];
                break;
            }
            case 4: {
                r = GameCore.pieceMaskE |= GameCore.powersOf2b[col];
                break;
            }
        }
        return r;
    }

    /**
     * Reads the same per-row masks that setPieceBit writes. A row outside 0 to 4 gives false.
     */
    public static boolean hasPieceBit(final int row, final int col) {
        if (col > GameCore.levelLimits[row][1]) {
            return false;
        }
        switch (row) {
            case 0: {
                if ((GameCore.pieceMaskA & GameCore.powersOf2b[col]) == GameCore.powersOf2b[col]) {
                    return true;
                }
                return false;
            }
            case 1: {
                if ((GameCore.pieceMaskB & GameCore.powersOf2b[col]) == GameCore.powersOf2b[col]) {
                    return true;
                }
                return false;
            }
            case 2: {
                if ((GameCore.pieceMaskC & GameCore.powersOf2b[col]) == GameCore.powersOf2b[col]) {
                    return true;
                }
                return false;
            }
            case 3: {
                if ((GameCore.pieceMaskD & GameCore.powersOf2b[col]) == GameCore.powersOf2b[col]) {
                    return true;
                }
                return false;
            }
            case 4: {
                if ((GameCore.pieceMaskE & GameCore.powersOf2b[col]) == GameCore.powersOf2b[col]) {
                    return true;
                }
                return false;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Advances only when itemNumber is at least the current count, and then by one, stopping at
     * 12. Example: with a count of 3, item 2 changes nothing and item 3 raises the count to 4.
     */
    public static void raiseHintCount(final int itemNumber) {
        if (itemNumber < GameCore.hintCount) {
            return;
        }
        if (++GameCore.hintCount > 12) {
            GameCore.hintCount = 12;
        }
    }

    public static int getHintCount() {
        return GameCore.hintCount;
    }

    /**
     * Counts set piece bits over six columns in each of the five rows, so at most 30.
     */
    public static int countPieces() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < levelLimit(i, 2); ++j) {
                if (hasPieceBit(i, j)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Counts tier 0 and tier 2 stars over each row's level count, so at most 70.
     */
    public static int countStars() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < levelLimit(i, 1); ++j) {
                if (checkStarSlot(i, j, 0)) {
                    ++count;
                }
                if (checkStarSlot(i, j, 2)) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * lastScore always takes the new score, while the slot keeps the maximum.
     */
    public static void recordScore(final int row, final int col, final int difficulty, final short score) {
        GameCore.lastScore = score;

        // Each level has two slots; difficulty 2 uses the odd one and every other difficulty the
        // even one.
        final int index = scoreIndex(row, col, difficulty);
        if (GameCore.lastScore > GameCore.regionScores[index]) {
            GameCore.regionScores[index] = GameCore.lastScore;
        }
    }

    public static short getScore(final int row, final int col, final int difficulty) {
        final int index = scoreIndex(row, col, difficulty);
        return GameCore.regionScores[index];
    }

    /**
     * Sums one difficulty's scores for every level of a row. Example: row 1 at difficulty 2 starts
     * at index 13 and adds indices 13, 15 and so on up to 25, seven levels in all.
     */
    public static short getRegionRating(final int row, final int difficulty) {
        short total = 0;
        try {
            int offset = 0;
            for (int i = 0; i < row; ++i) {
                offset += levelLimit(i, 1);
            }

            int index = (offset << 1) + ((difficulty == 2) ? 1 : 0);
            final int count = levelLimit(row, 1);
            for (int j = 0; j < count; ++j) {
                total += GameCore.regionScores[index];
                index += 2;
            }
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("getAdventureRegionRating:").append(e).toString());
        }
        return total;
    }

    /**
     * Levels are numbered across rows, then doubled, with 1 added for difficulty 2. Example: row
     * 2, col 3, difficulty 2 gives offset 13 and index (16 << 1) + 1 = 33.
     */
    private static int scoreIndex(final int row, final int col, final int difficulty) {
        int offset = 0;
        for (int i = 0; i < row; ++i) {
            offset += levelLimit(i, 1);
        }

        return (offset + col << 1) + ((difficulty == 2) ? 1 : 0);
    }

    /**
     * Like recordScore, lastScore always takes the new value while the stage keeps its maximum.
     */
    public static void recordStageScore(final int stage, final short score) {
        GameCore.lastScore = score;
        if (GameCore.lastScore > GameCore.stageScores[stage]) {
            GameCore.stageScores[stage] = GameCore.lastScore;
        }
    }

    public static short getStageScore(final int stage) {
        return GameCore.stageScores[stage];
    }

    /**
     * Adds up every region score and every stage score.
     */
    public static short totalScore() {
        short total = 0;
        for (int i = 0; i < GameCore.regionScores.length; ++i) {
            total += GameCore.regionScores[i];
        }
        final short rating = total;
        total = 0;
        for (int j = 0; j < GameCore.stageScores.length; ++j) {
            total += GameCore.stageScores[j];
        }

        return (short) (rating + total);
    }

    public static void setCoins(final int coins) {
        GameCore.coins = coins;
    }

    public static int getCoins() {
        return GameCore.coins;
    }

    /**
     * Saves the record after each bit, so one loadLevelData call can save several times.
     */
    private static void setUnlockBit(final int index) {
        GameCore.unlockBits |= 1 << index;
        saveState();
    }

    public static boolean isUnlocked(final int index) {
        if ((GameCore.unlockBits & 1 << index) == 1 << index) {
            return true;
        }
        return false;
    }

    /**
     * Scans the quest world's resource as tagged bytes. Tags 5, 6 and 7 carry one payload byte each, 8
     * skips one byte, 9 skips seven, and any other byte stands alone. Repeated tags in a row
     * collect their payloads in order: 6 a 6 b yields {a, b}. A tag that recurs after a different
     * one replaces its list. A read error ends the scan with whatever was collected.
     */
    public static int loadLevelData() {
        byte[] variant0Codes = null;
        byte[] variant1Codes = null;
        byte[] variant2Codes = null;
        try {
            // questWorld must index worldResources, so it has to be set before this is called.
            final ResourceStream stream = new ResourceStream(GameCore.worldResources[GameCore.questWorld]);
            int repeat = 0;
            byte lastTag = -1;
            while (true) {
                // The end of the data closes the stream and asks for a garbage collection before
                // the unlock step.
                if (stream.available() <= 0) {
                    stream.close();
                    System.gc();
                    break;
                }
                final byte tag = (byte) stream.read();
                // 连续出现相同标记时，把新值追加到已有的编码后面
                if (lastTag == tag) {
                    ++repeat;
                }
                else {
                    repeat = 0;
                }
                lastTag = tag;
                switch (tag) {
                    case 5: {
                        final byte[] readBuffer = new byte[1];
                        readBuffer[0] = (byte) stream.read();
                        // A repeat grows the list by one: the previous codes are copied, and the
                        // new byte goes after them.
                        if (repeat > 0) {
                            final byte[] previous = variant0Codes;
                            variant0Codes = new byte[repeat + 1];
                            System.arraycopy(previous, 0, variant0Codes, 0, previous.length);
                            System.arraycopy(readBuffer, 0, variant0Codes, previous.length, readBuffer.length);
                            continue;
                        }
                        variant0Codes = readBuffer;
                        continue;
                    }
                    case 6: {
                        final byte[] readBuffer = new byte[1];
                        readBuffer[0] = (byte) stream.read();
                        if (repeat > 0) {
                            final byte[] previous = variant1Codes;
                            variant1Codes = new byte[repeat + 1];
                            System.arraycopy(previous, 0, variant1Codes, 0, previous.length);
                            System.arraycopy(readBuffer, 0, variant1Codes, previous.length, readBuffer.length);
                            continue;
                        }
                        variant1Codes = readBuffer;
                        continue;
                    }
                    case 7: {
                        final byte[] readBuffer = new byte[1];
                        readBuffer[0] = (byte) stream.read();
                        if (repeat > 0) {
                            final byte[] previous = variant2Codes;
                            variant2Codes = new byte[repeat + 1];
                            System.arraycopy(previous, 0, variant2Codes, 0, previous.length);
                            System.arraycopy(readBuffer, 0, variant2Codes, previous.length, readBuffer.length);
                            continue;
                        }
                        variant2Codes = readBuffer;
                        continue;
                    }
                    case 8: {
                        stream.skip(1L);
                        continue;
                    }
                    case 9: {
                        stream.skip(1L);
                        stream.skip(4L);
                        stream.skip(2L);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
        catch (Exception ex) {}

        // Unlocks every code other than -1 in the chosen list and returns its first code, or -1
        // when no condition matches. The tag 6 list applies when tierMaskB has the quest world's
        // bit, modeType is 1 and variant is 0. The variant's own list (tag 5, 6 or 7 for variant 0,
        // 1 or 2) applies when isFlagSet(questWorld, variant) holds with modeType 1, and wins if
        // both match.
        byte firstCode = -1;

        if (isFlagSet(GameCore.questWorld, 1) && GameCore.modeType == 1 && GameCore.variant == 0) {
            for (int i = 0; i < variant1Codes.length; ++i) {
                if (variant1Codes[i] != -1) {
                    setUnlockBit(variant1Codes[i]);
                }
            }

            firstCode = variant1Codes[0];
        }

        if (isFlagSet(GameCore.questWorld, GameCore.variant) && GameCore.modeType == 1) {
            switch (GameCore.variant) {
                case 0: {
                    for (int j = 0; j < variant0Codes.length; ++j) {
                        if (variant0Codes[j] != -1) {
                            setUnlockBit(variant0Codes[j]);
                        }
                    }

                    firstCode = variant0Codes[0];
                    break;
                }
                case 1: {
                    for (int j = 0; j < variant1Codes.length; ++j) {
                        if (variant1Codes[j] != -1) {
                            setUnlockBit(variant1Codes[j]);
                        }
                    }

                    firstCode = variant1Codes[0];
                    break;
                }
                case 2: {
                    for (int j = 0; j < variant2Codes.length; ++j) {
                        if (variant2Codes[j] != -1) {
                            setUnlockBit(variant2Codes[j]);
                        }
                    }
                    firstCode = variant2Codes[0];
                    break;
                }
            }
        }
        return firstCode;
    }

    /**
     * Each call writes the whole record.
     */
    public static void setStarBit(final int index) {
        GameCore.starBits |= (short) (1 << index);
        saveState();
    }

    public static boolean hasStarBit(final int index) {
        if ((GameCore.starBits & 1 << index) == 1 << index) {
            return true;
        }
        return false;
    }

    /**
     * The condition picks the lower or upper bit of the badge's pair: badge 2 with false sets 8.
     * Any other which gives 0, leaving the bits as they were, though the record is still saved.
     */
    public static void setBadge(final int which, final boolean condition) {
        int value = 0;
        switch (which) {
            case 1: {
                value = (condition ? 1 : 2);
                break;
            }
            case 2: {
                value = (condition ? 4 : 8);
                break;
            }
            case 3: {
                value = (condition ? 16 : 32);
                break;
            }
        }

        GameCore.badgeBits |= (short) value;
        saveState();
    }

    /**
     * For a which other than 1 to 3, value is 0 and the test is true.
     */
    public static boolean hasBadge(final int which, final boolean condition) {
        int value = 0;
        switch (which) {
            case 1: {
                value = (condition ? 1 : 2);
                break;
            }
            case 2: {
                value = (condition ? 4 : 8);
                break;
            }
            case 3: {
                value = (condition ? 16 : 32);
                break;
            }
        }
        if ((GameCore.badgeBits & value) == value) {
            return true;
        }
        return false;
    }

    /**
     * Clears all progress, but not the settings (music, effects, language), and does not save;
     * callers that want it stored must call saveState.
     */
    public static void resetProgress() {
        GameCore.hintCount = 0;
        GameCore.pieceRowMask = 0;
        // Row 0 starts with its badge bit, so the first row is open from the start.
        GameCore.badgeMask = 1;
        GameCore.pieceMaskA = 0;
        GameCore.pieceMaskB = 0;
        GameCore.pieceMaskC = 0;
        GameCore.pieceMaskD = 0;
        GameCore.pieceMaskE = 0;
        GameCore.unlockBits = 0;
        GameCanvas.shownTips = 0;
        // -1 marks every best-time slot as empty for mergeBest.
        GameCore.bestTimes = new int[11];
        for (int i = 0; i < GameCore.bestTimes.length; ++i) {
            GameCore.bestTimes[i] = -1;
        }
        GameCore.stageScores = new short[12];
        GameCore.badgeBits = 0;
        resetStages();
    }

    /**
     * Clears stage progress: tier masks, star slots, badge 1, region scores, coins, unlock bits
     * and star bits.
     */
    public static void resetStages() {
        GameCore.tierMaskA = 0;
        GameCore.tierMaskB = 0;
        GameCore.tierMaskC = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                GameCore.starSlots[i][j] = 0;
            }
        }
        // Subtracting 1 while bit 0 is set, and 2 while bit 1 is set, clears just those bits, so
        // both badge 1 bits end at 0 and the other badges stay.
        if (hasBadge(1, true)) {
            GameCore.badgeBits += (byte) (-1);
        }
        if (hasBadge(1, false)) {
            GameCore.badgeBits += (byte) (-2);
        }
        // 35 levels times two difficulties gives 70 slots.
        GameCore.regionScores = new short[sumLimits(1) << 1];
        GameCore.coins = 0;
        GameCore.unlockBits = 0;
        GameCore.starBits = 0;
    }

    /**
     * Rewrites the whole record from offset 0 in a fixed order that init's reads mirror; adding,
     * removing or reordering a field changes both sides.
     */
    public static void saveState() {
        GameCore.saveOffset = 0;
        writeBool(musicOn);
        writeBool(GameCore.sfxOn);
        writeInt(GameCore.language);

        writeByte(GameCore.hintCount);
        writeByte(GameCore.pieceRowMask);

        writeByte(GameCore.pieceMaskA);
        writeByte(GameCore.pieceMaskB);
        writeByte(GameCore.pieceMaskC);
        writeByte(GameCore.pieceMaskD);
        writeByte(GameCore.pieceMaskE);

        writeByte(GameCore.tierMaskA);
        writeByte(GameCore.tierMaskB);
        writeByte(GameCore.tierMaskC);

        for (int i = 0; i < 5; ++i) {
            writeShort(GameCore.starSlots[0][i]);
            writeShort(GameCore.starSlots[2][i]);
        }

        for (int i = 0; i < GameCore.regionScores.length; ++i) {
            writeShort(GameCore.regionScores[i]);
        }

        for (int j = 0; j < GameCore.stageScores.length; ++j) {
            writeShort(GameCore.stageScores[j]);
        }

        for (int i = 0; i < GameCore.bestTimes.length; ++i) {
            writeInt(GameCore.bestTimes[i]);
        }

        writeInt(GameCore.coins);

        writeInt(GameCore.unlockBits);
        writeInt(GameCanvas.shownTips);

        writeShort(GameCore.starBits);

        writeByte(GameCore.badgeBits);
        writeByte(GameCore.badgeMask);

        // The full buffer is written each time, including any bytes left from an earlier loaded
        // record.
        TextRenderer.saveRecord(saveSlot, GameCore.saveBuffer);
    }

    /**
     * Writes the low byte first. The shift keeps the sign, so -1 is written as four 0xFF bytes. If
     * the value does not fit, a message is printed and nothing is written.
     */
    private static void writeInt(int value) {
        if (GameCore.saveOffset + 4 >= GameCore.saveBuffer.length) {
            System.out.println(new StringBuffer("int Constants.BUFFER_SIZE too small!").append(GameCore.saveOffset).toString());
            return;
        }
        for (int i = 0; i < 4; ++i) {
            GameCore.saveBuffer[GameCore.saveOffset++] = (byte) value;
            value >>= 8;
        }
    }

    private static void writeBool(final boolean value) {
        if (GameCore.saveOffset >= GameCore.saveBuffer.length) {
            System.out.println("bool Constants.BUFFER_SIZE too small!");
            return;
        }
        GameCore.saveBuffer[GameCore.saveOffset++] = (byte) (value ? 1 : 0);
    }

    /**
     * Writes the low byte first, like writeInt, on two bytes.
     */
    private static void writeShort(short value) {
        if (GameCore.saveOffset + 2 >= GameCore.saveBuffer.length) {
            System.out.println(new StringBuffer("short Constants.BUFFER_SIZE too small!").append(GameCore.saveOffset).toString());
            return;
        }
        for (int i = 0; i < 2; ++i) {
            GameCore.saveBuffer[GameCore.saveOffset++] = (byte) value;
            value >>= 8;
        }
    }

    private static void writeByte(final byte value) {
        if (GameCore.saveOffset >= GameCore.saveBuffer.length) {
            System.out.println(new StringBuffer("int Constants.BUFFER_SIZE too small!").append(GameCore.saveOffset).toString());
            return;
        }
        GameCore.saveBuffer[GameCore.saveOffset++] = value;
    }

    /**
     * Rebuilds the value from the low byte first. Example: bytes 0x10, 0x27, 0, 0 give 10000, and
     * four 0xFF bytes give -1. Running past the end returns 0.
     */
    private static int readInt() {
        if (GameCore.saveOffset + 4 >= GameCore.saveBuffer.length) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value += (GameCore.saveBuffer[GameCore.saveOffset++] & 0xFF) << (i << 3);
        }
        return value;
    }

    private static boolean readBool() {
        if (GameCore.saveOffset >= GameCore.saveBuffer.length) {
            return false;
        }
        if (GameCore.saveBuffer[GameCore.saveOffset++] == 1) {
            return true;
        }
        return false;
    }

    private static short readShort() {
        if (GameCore.saveOffset + 2 >= GameCore.saveBuffer.length) {
            return 0;
        }
        short value = 0;
        for (int i = 0; i < 2; ++i) {
            // Example: bytes 0xFF, 0xFF add 255 and (short) 0xFF00, which is -256, so the result
            // is -1 and negative shorts read back unchanged.
            value += (short) ((GameCore.saveBuffer[GameCore.saveOffset++] & 0xFF) << (i << 3));
        }
        return value;
    }

    private static byte readByte() {
        if (GameCore.saveOffset >= GameCore.saveBuffer.length) {
            return 0;
        }
        return GameCore.saveBuffer[GameCore.saveOffset++];
    }

    /**
     * incoming must have at least as many entries as bestTimes.
     */
    public static void mergeBest(final int[] incoming) {
        for (int i = 0; i < GameCore.bestTimes.length; ++i) {
            // For slots 2, 7 and 9 a lower value wins: an empty slot takes the incoming value, and
            // otherwise a non-negative smaller value replaces it. Every other slot keeps the
            // larger value. Example: current 50 with incoming 40 becomes 40 in slot 7 but stays 50
            // in slot 3.
            if (i == 2 || i == 7 || i == 9) {
                if (GameCore.bestTimes[i] == -1) {
                    GameCore.bestTimes[i] = incoming[i];
                }
                else {
                    if (GameCore.bestTimes[i] < 0 || incoming[i] <= -1 || incoming[i] >= GameCore.bestTimes[i]) {
                        continue;
                    }
                    GameCore.bestTimes[i] = incoming[i];
                }
            }
            else if (incoming[i] > GameCore.bestTimes[i]) {
                GameCore.bestTimes[i] = incoming[i];
            }
        }
    }

    /**
     * Repeats the given frame of frame set 7 across size pixels inside a clip, then restores the
     * previous clip. frameSet is not read; callers pass 7, the set drawn. With horizontal true the
     * cells advance along x, otherwise along y. size / cell + 2 cells are drawn so the clipped end
     * is always filled: size 50 with 16 px cells draws 5 cells, 80 px.
     */
    public static void drawGauge(final int frameSet, final int frame, final int size, final boolean horizontal, int startX, int startY) {
        final Graphics2 graphics = FrameSet.getGraphics();
        final FrameSet gauges = AssetTable.frameSets[7];
        final int origX = graphics.getClipX();
        final int origY = graphics.getClipY();
        final int origWidth = graphics.getClipWidth();
        final int origHeight = graphics.getClipHeight();
        final int cellWidth = gauges.getFrameWidth(frame, 0);
        final int cellHeight = gauges.getFrameHeight(frame, 0);
        int totalCells;
        if (horizontal) {
            totalCells = size / cellWidth + 1;
            graphics.setClip(startX, startY, size, cellHeight);
        }
        else {
            totalCells = size / cellHeight + 1;
            graphics.setClip(startX, startY, cellWidth, size);
        }
        for (int i = 0; i <= totalCells; ++i) {
            if (horizontal) {
                gauges.drawFrame(frame, startX, startY, 0);
                startX += cellWidth;
            }
            else {
                gauges.drawFrame(frame, startX, startY, 0);
                startY += cellHeight;
            }
        }

        graphics.setClip(origX, origY, origWidth, origHeight);
    }

    /**
     * Sets up a one-message ticker whose cycle is the text width plus one screen width, so the
     * text enters from the right edge and starts over only after leaving on the left.
     */
    public static void setTextLines(final Text text) {
        (GameCore.textLines = new Text[1])[0] = text;
        GameCore.tickerCycle = 0;
        GameCore.scrollX = 0;
        TextRenderer.setFont(GameCore.fonts[0]);
        GameCore.tickerCycle = TextRenderer.getTextWidth(GameCore.textLines[0]) + GameCore.screenWidth;
    }

    /**
     * Builds a two-message ticker. Step 5 and above use the final message. Below that, the first
     * message is formatted with two numbers: step 2 gives 3 and 180 when getAdventure().getMode()
     * is 3, otherwise 60000 and 3.
     */
    public static void layoutResults(final int step) {
        GameCore.textLines = new Text[2];
        GameCore.tickerCycle = 0;
        GameCore.scrollX = 0;
        final Text secondLine = new Text();
        final Text firstLine = new Text();
        if (getAdventure().getMode() == 3) {
            if (step >= 5) {
                TextRenderer.loadString(585, firstLine);
                GameCore.textLines[0] = firstLine;
            }
            else {
                TextRenderer.loadString((step == 0) ? 605 : 584, firstLine);
                final Text firstArg = new Text(new StringBuffer().append(step + 1).toString());
                final Text secondArg = new Text(new StringBuffer().append(60 * (5 - step)).toString());
                GameCore.textLines[0] = firstLine.format(new Text[] { firstArg, secondArg });
            }
            TextRenderer.loadString(583, secondLine);
            GameCore.textLines[1] = secondLine;
        }
        else {
            if (step >= 5) {
                TextRenderer.loadString(588, firstLine);
                GameCore.textLines[0] = firstLine;
            }
            else {
                TextRenderer.loadString((step == 0) ? 606 : 587, firstLine);
                final Text firstArg = new Text(new StringBuffer().append((step + 1) * 20000).toString());
                final Text secondArg = new Text(new StringBuffer().append(step + 1).toString());
                GameCore.textLines[0] = firstLine.format(new Text[] { firstArg, secondArg });
            }
            TextRenderer.loadString(586, secondLine);
            GameCore.textLines[1] = secondLine;
        }
        TextRenderer.setFont(GameCore.fonts[0]);
        // One cycle is the first width, a half-screen gap, the second width and a one-screen
        // lead-in. Since x starts at screenWidth, the second line leaves the left edge exactly
        // when scrollX reaches tickerCycle.
        GameCore.tickerCycle = TextRenderer.getTextWidth(GameCore.textLines[0]) + TextRenderer.getTextWidth(GameCore.textLines[1]) + 3 * (GameCore.screenWidth >> 1);
    }

    public static void drawTicker() {
        final Graphics2 graphics = FrameSet.getGraphics();
        TextRenderer.setFont(GameCore.fonts[0]);
        final int y = GameCore.screenHeight - TextRenderer.getFontHeight() - 1;
        // The first message starts at the right edge and moves left as scrollX grows. Example: a
        // 200 pixel message on a 320 pixel screen gives a cycle of 520, so at scrollX 520 it is
        // back at x 320.
        int x = GameCore.screenWidth - GameCore.scrollX % GameCore.tickerCycle;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int w = AssetTable.frameSets[0].getFrameWidth(0, 0);
        // Keeps a margin as wide as frame 0 of set 0 on each side, from the text line down to the
        // bottom of the screen.
        graphics.setClip(w, y, GameCore.screenWidth - (w << 1), GameCore.screenHeight - y);
        for (int i = 0; i < GameCore.textLines.length; ++i) {
            if (i > 0) {
                // Each later message follows the previous one after a gap of half the screen
                // width.
                x += TextRenderer.getTextWidth(GameCore.textLines[i - 1]) + (GameCore.screenWidth >> 1);
            }
            // 16 + 4 is the MIDP TOP|LEFT anchor.
            TextRenderer.drawText(GameCore.textLines[i], x, y, 16 + 4);
        }

        // Moves 4 pixels per draw; the modulo above wraps the position, so scrollX only grows.
        GameCore.scrollX += 4;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * 31 sets the bits of all five worlds.
     */
    public static void unlockTierOne() {
        GameCore.tierMaskA = 31;
    }

    public static void unlockTierTwo() {
        GameCore.tierMaskB = 31;
    }

    public static void unlockTierThree() {
        GameCore.tierMaskC = 31;
    }

    public static void maxHints() {
        // The count is set to 11, one below the cap of 12 in raiseHintCount.
        GameCore.hintCount = 11;
    }

    public static void unlockFastTier() {
        GameCore.tierMaskA = 31;
        GameCore.pieceRowMask = 31;
    }

    public static void unlockAllProgress() {
        // This sets bits 0 to 22 of unlockBits.
        GameCore.unlockBits = 8388607;
    }

    /**
     * Takes one value from the unreturned slots at random. After the last one is returned the
     * index is reset, and the next round reuses the current order.
     */
    public static byte drawFromBagA() {
        byte value;
        if (GameCore.bagIndexA == 0) {
            // Only one value is left in the round; it is returned, and the whole bag becomes
            // available again.
            value = GameCore.bagA[GameCore.bagIndexA];
            GameCore.bagIndexA = GameCore.bagA.length - 1;
        }
        else {
            // The pick comes from slots 0 to index - 1. It is swapped into the top slot and
            // returned, and the top shrinks by one, so no value repeats within a round.
            final int randomIndex = Math.abs(GameCore.random.nextInt()) % GameCore.bagIndexA;
            final byte temp = GameCore.bagA[GameCore.bagIndexA];
            GameCore.bagA[GameCore.bagIndexA] = GameCore.bagA[randomIndex];
            GameCore.bagA[randomIndex] = temp;
            value = GameCore.bagA[GameCore.bagIndexA];
            --GameCore.bagIndexA;
        }
        return value;
    }

    public static byte drawFromBagB() {
        byte value;
        if (GameCore.bagIndexB == 0) {
            value = GameCore.bagB[GameCore.bagIndexB];
            GameCore.bagIndexB = GameCore.bagB.length - 1;
        }
        else {
            final int randomIndex = Math.abs(GameCore.random.nextInt()) % GameCore.bagIndexB;
            final byte temp = GameCore.bagB[GameCore.bagIndexB];
            GameCore.bagB[GameCore.bagIndexB] = GameCore.bagB[randomIndex];
            GameCore.bagB[randomIndex] = temp;
            value = GameCore.bagB[GameCore.bagIndexB];
            --GameCore.bagIndexB;
        }
        return value;
    }

    public static byte drawFromBagC() {
        byte value;
        if (GameCore.bagIndexC == 0) {
            value = GameCore.bagC[GameCore.bagIndexC];
            GameCore.bagIndexC = GameCore.bagC.length - 1;
        }
        else {
            final int randomIndex = Math.abs(GameCore.random.nextInt()) % GameCore.bagIndexC;
            final byte temp = GameCore.bagC[GameCore.bagIndexC];
            GameCore.bagC[GameCore.bagIndexC] = GameCore.bagC[randomIndex];
            GameCore.bagC[randomIndex] = temp;
            value = GameCore.bagC[GameCore.bagIndexC];
            --GameCore.bagIndexC;
        }
        return value;
    }
}
