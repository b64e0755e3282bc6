/*
 * Checks that the exit dialog closes on back, and that confirming it keeps progress for the next
 * start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Flow.*;

import com.ea.sdk.Play;

import org.junit.Test;

public class QuitTest {
    @Test
    public void exitDialogClosesOnBackAndOnConfirmSavesForTheNextStart() throws Exception {
        toMainMenu();
        GameCore.unlockAllProgress();
        // The right soft key opens subState 1 and a second press closes it to -1. Opening it again
        // and confirming with FIRE destroys the app.
        Play.press(RIGHT_SOFT);
        assertEquals(1, ((Byte) field(menu(), "subState")).byteValue());
        Play.press(RIGHT_SOFT);
        assertEquals(-1, ((Byte) field(menu(), "subState")).byteValue());
        Play.press(RIGHT_SOFT);
        Play.press(FIRE);
        assertTrue(Play.destroyed());
        // A new start loads the classes afresh: the save buffer is read from its start.
        java.lang.reflect.Field offset = GameCore.class.getDeclaredField("saveOffset");
        offset.setAccessible(true);
        offset.setInt(null, 0);
        GameCore.resetProgress();
        Play.restart();
        // After the restart, the language reads 0 and item 22 is still unlocked, so the unlock
        // made before quitting was saved.
        assertEquals(0, GameCore.getLanguage());
        assertTrue(GameCore.isUnlocked(22));
    }
}
