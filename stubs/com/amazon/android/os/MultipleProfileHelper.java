// Stand-in for the device maker's platform helper com.amazon.android.os.MultipleProfileHelper.
// Stock Android runs the service in the caller's own profile, which is the device owner's here.
package com.amazon.android.os;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class MultipleProfileHelper {
    public static final int DEVICE_OWNER_ID = 0;

    public static ComponentName startServiceInProfile(Context context, Intent intent, int userId) {
        return context.startService(intent);
    }
}
