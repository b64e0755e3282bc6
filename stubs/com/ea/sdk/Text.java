// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

/**
 * The game's mutable text. A string holds its parameter places as %0 to %9: format fills place k
 * with the k-th text, withParameter and formatNumber fill place %0.
 */
public class Text {
    final StringBuffer chars;

    public Text() {
        chars = new StringBuffer();
    }

    public Text(String s) {
        chars = new StringBuffer(s);
    }

    /** An empty text with room for capacity chars; the flag changes nothing here. */
    public Text(int capacity, int flag) {
        chars = new StringBuffer(capacity);
    }

    public Text(char[] data, int offset, int length) {
        chars = new StringBuffer(new String(data, offset, length));
    }

    /** The length in chars. */
    public int length() {
        return chars.length();
    }

    public void append(Text t) {
        chars.append(t.chars.toString());
    }

    public void append(String s) {
        chars.append(s);
    }

    public void append(int n) {
        chars.append(n);
    }

    /** A new text: this one followed by t. */
    public Text concat(Text t) {
        return new Text(toString() + t);
    }

    /** Fills the places %0 .. %(n-1) with the given texts, in place, and returns this text. */
    public Text format(Text[] args) {
        String s = toString();
        for (int k = 0; k < args.length && k < 10; k++) {
            s = replace(s, "%" + k, args[k].toString());
        }
        chars.setLength(0);
        chars.append(s);
        return this;
    }

    public Text formatNumber(int n) {
        return withParameter(String.valueOf(n));
    }

    public Text withParameter(String s) {
        return format(new Text[] { new Text(s) });
    }

    /** The chars from to to, both clamped to the text. */
    public Text substring(int from, int to) {
        int n = chars.length();
        from = Math.max(0, Math.min(from, n));
        return new Text(toString().substring(from, Math.max(from, Math.min(to, n))));
    }

    public String toString() {
        return chars.toString();
    }

    private static String replace(String s, String place, String value) {
        int at;
        while ((at = s.indexOf(place)) >= 0) {
            s = s.substring(0, at) + value + s.substring(at + place.length());
        }
        return s;
    }
}
