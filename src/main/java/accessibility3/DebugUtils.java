package accessibility3;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class DebugUtils {

  /** Whether debugging is enabled.*/
  public static final boolean isDebug = !"user".equals(Build.TYPE);

  /**
   * Returns a short description of the given object, including class and instance hash.
   *
   * @return "null" if the instance is null
   *         The name of the object's class, followed by @, followed by the hex-encoded hash of the object's reference.
   */
  @NonNull
  public static String describe(@Nullable Object instance) {
    String typeAndHash;
    if (instance == null) {
      typeAndHash = "null";
    } else {
      final Class<?> instanceClass = instance.getClass();
      // Anonymous classes have an empty simple name, which yields output like "@1b2c3d".
      final String instanceClassName = instanceClass.getSimpleName();
      // The identity hash ignores any overridden hashCode(), so equal objects still get distinct
      // tags.
      final int instanceHash = System.identityHashCode(instance);
      typeAndHash = instanceClassName + "@" + Integer.toHexString(instanceHash);
    }
    return typeAndHash;
  }
}
