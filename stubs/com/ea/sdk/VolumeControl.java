// Stand-in for the maker's missing SDK (com.ea.sdk), written from its callers: the device
// volume that SoundPlayer.changeVolume sets.
package com.ea.sdk;

public class VolumeControl {
    private static final VolumeControl instance = new VolumeControl();

    public static VolumeControl getInstance() {
        return instance;
    }

    public int getVolume() {
        return SoundPlayer.volume;
    }
}
