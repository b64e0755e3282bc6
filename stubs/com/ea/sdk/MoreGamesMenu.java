// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers: the "more games"
// menu, a list of the entries of /moregames (one name a line, UTF-8) that up and down move
// through and the right soft key or clear leaves.
package com.ea.sdk;

import javax.microedition.lcdui.Font;

public class MoreGamesMenu {
    private final int width;
    private String[] entries = new String[0];
    private Font font = Font.getDefaultFont();
    private int selection;
    private boolean open;

    public MoreGamesMenu(int width, int height) {
        this.width = width;
    }

    /** Reads the entries. */
    public void loadEntries(byte[] data) {
        entries = TextRenderer.lines(data);
    }

    /** The fonts: the first is used. */
    public void setFonts(Object[] fonts) {
        font = (Font) fonts[0];
    }

    /** Whether there is anything to show. */
    public boolean hasEntries() {
        return entries.length > 0;
    }

    /** Opens the list; origin names the caller. */
    public void open(String origin) {
        open = true;
        selection = 0;
    }

    /** Whether the list is still open. */
    public boolean isOpen() {
        return open;
    }

    /** The frame update: nothing moves by itself. */
    public void update() {
    }

    public void paint(Graphics2 g) {
        g.g.setFont(font);
        for (int k = 0; k < entries.length; k++) {
            g.setColor(k == selection ? 0xffff00 : 0xffffff);
            g.g.drawString(entries[k], width / 2, 10 + k * (font.getHeight() + 4), javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
        }
    }

    /** A key bit of {@link Keys}. */
    public void keyPressed(int key) {
        if ((key & (1 | 512)) != 0) {
            selection = (selection + entries.length - 1) % entries.length;
        } else if ((key & (2 | 32768)) != 0) {
            selection = (selection + 1) % entries.length;
        } else if ((key & (64 | 1 << 19)) != 0) {
            open = false;
        }
    }
}
