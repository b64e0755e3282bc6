package unnamed;

/**
 * Runs the loading steps of a MainMenuScreen in their own thread while the screen is loading
 * (state 2); update changes the state when the last step is done. Each step runs between two
 * frames of the canvas (it holds the canvas's frame lock), so no frame sees a screen half set up.
 */
final class MenuLoader implements Runnable {
    private final MainMenuScreen screen;

    MenuLoader(MainMenuScreen screen) {
        this.screen = screen;
    }

    public void run() {
        while (MainMenuScreen.getStateOf(screen) == 2) {
            synchronized (com.ea.sdk.Keys.class) {
                screen.update();
            }
            Thread.yield();
        }
    }
}
