// Stand-in for the device maker's package manager amazon.content.pm.AmazonPackageManager, the
// PackageManager a device hands out. No member of its own is called.
package amazon.content.pm;

import android.content.pm.PackageManager;

public abstract class AmazonPackageManager extends PackageManager {
}
