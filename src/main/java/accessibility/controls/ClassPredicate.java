/*
 * Filters controls by runtime type: matches accepts a node only when it is an instance of the
 * stored class, and every typeIndex value takes the same path. A null node never matches, since
 * Class.isInstance returns false for null.
 */
package accessibility.controls;

public final class ClassPredicate implements ControlHelper.ControlFilter {
  public final int typeIndex;
  public final Class<?> targetClass;

  public ClassPredicate(Class<?> targetClass, int typeIndex) {
    this.typeIndex = typeIndex;
    this.targetClass = targetClass;
  }

  @Override
  public final boolean matches(AccessibilityControl node) {
    switch (typeIndex) {
      case 0:
        return targetClass.isInstance(node);
      case 1:
        return targetClass.isInstance(node);
      case 2:
        return targetClass.isInstance(node);
      case 3:
        return targetClass.isInstance(node);
      default:
        return targetClass.isInstance(node);
    }
  }
}
