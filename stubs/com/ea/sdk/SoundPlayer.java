// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers. The sound device
// is not rebuilt: a sound resource holds its length in ms as text, and the player keeps which
// sound plays and until when, with no audio out.
package com.ea.sdk;

public class SoundPlayer {
    private static SoundPlayer player;
    static int volume = 100;
    private static int musicVolume = 100;
    private static boolean vibration = true;
    private final ResourceLoader loader;
    private final java.util.Hashtable lengths = new java.util.Hashtable();
    private int playing = -1;
    private long until;

    public SoundPlayer(ResourceLoader loader) {
        this.loader = loader;
        player = this;
    }

    /** Reads sound id ahead of its first play. */
    public static void load(int id) {
        player.length(id);
    }

    /** Plays sound id loops times, or until stopped when loops is negative. */
    public void play(int id, int loops) {
        playing = id;
        until = loops < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) loops * length(id);
    }

    public boolean isPlaying(int id) {
        return playing == id && System.currentTimeMillis() < until;
    }

    public static boolean isBusy() {
        return player != null && player.isPlaying(player.playing);
    }

    public void stop(int id) {
        if (playing == id) {
            stopAll();
        }
    }

    public void stopAll() {
        playing = -1;
    }

    /** Sets the device volume, 0 to 100. */
    public static void changeVolume(int v) {
        volume = v;
    }

    /** Sets the music volume in percent of the device volume. */
    public static void setVolume(int percent) {
        musicVolume = percent;
    }

    public static void setVibration(boolean on) {
        vibration = on;
    }

    public static boolean isVibration() {
        return vibration;
    }

    private int length(int id) {
        Integer ms = (Integer) lengths.get(new Integer(id));
        if (ms == null) {
            try {
                ms = Integer.valueOf(new String(loader.readResource(id)).trim());
            } catch (NumberFormatException e) {
                ms = new Integer(0);
            }
            lengths.put(new Integer(id), ms);
        }
        return ms.intValue();
    }
}
