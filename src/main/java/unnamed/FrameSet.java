package unnamed;

import com.ea.sdk.Graphics2;
import com.ea.sdk.ResourceStream;

import java.io.IOException;

/**
 * A bank of frames and animations, drawn into the Graphics that setGraphics sets once per paint.
 * Each frame is a plain rectangle of one colour. The header (load) holds the frame count, then
 * per frame its width, height, the x and y offset of its top left corner from the point it is
 * drawn at, and its part count and per part the part's x and y offset; then the animation count,
 * and per animation its length and per step the frame and its duration in ticks; all shorts. The
 * pixel data (loadPixels, or data) holds one int colour (0xRRGGBB) per frame. Flag 1 of a draw
 * mirrors the frame about the draw point.
 */
public final class FrameSet {
    private static Graphics2 graphics;

    /** The raw pixel data, decoded when the set is drawn first. */
    byte[] data;
    /** Loader work fields, which the loader drops after compact; this format leaves them empty. */
    Object palette;
    Object[] tiles;
    Object index;
    Object[] rects;
    /** The width of each frame, as an unsigned byte. */
    byte[] glyphWidths;

    private short[] geometry;
    private short[][] parts;
    private short[][] animations;
    private int[] colors;

    public FrameSet(byte flags) {
    }

    public void load(ResourceStream in) throws IOException {
        int frames = in.readShort();
        geometry = new short[frames * 4];
        parts = new short[frames][];
        glyphWidths = new byte[frames];
        for (int f = 0; f < frames; f++) {
            for (int k = 0; k < 4; k++) {
                geometry[f * 4 + k] = in.readShort();
            }
            glyphWidths[f] = (byte) geometry[f * 4];
            parts[f] = new short[in.readShort() * 2];
            for (int k = 0; k < parts[f].length; k++) {
                parts[f][k] = in.readShort();
            }
        }
        animations = new short[in.readShort()][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new short[in.readShort() * 2];
            for (int k = 0; k < animations[a].length; k++) {
                animations[a][k] = in.readShort();
            }
        }
    }

    public void loadPixels(ResourceStream in) throws IOException {
        data = new byte[in.available()];
        in.read(data);
    }

    public void loadPalette(ResourceStream in) throws IOException {
        byte[] p = new byte[in.available()];
        in.read(p);
        palette = p;
    }

    /** Decodes the colours, after which data is no longer needed. */
    public void compact() {
        int n = geometry.length / 4;
        colors = new int[n];
        for (int f = 0; f < n && f * 4 + 3 < data.length; f++) {
            colors[f] = (data[f * 4] & 255) << 24 | (data[f * 4 + 1] & 255) << 16 | (data[f * 4 + 2] & 255) << 8 | data[f * 4 + 3] & 255;
        }
        data = null;
    }

    public void release() {
        data = null;
        geometry = null;
        parts = null;
        animations = null;
        colors = null;
        glyphWidths = null;
    }

    public static void setGraphics(Graphics2 g) {
        graphics = g;
    }

    public static Graphics2 getGraphics() {
        return graphics;
    }

    public void drawFrame(int frame, int x, int y, int flags) {
        if (colors == null) {
            compact();
        }
        int w = geometry[frame * 4];
        int h = geometry[frame * 4 + 1];
        int ox = geometry[frame * 4 + 2];
        graphics.setColor(colors[frame]);
        graphics.fillRect((flags & 1) != 0 ? x - ox - w : x + ox, y + geometry[frame * 4 + 3], w, h);
    }

    public void drawAnimFrame(int anim, int step, int x, int y, int flags) {
        drawFrame(animations[anim][step * 2], x, y, flags);
    }

    public int frameCount(int anim) {
        return animations[anim].length / 2;
    }

    public int frameDuration(int anim, int step) {
        return animations[anim][step * 2 + 1];
    }

    public int getFrameWidth(int frame, int flags) {
        return geometry[frame * 4];
    }

    public int getFrameHeight(int frame, int flags) {
        return geometry[frame * 4 + 1];
    }

    /** Where part of frame lies when the frame is drawn at (x, y). */
    public int[] getPartPosition(int frame, int x, int y, int part) {
        return new int[] { x + parts[frame][part * 2], y + parts[frame][part * 2 + 1] };
    }
}
