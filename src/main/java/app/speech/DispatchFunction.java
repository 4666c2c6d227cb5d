/*
 * Puts two unrelated lookups behind one Function, chosen by kind. Kind 0 resolves a voice name
 * through a SpeechEngine. Every other kind treats the target as a LoganCore and the argument as a
 * package name, and returns a Boolean. That Boolean is true when the package's installer equals
 * one fixed package name, or otherwise when its manifest meta-data holds a nonzero
 * intercepted_screen_density.
 */
package app.speech;

import amazon.content.pm.AmazonPackageManager;

import android.content.pm.PackageManager;
import android.os.BaseBundle;

import app.accessibility3.LoganCore;

import java.util.function.Function;

/**
 * Kind 0 asks a SpeechEngine for a voice; any other kind tells whether a package was installed
 * from "com.amazon.venezia" or declares an intercepted screen density.
 */
public final class DispatchFunction implements Function {
    public final int kind;
    public final Object target;

    public DispatchFunction(int i, Object object) {
        this.kind = i;
        this.target = object;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            case 0:
                return ((SpeechEngine)this.target).getVoice((String)object);
            default:
                break;
        }
        // Any kind other than 0 needs a LoganCore target and a String argument, or the casts fail.
        LoganCore core = (LoganCore)this.target;
        String aPackage = (String)object;
        PackageManager packageManager = (AmazonPackageManager)core.service.getPackageManager();
        if (packageManager == null) return false;
        try {
            if (packageManager.getInstallerPackageName(aPackage) == null || !packageManager.getInstallerPackageName(aPackage).equals("com.amazon.venezia")) {
                int density = 0;
                try {
                    // Flag 128 is PackageManager.GET_META_DATA, without which metaData is null.
                    // getInt yields 0 for a missing key, so an absent density and a zero density
                    // both give false.
                    BaseBundle metaData = packageManager.getApplicationInfo(aPackage, 128).metaData;
                    if (metaData != null)
                        density = metaData.getInt("intercepted_screen_density");
                }
                catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    nameNotFoundException.toString();
                }
                if (density == 0) return false;
                return true;
            }
            return true;
        }
        catch (IllegalArgumentException illegalArgumentException) {
            // getInstallerPackageName throws this for a package that isn't installed, and that
            // case ends in false.
            illegalArgumentException.toString();
        }
        return false;
    }
}
