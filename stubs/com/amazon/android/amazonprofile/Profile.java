// Stand-in for the device maker's platform profile record (com.amazon.android.amazonprofile.Profile).
package com.amazon.android.amazonprofile;

public class Profile {
    private final String profileId;
    private final int profileType;

    public Profile(String profileId, int profileType) {
        this.profileId = profileId;
        this.profileType = profileType;
    }

    public String getProfileId() {
        return profileId;
    }

    public int getProfileType() {
        return profileType;
    }
}
