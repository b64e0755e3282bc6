// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers.
package com.ea.sdk;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;

/**
 * A stream over resource id, the file /res/id among the game's resources. Shorts and ints are
 * signed and big-endian. A missing resource reads as empty, and so does every resource until the
 * start-up screen is done.
 */
public class ResourceStream extends InputStream {
    private final byte[] data;
    private int pos;

    public ResourceStream(int id) {
        data = loadBytes(id);
    }

    public int read() {
        return pos < data.length ? data[pos++] & 255 : -1;
    }

    public long skip(long n) {
        int k = (int) Math.max(0, Math.min(n, data.length - pos));
        pos += k;
        return k;
    }

    public int available() {
        return data.length - pos;
    }

    public void close() {
    }

    public short readShort() {
        return (short) (read() << 8 | read());
    }

    public int readInt() {
        return readShort() << 16 | readShort() & 0xffff;
    }

    /** The whole of resource id; empty when it is missing. */
    public static byte[] loadBytes(int id) {
        InputStream in = GameCanvas.getResourceStream(ResourceStream.class, "/res/" + id);
        return in == null ? new byte[0] : readAll(in);
    }

    /** The rest of in, which is closed; what a failed read leaves out is missing. */
    static byte[] readAll(InputStream in) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }

    /** The whole of resource id; pos is the callers' read position, -1 meaning from the start. */
    public static byte[] loadBytes(int id, int[] pos) {
        return loadBytes(id);
    }

    /** The PNG image held by resource id. */
    public static Sprite loadImage(int id) {
        byte[] b = loadBytes(id);
        return new Sprite(Image.createImage(b, 0, b.length));
    }
}
