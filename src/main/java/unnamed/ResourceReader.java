package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader implements Loadable {

    /**
     * A count of 0 or less returns buffer unchanged; otherwise a new array replaces it.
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

        try {
            Class cls = ResourceReader.class;
            InputStream is = cls.getResourceAsStream(path);
            int size = is.available();
            data = new byte[size];
            is.read(data, 0, size);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("loadAsByteArray():").append(ex).toString());
        }
        return data;
    }
}
