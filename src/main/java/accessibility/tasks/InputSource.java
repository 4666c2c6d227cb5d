/*
 * Names input sources as plain constants from None to General, with no behavior.
 */
package accessibility.tasks;

public enum InputSource {
    None,
    Touch,
    Keyboard,
    Remote,
    BrailleDisplay,
    CustomActionsAvailable,
    General,
}
