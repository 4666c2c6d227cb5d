/*
 * Dialog click handler that finishes the activity it was built with. mode only selects the cast: 0
 * ConnectToNetworkActivity, 1 LoganUnavailableActivity, 2 TVConnectToNetworkActivity, anything
 * else VoiceDownloadingActivity. Every branch ends in finish, so a mode that does not match the
 * activity's type throws ClassCastException on click rather than doing something else.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;

import com.amazon.logan.utils.ConnectToNetworkActivity;
import com.amazon.logan.utils.LoganUnavailableActivity;
import com.amazon.logan.utils.TVConnectToNetworkActivity;
import com.amazon.logan.utils.VoiceDownloadingActivity;

public final class ActivityFinishListener implements DialogInterface.OnClickListener {

    public ActivityFinishListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The which argument is ignored, so any button wired to this listener ends the activity.
        switch (this.mode) {
            case 0: {
                Activity connectActivity = (ConnectToNetworkActivity) this.activity;
                int connectDefaultValue = ConnectToNetworkActivity.defaultValue;
                connectActivity.finish();
                break;
            }
            case 1: {
                Activity unavailableActivity = (LoganUnavailableActivity) this.activity;
                int finishDefaultValue = LoganUnavailableActivity.defaultValue;
                unavailableActivity.finish();
                break;
            }
            case 2: {
                Activity tvConnectActivity = (TVConnectToNetworkActivity) this.activity;
                MediaPlayer player = TVConnectToNetworkActivity.mediaPlayer;
                tvConnectActivity.finish();
                break;
            }
            default: {
                Activity downloadingActivity = (VoiceDownloadingActivity) this.activity;
                MediaPlayer player = VoiceDownloadingActivity.mediaPlayer;
                downloadingActivity.finish();
            }
        }
 
    }

    public final int mode;
    public final Activity activity;
}
