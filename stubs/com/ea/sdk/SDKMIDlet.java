// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCore;

/** The MIDlet base: application properties, quitting, and the start of the game. */
public abstract class SDKMIDlet extends MIDlet {
    static SDKMIDlet instance;
    static Keys keys;

    protected SDKMIDlet() {
        instance = this;
    }

    /** The application property key (JAD or manifest). */
    public static String getProperty(String key) {
        return instance.getAppProperty(key);
    }

    /** Ends the MIDlet; saves nothing itself. */
    public static void quit() {
        keys.stop();
        instance.notifyDestroyed();
    }

    /** Creates the canvas and the game, and initialises the game. */
    public void _a_a() {
        keys = new Keys();
        Keys.listener = new GameCore(keys);
        Keys.listener.init();
    }

    /** Shows the canvas and starts the frame loop. */
    public void _b_b() {
        Display.getDisplay(this).setCurrent(keys);
        keys.start();
    }

    protected void pauseApp() {
        Keys.listener.pause();
    }

    /** The host starting the MIDlet again after pauseApp resumes the game. */
    protected void resumeApp() {
        Keys.listener.resume();
    }

    protected void destroyApp(boolean unconditional) {
        keys.stop();
        Keys.listener.exit();
    }
}
