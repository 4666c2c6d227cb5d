package c0;

import android.content.Context;
import android.content.Intent;

import app.dialogs.TextBannerTutorialActivity;

/** Opens the text banner tutorial in a task of its own. */
public final class TutorialLauncher {
    public static void launch(final Context context) {
        final Intent intent = new Intent(context, TextBannerTutorialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
