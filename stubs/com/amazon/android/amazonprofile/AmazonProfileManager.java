// Stand-in for the device maker's platform profile manager
// (com.amazon.android.amazonprofile.AmazonProfileManager). Stock Android has one program with the
// running Android user as its active, adult profile.
package com.amazon.android.amazonprofile;

import android.content.Context;
import android.os.Process;
import android.os.UserManager;

public class AmazonProfileManager {
    public static final int ADULT_PROFILE = 0;

    private final UserManager userManager;

    private AmazonProfileManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public static AmazonProfileManager getAmazonProfileManager(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager == null ? null : new AmazonProfileManager(userManager);
    }

    public int getDefaultProgramIdOnDevice() {
        return 0;
    }

    public Profile getActiveProfileForProgramId(int programId) {
        long serial = userManager.getSerialNumberForUser(Process.myUserHandle());
        return serial < 0 ? null : new Profile(String.valueOf(serial), ADULT_PROFILE);
    }
}
