/*
 * Builds audio attributes for playback and chooses usage and content type from the device check in
 * SystemUtils. Where that check passes, output is marked as assistance sonification with speech
 * content and the audibility-enforced flag; elsewhere it is media with music content. The builder
 * is returned unbuilt so callers can add more settings.
 */
package app.dialogs;

import android.media.AudioAttributes;

import androidx.annotation.NonNull;

public final class AudioHelper {
    @NonNull
    public static AudioAttributes.Builder createAudioAttributesBuilder() {
        final AudioAttributes.Builder builder = new AudioAttributes.Builder();
        if (SystemUtils.isFireTV()) {
            builder.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION);
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
            builder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
        } else {
            builder.setUsage(AudioAttributes.USAGE_MEDIA);
            builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        }
        return builder;
    }
}
