// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.GameCanvas;

/**
 * The full-screen canvas, its frame loop and the key state. Each key is one bit: 1 up, 2 down,
 * 4 left, 8 right, 16 fire, 32 left soft key, 64 right soft key, 1 << (7 + n) digit n, 1 << 17
 * '*', 1 << 18 '#', 1 << 19 clear, 1 << 21 and 1 << 22 volume up and down. The loop runs a frame
 * while the canvas is the current screen, on the clock of the start-up screen.
 */
public class Keys extends Canvas implements Runnable {
    /** The frame length in ms. */
    static final int FRAME = 50;
    static AppListener listener;
    private static int pressed;
    private static int repeated;
    private static int held;
    private static int newPressed;
    private static int newRepeated;
    private volatile boolean running;

    public Keys() {
        setFullScreenMode(true);
    }

    /** True when a key of mask was pressed since the frame before. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** As isPressed, and also on the key repeats of a held key. */
    public static boolean isRepeated(int mask) {
        return ((pressed | repeated) & mask) != 0;
    }

    /** True while a key of mask is held. */
    public static boolean isDown(int mask) {
        return (held & mask) != 0;
    }

    /** The bit of a MIDP key code, 0 for a key the game has no use for. */
    static int mask(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return 1 << (7 + code - KEY_NUM0);
        }
        switch (code) {
        case KEY_STAR:
            return 1 << 17;
        case KEY_POUND:
            return 1 << 18;
        case -6:
            return 32;
        case -7:
            return 64;
        case -8:
            return 1 << 19;
        case -36:
            return 1 << 21;
        case -37:
            return 1 << 22;
        case -5:
            return 16;
        case -1:
            return 1;
        case -2:
            return 2;
        case -3:
            return 4;
        case -4:
            return 8;
        }
        return 0;
    }

    protected void keyPressed(int code) {
        int m = mask(code);
        synchronized (Keys.class) {
            newPressed |= m;
            held |= m;
        }
        if (m != 0) {
            listener.keyPressed(m);
        }
    }

    protected void keyRepeated(int code) {
        synchronized (Keys.class) {
            newRepeated |= mask(code);
        }
    }

    protected void keyReleased(int code) {
        synchronized (Keys.class) {
            held &= ~mask(code);
        }
    }

    protected void paint(Graphics g) {
        synchronized (Keys.class) {
            listener.paint(new Graphics2(g));
        }
    }

    protected void hideNotify() {
        listener.pause();
    }

    protected void showNotify() {
        listener.resume();
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (GameCanvas.getCurrentDisplayable() == this) {
                frame(GameCanvas.currentMillis());
            }
            try {
                Thread.sleep(Math.max(1, FRAME - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: the keys since the last frame become this frame's, then update and paint. Update
     * and paint each hold the lock on this class, so other threads of the game can run between
     * frames by taking it.
     */
    void frame(long time) {
        synchronized (Keys.class) {
            pressed = newPressed;
            repeated = newRepeated;
            newPressed = newRepeated = 0;
            listener.update(time);
        }
        repaint();
        serviceRepaints();
    }
}
