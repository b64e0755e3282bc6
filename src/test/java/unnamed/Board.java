package unnamed;

import com.ea.sdk.Play;

/** Test helper: the board of the running level, and moves on it made with the keys. */
public final class Board {
    public static GameCanvas level() throws Exception {
        return GameCore.getAdventure();
    }

    public static Object get(String name) throws Exception {
        return Flow.field(level(), name);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static byte[][] gems() throws Exception {
        return (byte[][]) get("cellGems");
    }

    /** A copy of the board as it stands now. */
    public static byte[][] gemsNow() throws Exception {
        byte[][] b = gems(), c = new byte[b.length][];
        for (int r = 0; r < b.length; r++) {
            c[r] = (byte[]) b[r].clone();
        }
        return c;
    }

    /** Runs frames until the level's screen state is s. */
    public static void until(int s) throws Exception {
        for (int k = 0; k < 3000 && (level() == null || getInt("screenState") != s); k++) {
            Play.frame(50);
            Thread.sleep(1);
        }
        if (getInt("screenState") != s) {
            throw new AssertionError("level screen " + getInt("screenState") + " instead of " + s);
        }
    }

    /** Runs frames, closing any tip on the way (screen 5), until the level shows screen s. */
    public static void through(int s) throws Exception {
        for (int k = 0; k < 1000 && getInt("screenState") != s; k++) {
            if (getInt("screenState") == 5) {
                Play.press(Flow.FIRE);
            } else {
                Play.frame(50);
            }
        }
        until(s);
    }

    /** Runs frames, closing tips, until the board waits for a move. */
    public static void settle() throws Exception {
        for (int k = 0; k < 1000 && !(getInt("screenState") == 4 && getInt("playPhase") == 1); k++) {
            if (getInt("screenState") == 5) {
                Play.press(Flow.FIRE);
            } else {
                Play.frame(50);
            }
        }
    }

    /** Whether gem g lies at (r, c) of board b. */
    private static boolean at(byte[][] b, int r, int c, int g) {
        return r >= 0 && c >= 0 && r < b.length && c < b[0].length && b[r][c] == g;
    }

    private static boolean line(byte[][] b, int r, int c) {
        int g = b[r][c];
        if (g < 0) {
            return false;
        }
        int h = 1, v = 1;
        for (int k = 1; at(b, r, c - k, g); k++) h++;
        for (int k = 1; at(b, r, c + k, g); k++) h++;
        for (int k = 1; at(b, r - k, c, g); k++) v++;
        for (int k = 1; at(b, r + k, c, g); k++) v++;
        return h >= 3 || v >= 3;
    }

    /** The number of cells that stand in a line of three or more on board b. */
    private static int inLines(byte[][] b) {
        int n = 0;
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c < b[0].length; c++) {
                n += line(b, r, c) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * A swap of (r, c) with its right (dir 0) or lower (dir 1) neighbour that makes a line, or
     * none, as lines asks; a line of just three where the board has one. Null when there is none.
     */
    public static int[] move(boolean lines) throws Exception {
        byte[][] b = gems();
        int[] any = null;
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c < b[0].length; c++) {
                for (int d = 0; d < 2; d++) {
                    int r2 = r + d, c2 = c + 1 - d;
                    if (r2 >= b.length || c2 >= b[0].length || b[r][c] < 0 || b[r2][c2] < 0 || b[r][c] == b[r2][c2]) {
                        continue;
                    }
                    byte t = b[r][c];
                    b[r][c] = b[r2][c2];
                    b[r2][c2] = t;
                    int made = inLines(b);
                    b[r2][c2] = b[r][c];
                    b[r][c] = t;
                    if ((made > 0) == lines) {
                        if (!lines || made == 3) {
                            return new int[] { r, c, d };
                        }
                        any = new int[] { r, c, d };
                    }
                }
            }
        }
        return any;
    }

    /** Presses a direction key and lets the cursor finish its step. */
    public static void step(int key) throws Exception {
        Play.press(key);
        for (int k = 0; k < 40 && ((Boolean) get("cursorMoving")).booleanValue(); k++) {
            Play.frame(50);
        }
    }

