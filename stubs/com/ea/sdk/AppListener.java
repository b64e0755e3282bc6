// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

/** What the frame loop of {@link Keys} and the MIDlet call on the game. */
public interface AppListener {
    void init();

    void update(long time);

    void paint(Graphics2 g);

    void keyPressed(int key);

    void pause();

    void resume();

    void exit();
}
