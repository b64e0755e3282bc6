/*
 * Holds the game's FrameSets in static fields: three fixed banks plus a 105-slot table filled on
 * demand. Each load builds a FrameSet from a header resource stream and then fills its data from a
 * second resource, either as decoded pixels or as raw bytes. The parallel tables give those two
 * resource numbers and the flags for each slot. Release methods call release and null the field,
 * and an IOException while reading is caught and ignored, so the FrameSet is stored however far
 * loading got.
 */
package unnamed;

import java.io.IOException;

/**
 * Loads and releases the game's frame sets.
 */
public final class AssetTable implements Loadable {

    /** Handle opened from resource 23; null once released. */
    static com.ea.sdk.Sprite splashImage;

    /** Primary frame set, loaded from resources 26 and 27. */
    static FrameSet primaryBank;

    /**
     * Frame set loaded from resources 28 and 29.
     */
    static FrameSet effectBank;

    /**
     * Slots stay null until loadFrameSet fills them; Actor uses slots 33 to 40 and Animator uses
     * 35, 42, 79, 80 and 45 + action for gems.
     */
    static FrameSet[] frameSets = new FrameSet[105];

    /**
     * Secondary frame set; created empty together with the primary one.
     */
    private static FrameSet secondaryBank;

    /** Tertiary frame set; created empty together with the primary one. */
    private static FrameSet tertiaryBank;

    /**
     * headerResources, resourceFlags and paletteResources are parallel tables indexed like
     * frameSets, and all four hold 105 entries.
     */
    private static short[] headerResources = {
        34, 76, 78, 80, 82, 84, 30, 36,
        38, 42, 40, 168, 186, 188, 180, 170,
        192, 182, 184, 166, 94, 92, 90, 88,
        86, 96, 201, 202, 203, 204, 205, 200,
        199, 194, 196, 207, 213, 211, 209, 215,
        217, 231, 223, 219, 221, 164, 162, 160,
        158, 156, 154, 152, 150, 148, 146, 144,
        142, 140, 138, 136, 134, 132, 130, 128,
        126, 124, 122, 120, 118, 116, 114, 112,
        110, 108, 106, 104, 102, 100, 98, 225,
        227, 229, 52, 54, 56, 58, 60,
        62, 172, 174, 176, 178, 64, 70, 68,
        74, 72, 206, 190, 46, 48, 50, 44,
        66, 32
    };

    /**
     * Flag bits decide loadFrameSet's steps: 2 decodes pixels from the second resource instead of
     * taking its raw bytes, 16 reads a palette, 8 compacts and, with 4 also set, drops the
     * palette, tiles, index and rects. So 14 means decode, compact and strip, 10 decode and
     * compact, and 1 raw bytes only; the whole byte also goes to the FrameSet constructor.
     */
    private static byte[] resourceFlags = {
        14, 1, 1, 1, 1, 1, 1, 1,
        1, 10, 1, 14, 14, 1, 14, 14,
        14, 14, 14, 14, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 1, 1, 1, 1, 1, 1,
        14, 14, 14, 14, 1, 1, 1, 1,
        1, 1, 10, 1, 1, 1, 1, 1,
        1
    };

    private static short[] paletteResources = {
        35, 77, 79, 81, 83, 85, 31, 37,
        39, 43, 41, 169, 187, 189, 181, 171,
        193, 183, 185, 167, 95, 93, 91, 89,
        87, 97, 198, 198, 198, 198, 198, 198,
        198, 195, 197, 208, 214, 212, 210, 216,
        218, 232, 224, 220, 222, 165, 163, 161,
        159, 157, 155, 153, 151, 149, 147, 145,
        143, 141, 139, 137, 135, 133, 131, 129,
        127, 125, 123, 121, 119, 117, 115, 113,
        111, 109, 107, 105, 103, 101, 99, 226,
        228, 230, 53, 55, 57, 59, 61,
        63, 173, 175, 177, 179, 65, 71, 69,
        75, 73, 198, 191, 47, 49, 51, 45,
        67, 33
    };