    /** Moves the cursor to (r, c) with the direction keys. */
    public static void cursorTo(int r, int c) throws Exception {
        for (int k = 0; k < 20 && getInt("selRow") != r; k++) {
            step(getInt("selRow") < r ? Flow.DOWN : Flow.UP);
        }
        for (int k = 0; k < 20 && getInt("selCol") != c; k++) {
            step(getInt("selCol") < c ? Flow.RIGHT : Flow.LEFT);
        }
    }

    /** Picks the gem at (r, c) and swaps it right (dir 0) or down (dir 1). */
    public static void swap(int[] m) throws Exception {
        cursorTo(m[0], m[1]);
        Play.press(Flow.FIRE);
        Play.frames(2);
        step(m[2] == 0 ? Flow.RIGHT : Flow.DOWN);
    }

    /** From play, the pause menu and its key sequence: the developer panel. */
    public static void developerPanel() throws Exception {
        Play.press(Flow.RIGHT_SOFT);
        int[] keys = { Flow.STAR, Flow.STAR, 52, 50, 54, 51, Flow.STAR };
        for (int k = 0; k < keys.length; k++) {
            Play.press(keys[k]);
        }
    }

    /** Wins the running level: the developer panel's One Move Win, one move, then the results. */
    public static void win() throws Exception {
        developerPanel();
        for (int k = 0; k < 4 && getInt("optionMenuIndex") != 0; k++) {
            Play.press(Flow.UP);
        }
        Play.press(Flow.FIRE);
        Play.press(Flow.RIGHT_SOFT);
        until(6);
        Play.press(Flow.RIGHT_SOFT);
        until(4);
        swap(move(true));
        through(9);
        // The toggle is static: it is turned off again for the levels after this one.
        java.lang.reflect.Field win = GameCanvas.class.getDeclaredField("cheatOneMoveWin");
        win.setAccessible(true);
        win.setBoolean(null, false);
    }

    /** On a map, starts the level under the cursor, through its story, ready for moves. */
    public static void playSlot() throws Exception {
        Play.press(Flow.FIRE);
        Flow.until(16);
        Play.press(Flow.FIRE);
        begin();
    }

    /** From the level's intro page, once it has loaded, the board ready for moves. */
    public static void begin() throws Exception {
        until(2);
        Play.frames(30);
        Play.press(Flow.FIRE);
        settle();
    }

    /** Confirms the results until the level is left. */
    public static void leaveResults() throws Exception {
        for (int k = 0; k < 400 && Flow.core() == 2; k++) {
            Play.press(Flow.FIRE);
        }
    }

    /** Leaves a running level for the front end: through the pause menu, the results or the end message. */
    public static void quit() throws Exception {
        for (int k = 0; k < 2000 && Flow.core() == 2; k++) {
            int state = getInt("screenState");
            if (state == 4 && getInt("playPhase") == 1) {
                Play.press(Flow.RIGHT_SOFT);
                for (int n = 0; n < 7 && ((int[]) get("menuIds"))[getInt("pauseMenuIndex")] != 9; n++) {
                    Play.press(Flow.DOWN);
                }
                Play.press(Flow.FIRE);
                Play.press(Flow.FIRE);
            } else if (state == 2 || state == 5 || state == 9 || state == 18) {
                Play.press(Flow.FIRE);
            } else if (state == 17) {
                Play.press(Flow.RIGHT_SOFT);
            } else {
                Play.frame(50);
            }
        }
        Flow.toMainMenu();
    }

    /** The Quick Play set-up screen, from wherever the last test left the game. */
    public static void setUp() throws Exception {
        quit();
        Flow.open((int[]) Flow.field(Flow.menu(), "menuItemIds"), 17, 8);
    }

    /** From the set-up screen with the choices shown, a Quick Play level of that style, ready for moves. */
    public static void start(int style) throws Exception {
        for (int k = 0; k < 4 && ((Byte) Flow.field(Flow.menu(), "styleChoice")).byteValue() != style; k++) {
            Play.press(Flow.RIGHT);
        }
        Play.press(Flow.FIRE);
        begin();
    }

    /** A Quick Play level of style 0 (turn every cell gold), ready for moves. */
    public static void quickPlay() throws Exception {
        setUp();
        start(0);
    }
}
