package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Flow.*;

import com.ea.sdk.Play;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void firstStartAsksTheLanguageAndSoundThenShowsSplashesTitleAndMenu() throws Exception {
        Play.start();
        until(1);
        Play.press(FIRE);
        assertEquals(0, GameCore.getLanguage());
        until(3);
        Play.press(RIGHT_SOFT);
        assertFalse(GameCore.isSoundOn());
        until(4);
        Play.frames(10);
        assertEquals(4, screen());
        until(5);
        until(6);
        Play.frames(20);
        assertEquals(6, screen());
        Play.press(LEFT);
        until(7);
        assertFalse(playing(0));
    }

}
