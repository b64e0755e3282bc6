/*
 * Walks through the main menu and the screens reached from it, each test starting with
 * Flow.toMainMenu and driving the game only by simulated key presses through Play. Menu state with
 * no accessor is read by field name through Flow.field on the current Flow.menu. Each screen
 * change is awaited with Flow.until before the next press. Most tests end by pressing the right
 * soft key and waiting for screen 7 again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Flow.*;

import com.ea.sdk.Play;

import org.junit.Test;

/** The front end, from the first start to each screen of the main menu. */
public class FrontEndTest {
    /**
     * Ids of the main menu's rows, read again on each call so they match the menu shown at that
     * moment.
     */
    private static int[] items() throws Exception {
        return (int[]) field(menu(), "menuItemIds");
    }

    @Test
    public void soundConfirmedPlaysTheMenuMusicAndTheMenuWrapsAndShowsSoftKeys() throws Exception {
        toMainMenu();
        // These two checks need the start to have left sound on; playing(0) is checked only after
        // that.
        assertTrue(GameCore.isSoundOn());
        assertTrue(playing(0));
        assertEquals(0, GameCore.selectionRow);
        // Up from row 0 wraps to the last row: with five rows, selection becomes 4. Down from
        // there wraps back to 0.
        Play.press(UP);
        assertEquals(items().length - 1, ((Byte) field(menu(), "selection")).byteValue());
        Play.press(DOWN);
        assertEquals(0, ((Byte) field(menu(), "selection")).byteValue());
    }

    @Test
    public void helpAndAboutPagesOpenAndGoBack() throws Exception {
        toMainMenu();
        // The row with id 58 is opened and screen 10 awaited; the page's header id then equals the
        // row id.
        open(items(), 58, 10);
        assertEquals(58, ((Integer) field(menu(), "headerId")).intValue());
        Play.press(RIGHT_SOFT);
        until(7);
        open(items(), 19, 11);
        // Here the title id is not the row id: row 19 shows title 20.
        assertEquals(20, ((Integer) field(menu(), "titleId")).intValue());
        Play.press(RIGHT_SOFT);
        until(7);
    }

    @Test
    public void moreGamesOpensAndLeavesToTheMenu() throws Exception {
        toMainMenu();
        // The third row must carry id 22 before it is opened, and the screen it opens is also
        // numbered 22.
        assertEquals(22, items()[2]);
        open(items(), 22, 22);
        // A down press inside that screen must not leave it.
        Play.press(DOWN);
        assertEquals(22, screen());
        Play.press(RIGHT_SOFT);
        until(7);
    }

    @Test
    public void settingsToggleTheirFlagsAndResetProgress() throws Exception {
        toMainMenu();
        open(items(), 57, 25);
        // FIRE on the first row turns sound off, and a second FIRE turns it back on, after which
        // the check with 10 must pass.
        Play.press(FIRE);
        assertFalse(GameCore.isSoundOn());
        Play.press(FIRE);
        assertTrue(GameCore.isSoundOn());
        assertTrue(playing(10));
        // The flag is read before the press and its negation is expected after, so the check holds
        // whatever the save held.
        boolean vibration = GameCore.isMusicOn();
        Play.press(DOWN);
        Play.press(FIRE);
        assertEquals(!vibration, GameCore.isMusicOn());
        boolean tips = GameCore.isSfxOn();
        Play.press(DOWN);
        Play.press(FIRE);
        assertEquals(!tips, GameCore.isSfxOn());
        // Progress is unlocked first so that the reset has something to clear. Backing out of the
        // fourth row's step leaves item 0 unlocked; two FIRE presses then clear it.
        GameCore.unlockAllProgress();
        Play.press(DOWN);
        Play.press(FIRE);
        Play.press(RIGHT_SOFT);
        assertTrue(GameCore.isUnlocked(0));
        Play.press(FIRE);
        Play.press(FIRE);
        assertFalse(GameCore.isUnlocked(0));
        Play.press(RIGHT_SOFT);
        until(7);
    }

    @Test
    public void modeMenuGalleryAndRecordsOpen() throws Exception {
        toMainMenu();
        open(items(), 16, 13);
        // menuItems holds the mode menu's row ids. The first is 51, and up from it wraps to the
        // last row, id 504.
        int[] modes = (int[]) field(menu(), "menuItems");
        assertEquals(51, modes[0]);
        Play.press(UP);
        assertEquals(504, modes[((Byte) field(menu(), "selection")).byteValue()]);
        open(modes, 56, 18);
        // On screen 18, left leaves the selection at 22.
        Play.press(LEFT);
        assertEquals(22, ((Byte) field(menu(), "selection")).byteValue());
        Play.press(RIGHT_SOFT);
        until(13);
        // Row 504 opens screen 19, whose ranking starts on page 0, and left does not move it
        // lower. Right goes to page 1 with the cursor on that page's first entry: with 5 entries
        // per page, rankCursor is 5.
        open((int[]) field(menu(), "menuItems"), 504, 19);
        Play.press(LEFT);
        assertEquals(0, ((Integer) field(menu(), "rankPage")).intValue());
        Play.press(RIGHT);
        assertEquals(1, ((Integer) field(menu(), "rankPage")).intValue());
        assertEquals(((Integer) field(menu(), "rankPerPage")).intValue(), ((Integer) field(menu(), "rankCursor")).intValue());
        Play.press(RIGHT_SOFT);
        until(13);
        // Two backs are needed: one to screen 13, then one to screen 7.
        Play.press(RIGHT_SOFT);
        until(7);
    }

    @Test
    public void theKeySequenceOpensTheCheatMenuWhoseRowsUnlock() throws Exception {
        toMainMenu();
        // The keys are pressed one by one in this order, star keys included; they open screen 23,
        // whose selected row must draw its label.
        int[] keys = { STAR, STAR, 54, 51, 54, 56, STAR };
        for (int k = 0; k < keys.length; k++) {
            Play.press(keys[k]);
        }
        until(23);
        assertTrue(selectedLabelShows());
        // Confirming the first row returns to screen 7 and sets isFlagSet(4, 0).
        Play.press(FIRE);
        until(7);
        assertTrue(GameCore.isFlagSet(4, 0));
    }

    @Test
    public void volumeKeysStepByTenAndHidingPauses() throws Exception {
        toMainMenu();
        // Keys -36 and -37 step the VolumeControl volume by ten: after one -36 it reads 100, and
        // two -37 presses bring it to 80.
        Play.press(-36);
        assertEquals(100, com.ea.sdk.VolumeControl.getInstance().getVolume());
        Play.press(-37);
        Play.press(-37);
        assertEquals(80, com.ea.sdk.VolumeControl.getInstance().getVolume());
        // Hiding the game sets GameCore.paused, and showing it again clears it.
        Play.hide();
        assertTrue(GameCore.paused);
        Play.unhide();
        assertFalse(GameCore.paused);
    }
}
