/*
 * Holds one shared nullable Boolean, null until something assigns it.
 */
package app.dialogs;

public final class FlagHolder {
    public static Boolean flag;
}
