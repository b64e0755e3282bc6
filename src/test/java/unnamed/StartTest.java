/*
 * Starts the game through Play, then polls its core and menu states for up to 15 seconds, and
 * passes only if menu states 2 and 1 both appeared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.Play;

import org.junit.Test;

public class StartTest {
    private static int state() throws Exception {
        return ((Integer) Play.get(GameCore.class, "state")).intValue();
    }

    @Test
    public void startBehindTheCheckShowsTheIntroThenTheLoadingScreen() throws Exception {
        Play.start();
        assertEquals(26, state());
        Play.show();
        // The loop runs on its own: the states seen are polled until the language list (1) shows.
        java.util.Set seen = new java.util.HashSet();
        long end = System.currentTimeMillis() + 15000;
        // The loop ends early once menu 1 is seen; on timeout the assertion's message lists every
        // state recorded.
        while (System.currentTimeMillis() < end && !seen.contains("menu 1")) {
            Object menu = Play.get(GameCore.class, "menu");
            // The menu's state is read only while the core state is 1 and a menu exists; otherwise
            // the core state is recorded.
            seen.add(state() == 1 && menu != null ? "menu " + MainMenuScreen.getStateOf((MainMenuScreen) menu) : "core " + state());
        }
        assertTrue(seen.toString(), seen.contains("menu 2") && seen.contains("menu 1"));
    }
}
