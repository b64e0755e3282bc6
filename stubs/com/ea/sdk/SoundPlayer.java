// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers. The sound device
// is not rebuilt: a sound resource holds its length in ms as text, and the player keeps which
// sound plays and until when, with no audio out. The flag its caller names vibration is the
// sound setting: with it off nothing plays. The caller's setVolume asks for a vibration.
package com.ea.sdk;

public class SoundPlayer {
    private static SoundPlayer player;
    static int volume = 100;
    private static boolean soundOn = true;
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
        if (!soundOn) {
            return;
        }
        playing = id;
        until = loops < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + (long) loops * length(id);
    }

    public boolean isPlaying(int id) {
        return playing == id && System.currentTimeMillis() < until;
    }

    public static boolean isBusy() {
        return player.isPlaying(player.playing);
    }

    public void stop(int id) {
        if (playing == id) {
            stopAll();
        }
    }

    public void stopAll() {
        playing = -1;
        until = 0;
    }

    /** Sets the device volume, 0 to 100. */
    public static void changeVolume(int v) {
        volume = v;
    }

    /** Vibrates for ms milliseconds. */
    public static void setVolume(int ms) {
        javax.microedition.lcdui.Display.getDisplay(SDKMIDlet.instance).vibrate(ms);
    }

    /** Turns the sound on or off. */
    public static void setVibration(boolean on) {
        soundOn = on;
    }

    public static boolean isVibration() {
        return soundOn;
    }

    private int length(int id) {
        Integer ms = (Integer) lengths.get(new Integer(id));
        if (ms == null) {
            ms = Integer.valueOf(new String(loader.readResource(id)).trim());
            lengths.put(new Integer(id), ms);
        }
        return ms.intValue();
    }
}
