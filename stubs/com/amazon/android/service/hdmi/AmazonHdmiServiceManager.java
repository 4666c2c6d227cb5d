// Stand-in for the device maker's HDMI audio service (com.amazon.android.service.hdmi
// .AmazonHdmiServiceManager), which apps reach through getSystemService("AmazonHdmiService").
// It only keeps the Dolby output device last set.
package com.amazon.android.service.hdmi;

public class AmazonHdmiServiceManager {
    public static final int AUDIO_STATUS_OK = 0;

    /** The Dolby audio output devices; None turns Dolby output off. */
    public enum AudioOutputDevice {
        None
    }

    private AudioOutputDevice dolbyDevice;

    public int setDolby(AudioOutputDevice device) {
        dolbyDevice = device;
        return AUDIO_STATUS_OK;
    }
}
