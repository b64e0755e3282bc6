// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

import javax.microedition.lcdui.Graphics;

/** The MIDP Graphics of the current paint or of a mutable {@link Sprite}. */
public class Graphics2 {
    final Graphics g;

    public Graphics2(Graphics g) {
        this.g = g;
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** Draws a line from (x1, y1) to (x2, y2). */
    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public int getClipX() {
        return g.getClipX();
    }

    public int getClipY() {
        return g.getClipY();
    }

    public int getClipWidth() {
        return g.getClipWidth();
    }

    public int getClipHeight() {
        return g.getClipHeight();
    }

    public void drawImage(Sprite s, int x, int y, int anchor) {
        g.drawImage(s.image, left(x, s.image.getWidth(), anchor), top(y, s.image.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    /** The left edge of a box of width w anchored at x (MIDP anchor bits). */
    static int left(int x, int w, int anchor) {
        return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    static int top(int y, int h, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }
}
