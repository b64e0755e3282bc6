package unnamed;

/**
 * Runs the loading steps of a MainMenuScreen in their own thread while the screen is loading
 * (state 2); update changes the state when the last step is done.
 */
final class MenuLoader implements Runnable {
    private final MainMenuScreen screen;

    MenuLoader(MainMenuScreen screen) {
        this.screen = screen;
    }

    public void run() {
        while (MainMenuScreen.getStateOf(screen) == 2) {
            screen.update();
            Thread.yield();
        }
    }
}
