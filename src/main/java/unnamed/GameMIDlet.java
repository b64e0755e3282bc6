package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * The game's MIDlet: its first start creates the start-up screen and starts it; a later start,
 * the host resuming it, resumes the game.
 */
public final class GameMIDlet extends SDKMIDlet {
    private GameCanvas startScreen;

    protected void startApp() {
        if (startScreen == null) {
            startScreen = new GameCanvas(this);
            startScreen.start();
        } else {
            resumeApp();
        }
    }
}
