// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;

/**
 * The string table, the languages of /hdr, the current font and graphics, text drawing and
 * wrapping, and the save records. /hdr holds one language name a line (UTF-8); string pack p of
 * language l is /strings/l-p.txt, one string a line, line n holding string n. A '|' in a string
 * breaks the line.
 */
public class TextRenderer {
    private static String[] languages = new String[0];
    private static int language;
    private static int pack = -1;
    private static String[] strings = new String[0];
    private static Font font = Font.getDefaultFont();
    private static Graphics2 graphics;

    /** Reads the language list and returns its length. */
    public static int loadHeader(byte[] header) {
        languages = lines(header);
        return languages.length;
    }

    /** index when it names a language of /hdr, else -1. */
    public static int validateIndex(int index) {
        return index >= 0 && index < languages.length ? index : -1;
    }

    /** Makes language index current, reloading the string pack in use. */
    public static void selectIndex(int index) {
        language = index;
        if (pack >= 0) {
            loadStrings(pack);
        }
    }

    /** Loads string pack p of the current language; with no such pack the table stays. */
    public static void loadStrings(int p) {
        InputStream in = GameCanvas.getResourceStream(TextRenderer.class, "/strings/" + language + "-" + p + ".txt");
        if (in != null) {
            strings = lines(ResourceStream.readAll(in));
            pack = p;
        }
    }

    /** The name of language entry; the callers pass 0 and null for the other two. */
    public static Text getLanguageName(int entry, int field, Object unused) {
        return new Text(languages[entry]);
    }

    /** Copies string id into t, or into a new text when t is null, and returns it. */
    public static Text loadString(int id, Text t) {
        if (t == null) {
            t = new Text();
        }
        t.chars.setLength(0);
        t.chars.append(id >= 0 && id < strings.length ? strings[id] : "");
        return t;
    }

    public static void setFont(Object f) {
        font = (Font) f;
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int getTextWidth(Text t) {
        return font.stringWidth(plain(t.toString()));
    }

    public static void setGraphics(Graphics2 g) {
        graphics = g;
    }

    /** A new mutable w x h image. */
    public static Sprite createImage(int w, int h) {
        return new Sprite(Image.createImage(w, h));
    }

    public static void drawText(Text t, int x, int y, int anchor) {
        String s = plain(t.toString());
        Graphics g = graphics.g;
        g.setFont(font);
        g.drawString(s, Graphics2.left(x, font.stringWidth(s), anchor), Graphics2.top(y, font.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks t into lines no wider than width, and at each sep. The result holds the line count,
     * the offset where each line starts, the end of the text, and one spare 0.
     */
    public static short[] wrapText(Text t, Object unused, int width, short sep) {
        String s = t.toString();
        Vector starts = new Vector();
        int start = 0;
        while (start < s.length()) {
            starts.addElement(new Integer(start));
            int end = start;
            int space = -1;
            while (end < s.length() && s.charAt(end) != sep) {
                if (end > start && font.substringWidth(s, start, end + 1 - start) > width) {
                    if (space > start) {
                        end = space + 1;
                    }
                    break;
                }
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            start = end < s.length() && s.charAt(end) == sep ? end + 1 : end;
        }
        short[] tabs = new short[starts.size() + 3];
        tabs[0] = (short) starts.size();
        for (int k = 0; k < starts.size(); k++) {
            tabs[k + 1] = (short) ((Integer) starts.elementAt(k)).intValue();
        }
        tabs[starts.size() + 1] = (short) s.length();
        return tabs;
    }

    /** Draws count lines of a wrapped text from line first (1-based), one font height apart. */
    public static void drawWrapped(Text t, short[] tabs, int first, int count, int x, int y, int anchor) {
        for (int k = first; k < first + count && k <= tabs[0]; k++) {
            drawText(t.substring(tabs[k], tabs[k + 1]), x, y + (k - first) * font.getHeight(), anchor);
        }
    }

    public static boolean isRecordEmpty(int slot) {
        byte[] r = loadRecord(slot);
        return r == null || r.length == 0;
    }

    public static byte[] loadRecord(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            byte[] r = slot <= rs.getNumRecords() ? rs.getRecord(slot) : null;
            rs.closeRecordStore();
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(int slot, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            while (rs.getNumRecords() < slot) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(slot, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("saveRecord: " + e);
        }
    }

    /** The text without its line breaks. */
    private static String plain(String s) {
        return s.replace('|', ' ').trim();
    }

    static String[] lines(byte[] utf8) {
        String s;
        try {
            s = new String(utf8, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            s = new String(utf8);
        }
        Vector v = new Vector();
        int at = 0;
        for (int nl; (nl = s.indexOf('\n', at)) >= 0; at = nl + 1) {
            v.addElement(s.substring(at, nl));
        }
        if (at < s.length()) {
            v.addElement(s.substring(at));
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }
}
