package unnamed;

import static org.junit.Assert.assertEquals;

import com.ea.sdk.Play;

/** Test helper: the screens of the game as the player reaches them. */
public final class Flow {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

    static int core() throws Exception {
        return ((Integer) Play.get(GameCore.class, "state")).intValue();
    }

    static MainMenuScreen menu() throws Exception {
        return (MainMenuScreen) Play.get(GameCore.class, "menu");
    }

    /** The front end's state, -1 outside it. */
    static int screen() throws Exception {
        return core() == 1 && menu() != null ? MainMenuScreen.getStateOf(menu()) : -1;
    }

    /** Runs frames, letting the loader thread work, until the front end shows screen s. */
    public static void until(int s) throws Exception {
        for (int k = 0; k < 2000 && screen() != s; k++) {
            Play.frame(50);
            Thread.sleep(1);
        }
        if (screen() != s) {
            throw new AssertionError("screen " + screen() + " instead of " + s);
        }
        // The screen slides in before it reads keys.
        Play.frames(20);
    }

    private static boolean started;

    /**
     * The main menu: the first call starts the game and plays through the first screens, sound
     * on; later calls go back from the screen the last test left.
     */
    public static void toMainMenu() throws Exception {
        if (started) {
            for (int k = 0; k < 20 && screen() != 7; k++) {
                // The loader thread works in real time while the front end loads.
                for (int n = 0; n < 2000 && (screen() == 2 || screen() == -1); n++) {
                    Play.tick(50);
                    Thread.sleep(1);
                }
                // Stories and completion panels go on with confirm, other screens go back.
                Play.press(screen() == 16 || screen() == 21 ? FIRE : RIGHT_SOFT);
                Play.frames(20);
            }
            until(7);
            return;
        }
        started = true;
        Play.start();
        for (int k = 0; k < 2000 && screen() != 1 && screen() != 3; k++) {
            Play.tick(50);
            Thread.sleep(1);
        }
        if (screen() == 1) {
            Play.press(FIRE);
        }
        until(3);
        Play.press(FIRE);
        until(6);
        Play.press(FIRE);
        until(7);
    }

    /** Whether the last frame drew a label in the rows' colour on the selected row's bar. */
    static boolean selectedLabelShows() {
        for (int y = 0; y < 240; y++) {
            for (int x = 0; Play.pixel(0, y) == 0x9E3628 && x < 320; x++) {
                if (Play.pixel(x, y) == 0xB3951F) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves to the row with text id among ids, confirms it, and waits for screen s. */
    public static void open(int[] ids, int id, int s) throws Exception {
        for (int k = 0; k < ids.length && ids[((Byte) field(menu(), "selection")).byteValue()] != id; k++) {
            Play.press(DOWN);
        }
        Play.press(FIRE);
        until(s);
    }

    /** Whether the sound of GameCore's sound index plays. */
    static boolean playing(int index) throws Exception {
        short id = ((short[][]) Play.get(GameCore.class, "sounds"))[index][0];
        return ((com.ea.sdk.SoundPlayer) Play.get(GameCore.class, "soundPlayer")).isPlaying(id);
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int menuInt(String name) throws Exception {
        return ((Number) field(menu(), name)).intValue();
    }

    /** From wherever the last test left the game, confirms the mode menu's row id. */
    static void modeRow(int id) throws Exception {
        Board.quit();
        open((int[]) field(menu(), "menuItemIds"), 16, 13);
        int[] rows = (int[]) field(menu(), "menuItems");
        for (int k = 0; k < rows.length && rows[menuInt("selection")] != id; k++) {
            Play.press(DOWN);
        }
        assertEquals(id, rows[menuInt("selection")]);
        Play.press(FIRE);
    }

    /** On the world screen, the world w, once its slide has ended. */
    static void toWorld(int w) throws Exception {
        for (int k = 0; k < 5 && menuInt("selection") != w; k++) {
            Play.press(RIGHT);
        }
        Play.frames(20);
        assertEquals(w, menuInt("selection"));
    }

    /** From the world screen, the map of world w, its detail panel closed. */
    static void map(int w) throws Exception {
        toWorld(w);
        Play.press(FIRE);
        until(15);
        if (((Boolean) field(menu(), "showingDetail")).booleanValue()) {
            Play.press(FIRE);
        }
    }

    /** Moves the map cursor along the map's links to slot target. */
    static void toSlot(int target) throws Exception {
        short[] links = ((short[][]) field(menu(), "slotNeighbors"))[menuInt("selectedWorld")];
        int[] shift = { 4, 12, 8, 0 };
        int[] key = { UP, LEFT, RIGHT, DOWN };
        java.util.Map<Integer, int[]> path = new java.util.HashMap<Integer, int[]>();
        java.util.LinkedList<Integer> queue = new java.util.LinkedList<Integer>();
        path.put(menuInt("levelIndex"), new int[0]);
        queue.add(menuInt("levelIndex"));
        while (!queue.isEmpty()) {
            int at = queue.removeFirst();
            for (int d = 0; d < 4; d++) {
                int next = (links[at] >> shift[d] & 15) - 1;
                if (next >= 0 && !path.containsKey(next)) {
                    int[] p = path.get(at), q = new int[p.length + 1];
                    System.arraycopy(p, 0, q, 0, p.length);
                    q[p.length] = key[d];
                    path.put(next, q);
                    queue.add(next);
                }
            }
        }
        int[] keys = path.get(target);
        for (int k = 0; k < keys.length; k++) {
            Play.press(keys[k]);
        }
        assertEquals(target, menuInt("levelIndex"));
    }

    /** Sets a static field of GameCore, as a save of that progress would. */
    static void setCore(String name, int value) throws Exception {
        java.lang.reflect.Field f = GameCore.class.getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(null, (byte) value);
        } else {
            f.setInt(null, value);
        }
    }
}
