// Stand-in for the device maker's platform audio manager (amazon.media.AmazonAudioManager): only the
// audio-attribute routing flags the code sets. Stock Android ignores flag bits it does not know.
package amazon.media;

public class AmazonAudioManager {
    public static final int FLAG_AUTO_OUT = 1 << 20;
    public static final int FLAG_SPEAKER_OUT = 1 << 21;
}
