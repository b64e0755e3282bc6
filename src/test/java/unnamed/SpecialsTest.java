package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Flow.*;

import com.ea.sdk.Play;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The special gems and cells of the Quest levels that data/make_levels.py gives them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialsTest {

    /**
     * From wherever the last test left the game, Silver Quest level slot of world w, ready for
     * moves.
     */
    private static void play(int w, int slot) throws Exception {
        Board.quit();
        open((int[]) field(menu(), "menuItemIds"), 16, 13);
        int[] rows = (int[]) field(menu(), "menuItems");
        int id = java.util.Arrays.toString(rows).contains("52") ? 52 : 51;
        for (int k = 0; k < rows.length && rows[menuInt("selection")] != id; k++) {
            Play.press(DOWN);
        }
        Play.press(FIRE);
        if (id == 51) {
            until(16);
            Play.press(FIRE);
        }
        until(14);
        // The worlds before w are done; moving onto w lets the world screen read it.
        setCore("tierMaskA", (1 << w) - 1);
        setCore("tierMaskB", 0);
        setCore("tierMaskC", 0);
        for (int k = 0; k < 5 && (k == 0 || menuInt("selection") != w); k++) {
            Play.press(RIGHT);
        }
        Play.frames(20);
        assertEquals(w, menuInt("selection"));
        Play.press(FIRE);
        until(15);
        if (((Boolean) field(menu(), "showingDetail")).booleanValue()) {
            Play.press(FIRE);
        }
        toSlot(slot);
        assertEquals(slot, menuInt("levelIndex"));
        Board.playSlot();
        assertEquals(w, Board.getInt("worldIndex"));
        assertEquals(slot, Board.getInt("levelIndex"));
        assertEquals(0, Board.getInt("variant"));
    }

    interface Done {
        boolean done() throws Exception;
    }

    /** Runs frames until done, closing tips on the way; whether done came. */
    private static boolean run(Done d) throws Exception {
        for (int k = 0; k < 600; k++) {
            if (d.done()) {
                return true;
            }
            if (Board.getInt("screenState") == 5) {
                Play.press(FIRE);
            } else {
                Play.frame(50);
            }
        }
        return d.done();
    }

    private static boolean inPool(int gem) throws Exception {
        byte[][] specs = (byte[][]) Board.get("gemSpecs");
        for (int i = 0; i < specs.length; i++) {
            if (specs[i][0] == gem) {
                return true;
            }
        }
        return false;
    }

    private static int count(int gem) throws Exception {
        byte[][] b = Board.gems();
        int n = 0;
        for (int r = 0; r < b.length; r++) {
            for (int c = 0; c < b[0].length; c++) {
                n += b[r][c] == gem ? 1 : 0;
            }
        }
        return n;
    }

    /** Plants gem g at (r, c), as the board holds it and as it is drawn. */
    private static void put(int r, int c, int g) throws Exception {
        Board.gems()[r][c] = (byte) g;
        cell(r, c).setMotionAction((byte) g);
    }

    /** Three gems g planted at the top so that swapping (0, 2) down lines them up; then that swap. */
    private static void clearThree(int g) throws Exception {
        byte[][] b = Board.gems();
        put(0, 2, b[2][2] != g ? b[2][2] : b[2][3]);
        put(0, 0, g);
        put(0, 1, g);
        put(1, 2, g);
        Board.swap(new int[] { 0, 2, 1 });
    }

    private static Actor cell(int r, int c) throws Exception {
        return ((Actor[][]) Board.get("cells"))[r][c];
    }

    @Test
    public void a1CoinGemsComeInRefillsAtMostFiveAndEachClearedOneIsACoin() throws Exception {
        play(1, 0);
        assertTrue(inPool(5));
        for (int k = 0; k < 40 && count(5) == 0; k++) {
            Board.swap(Board.move(true));
            Board.settle();
            assertTrue(count(5) <= 5);
        }
        assertTrue(count(5) > 0);
        int coins = Board.getInt("coins");
        clearThree(5);
        run(() -> Board.getInt("coins") >= coins + 3);
        Board.settle();
        assertEquals(coins + 3, Board.getInt("coins"));
    }

    @Test
    public void a2EachClearedTimeGemGivesThreeSecondsBack() throws Exception {
        play(1, 1);
        assertTrue(inPool(17));
        assertTrue((((short[]) Play.get(GameCanvas.class, "levelTypeFlags"))[Board.getInt("levelType")] & 128) != 0);
        for (int k = 0; k < 40 && count(17) == 0; k++) {
            Board.swap(Board.move(true));
            Board.settle();
        }
        assertTrue(count(17) > 0);
        // The clock is held (the developer panel's Timer Stop) at 60 s used, so only the gems move it.
        java.lang.reflect.Field stop = GameCanvas.class.getDeclaredField("cheatTimerStop");
        stop.setAccessible(true);
        stop.setBoolean(null, true);
        java.lang.reflect.Field clock = GameCanvas.class.getDeclaredField("levelClock");
        clock.setAccessible(true);
        clock.setLong(Board.level(), 60000L);
        clearThree(17);
        run(() -> clock.getLong(Board.level()) <= 51000L);
        Board.settle();
        stop.setBoolean(null, false);
        assertEquals(51000L, clock.getLong(Board.level()));
    }

    @Test
    public void a3BlockedCellsHoldNoGemAndTheCursorSkipsThem() throws Exception {
        play(2, 0);
        int rows = Board.getInt("rows"), cols = Board.getInt("cols");
        assertEquals(1, cell(rows - 1, 0).action);
        assertEquals(1, cell(rows - 1, cols - 1).action);
        assertEquals(-1, Board.gems()[rows - 1][0]);
        Board.cursorTo(Board.getInt("selRow"), 1);
        Board.cursorTo(rows - 1, 1);
        Board.step(LEFT);
        assertEquals(cols - 2, Board.getInt("selCol"));
        Board.step(RIGHT);
        assertEquals(1, Board.getInt("selCol"));
        Board.swap(Board.move(true));
        Board.settle();
        assertEquals(1, cell(rows - 1, 0).action);
        assertEquals(-1, Board.gems()[rows - 1][cols - 1]);
    }

    @Test
    public void a4AMatchThroughACoveredCellRemovesItsOverlayAndFreesItsGem() throws Exception {
        play(2, 2);
        int r = Board.getInt("rows") - 1;
        Actor covered = cell(r, 2);
        assertEquals(2, covered.action);
        assertTrue(((Boolean) field(covered.motion, "secondaryVisible")).booleanValue());
        byte[][] b = Board.gems();
        byte g = b[r][2];
        assertTrue(g >= 0 && g <= 2);
        // The cursor cannot stand on it: from its left neighbour, right goes past it.
        Board.cursorTo(r - 1, 1);
        Board.cursorTo(r, 1);
        Board.step(RIGHT);
        assertEquals(3, Board.getInt("selCol"));
        put(r, 4, b[r - 1][3] != g ? b[r - 1][3] : b[r - 1][5]);
        put(r, 3, g);
        put(r - 1, 4, g);
        Board.swap(new int[] { r - 1, 4, 1 });
        Board.settle();
        assertEquals(0, covered.action);
        assertFalse(((Boolean) field(covered.motion, "secondaryVisible")).booleanValue());
        // A plain cell now: the cursor stops on it.
        Board.cursorTo(r, 1);
        Board.step(RIGHT);
        assertEquals(2, Board.getInt("selCol"));
    }

    @Test
    public void a5FourCollectiblesReachingTheBottomFlyToTheGemSlotsAndShowTheDialog() throws Exception {
        play(3, 0);
        assertEquals(8, Board.getInt("levelType"));
        assertTrue((((short[]) Play.get(GameCanvas.class, "levelTypeFlags"))[8] & 64) != 0);
        assertEquals(4, Board.getInt("gemSlotCount"));
        assertEquals(18, Board.getInt("gemFrameBase"));
        byte[][] b = Board.gems();
        int rows = b.length, placed = 0;
        // Dealt in the top three rows; each is moved to the bottom row, swapping places with the gem there.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < b[0].length; c++) {
                if (b[r][c] >= 18) {
                    int to = 2 * placed++, t = b[rows - 1][to];
                    put(rows - 1, to, b[r][c]);
                    put(r, c, t);
                }
            }
        }
        assertEquals(4, placed);
        clearThree(b[3][0]);
        // Each one flies along its path in as many updates as its animation has frames: its last
        // place on the way is one step short of the end it is then put at.
        java.util.Map<BattleEffect, int[]> last = new java.util.IdentityHashMap<BattleEffect, int[]>();
        int[] off = { 0, 0 };
        assertTrue(run(() -> {
            for (BattleEffect fx = ((BattleEffect) Play.get(GameCanvas.class, "effectList")).next; fx != null; fx = fx.next) {
                int[] was = last.get(fx), now = { ((Byte) field(fx, "phase")).intValue(), (Integer) field(fx, "x"), (Integer) field(fx, "y") };
                if (fx.getType() == 3 && was != null && was[0] == 1 && now[0] == 2) {
                    off[0]++;
                    off[1] = Math.max(off[1], Math.abs(was[1] + (Integer) field(fx, "dx") - now[1]) + Math.abs(was[2] + (Integer) field(fx, "dy") - now[2]));
                }
                last.put(fx, now);
            }
            return Board.getInt("gemSlotMask") == 15 && Board.getInt("currentTipTextId") == 532;
        }));
        assertEquals(4, off[0]);
        assertTrue(off[1] < 256);
        assertEquals(0, count(18) + count(19) + count(20) + count(21));
    }
}
