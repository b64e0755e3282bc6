/*
 * Reads arrays from a ResourceStream and whole classpath resources into byte arrays, returning
 * null or the caller's buffer instead of throwing where the code allows.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader implements Loadable {

    /**
     * With count above 0 a new array of count bytes is read and returned, ignoring buffer;
     * otherwise buffer comes back unchanged, possibly null. Each read() result is cast to byte.
     */
    public static byte[] readBytes(com.ea.sdk.ResourceStream stream, int count, byte[] buffer)
            throws IOException {
        if (count > 0) {
            buffer = new byte[count];

            for (int i = 0; i < count; i++) {
                buffer[i] = (byte) stream.read();
            }
        }
        return buffer;
    }

    /**
     * Same rule as readBytes, reading count shorts.
     */
    public static short[] readShorts(com.ea.sdk.ResourceStream stream, int count, short[] buffer, int sep) throws IOException {
        if (count > 0) {
            buffer = new short[count];

            for (int i = 0; i < count; i++) {
                buffer[i] = stream.readShort();
            }
        }
        return buffer;
    }

    /**
     * The whole of the resource at path, resolved against this class; a missing resource is
     * printed and yields null.
     */
    public static byte[] loadResource(String path) {
        byte[] data = null;
        InputStream is = null;

        try {
            is = ResourceReader.class.getResourceAsStream(path);
            // available() is only an estimate and one read may return less: read to the end.
            ByteArrayOutputStream out = new ByteArrayOutputStream(is.available());
            byte[] chunk = new byte[1024];
            for (int n; (n = is.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            data = out.toByteArray();
        } catch (Exception ex) {
            System.out.println(new StringBuffer("loadAsByteArray():").append(ex).toString());
        } finally {
            // The stream is closed whether or not reading failed, and a failure to close is
            // ignored.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
            }
        }
        return data;
    }
}