    /**
     * Opens resource 23; releaseSplashImage only drops the reference.
     */
    public static void loadSplashImage() {
        splashImage = com.ea.sdk.ResourceStream.loadImage(23);
    }

    public static void releaseSplashImage() {
        splashImage = null;
    }

    /**
     * Only the primary bank is read, its header from resource 26 and its data from resource 27;
     * the secondary and tertiary banks stay empty.
     */
    public static void loadMainBanks() {
        primaryBank = new FrameSet((byte) 0);
        secondaryBank = new FrameSet((byte) 0);
        tertiaryBank = new FrameSet((byte) 0);

        try {
            com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(26);
            primaryBank.load(stream);
            stream.close();
        } catch (IOException ex) {
        }

        primaryBank.data = com.ea.sdk.ResourceStream.loadBytes(27, new int[] {-1});
    }

    /**
     * Null checks let it run before any load or twice in a row; each bank is released before its
     * reference is dropped.
     */
    public static void releaseMainBanks() {
        if (primaryBank != null) {
            primaryBank.release();
            primaryBank = null;
        }

        if (secondaryBank != null) {
            secondaryBank.release();
            secondaryBank = null;
        }

        if (tertiaryBank != null) {
            tertiaryBank.release();
            tertiaryBank = null;
        }
    }

    public static void loadEffectBank() {
        effectBank = new FrameSet((byte) 0);

        try {
            com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(28);
            effectBank.load(stream);
            stream.close();
        } catch (IOException ex) {
        }

        effectBank.data = com.ea.sdk.ResourceStream.loadBytes(29, new int[] {-1});
    }

    public static void releaseEffectBank() {
        if (effectBank != null) {
            effectBank.release();
            effectBank = null;
        }
    }

    /**
     * Builds slot index from the three table entries at that same index; a later call for the same
     * slot replaces the stored FrameSet, and unloadFrameSet is the method that calls release.
     */
    public static void loadFrameSet(int index) {
        FrameSet fs = null;
        byte flags = resourceFlags[index];
        short headerResource = headerResources[index];
        short paletteResource = paletteResources[index];
        fs = new FrameSet(flags);

        try {
            com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(headerResource);
            fs.load(stream);
            stream.close();
        } catch (IOException ex) {
        }

        if ((flags & 2) != 0) {
            try {
                com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(paletteResource);
                fs.loadPixels(stream);
                stream.close();
            } catch (IOException ex) {
            }

            // Asks the runtime to collect garbage left over from decoding the pixels.
            System.gc();
        } else {
            fs.data = com.ea.sdk.ResourceStream.loadBytes(paletteResource, new int[] {-1});
        }

        if ((flags & 16) != 0) {
            try {
                com.ea.sdk.ResourceStream stream = new com.ea.sdk.ResourceStream(-1);
                fs.loadPalette(stream);
                stream.close();
            } catch (IOException ex) {
            }

            System.gc();
        }

        if ((flags & 8) != 0) {
            fs.compact();

            if ((flags & 4) != 0) {
                fs.palette = null;
                
                // After compact, tile and rect entries are nulled before their arrays are dropped
                // together with the palette and index.
                if (fs.tiles != null) {
                    for (int i = 0; i < fs.tiles.length; i++) {
                        fs.tiles[i] = null;
                    }
                }
                
                fs.tiles = null;
                fs.index = null;
                
                if (fs.rects != null) {
                    for (int i = 0; i < fs.rects.length; i++) {
                        fs.rects[i] = null;
                    }
                }
                fs.rects = null;
            }
        }
        frameSets[index] = fs;
    }

    /**
     * Releases and clears one slot; an empty slot is left as it is, so repeated calls do nothing.
     */
    public static void unloadFrameSet(int index) {
        if (frameSets[index] != null) {
            frameSets[index].release();
            frameSets[index] = null;
        }
    }
}
