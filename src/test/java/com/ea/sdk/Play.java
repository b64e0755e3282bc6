package com.ea.sdk;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import unnamed.GameCanvas;

/**
 * Test helper and test MIDlet: starts the game in MicroEmulator's headless host behind the
 * start-up check, then drives its frames by hand on a clock of its own.
 */
public final class Play extends SDKMIDlet {
    private static Play midlet;
    private static long clock = 100000;
    private static Image screen;

    protected void startApp() {
        synchronized (Play.class) {
            if (midlet == null) {
                midlet = this;
                Play.class.notifyAll();
            }
        }
    }

    /** Starts the host once, puts the start-up code's fields as a passed check leaves them, and creates the game. */
    public static synchronized void start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "src/main/jad/game.jad", "--appclassloader", "system", "--resizableDevice", "320", "240", Play.class.getName() });
            while (midlet == null) {
                Play.class.wait();
            }
            set("midlet", midlet);
            set("resourceIndex", new Integer(1));
            set("cachedStrings", new String[] { "", "", "a", "", "", "b", "", "", "", "", "", "", "", "", "", "", "", "", "", "c" });
            set("startTime", new Long(2048));
            Method hash = GameCanvas.class.getDeclaredMethod("hashString", String.class);
            hash.setAccessible(true);
            set("integrityIntSecond", new Integer(((Integer) hash.invoke(null, "a")).intValue() - 2048));
            set("integrityLongThird", new Long(((Integer) hash.invoke(null, "b")).intValue() - 2048L));
            set("integrityLongTenth", new Long(((Integer) hash.invoke(null, "c")).intValue() - 2048L));
            screen = Image.createImage(320, 240);
            // Boards are dealt from a seeded generator, so every run plays the same boards.
            Field random = unnamed.GameCore.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(null, new java.util.Random(1));
        }
        midlet._a_a();
    }

    /** Whether the game has ended its MIDlet. */
    public static boolean destroyed() throws Exception {
        return org.microemu.MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Starts the game again on the same device, as a new start of the MIDlet would. */
    public static void restart() {
        midlet._a_a();
    }

    /** Shows the canvas and starts its own frame loop. */
    public static void show() {
        midlet._b_b();
    }

    /** One frame of ms milliseconds, painted into an off-screen image. */
    public static void frame(int ms) {
        tick(ms);
        synchronized (Keys.class) {
            Keys.listener.paint(new Graphics2(screen.getGraphics()));
        }
    }

    /** One frame of ms milliseconds, not painted. */
    public static void tick(int ms) {
        clock += ms;
        keys.frame(clock);
    }

    /** The colour painted at (x, y) by the last frame. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Holds the key with this MIDP key code down, or lets it go. */
    public static void hold(int code, boolean down) {
        if (down) {
            keys.keyPressed(code);
        } else {
            keys.keyReleased(code);
        }
    }

    public static void frames(int n) {
        for (int k = 0; k < n; k++) {
            frame(Keys.FRAME);
        }
    }

    /** Presses and releases the key with this MIDP key code, then runs a frame. */
    public static void press(int code) {
        keys.keyPressed(code);
        keys.keyReleased(code);
        frame(Keys.FRAME);
    }

    /** The canvas hidden and shown again, as an interruption does. */
    public static void hide() {
        keys.hideNotify();
    }

    public static void unhide() {
        keys.showNotify();
    }

    /** The host pauses the MIDlet, as MicroEmulator does when its window is minimised. */
    public static void pauseHost() {
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /**
     * The host starts the game's MIDlet again, as MicroEmulator does when its window is restored:
     * a GameMIDlet whose first start has made its start-up screen, built on a thread of its own so
     * that it has a host context of its own.
     */
    public static void resumeHost() throws Exception {
        final unnamed.GameMIDlet[] made = new unnamed.GameMIDlet[1];
        Thread t = new Thread() {
            public void run() {
                made[0] = new unnamed.GameMIDlet();
            }
        };
        t.start();
        t.join();
        // Its constructor made it the SDK's MIDlet; Play stays that.
        instance = midlet;
        Field startScreen = unnamed.GameMIDlet.class.getDeclaredField("startScreen");
        startScreen.setAccessible(true);
        startScreen.set(made[0], new GameCanvas());
        org.microemu.MIDletBridge.getMIDletAccess(made[0]).startApp();
    }

    public static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
