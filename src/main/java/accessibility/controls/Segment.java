/*
 * A piece of a control's text that can report its role and be activated.
 */
package accessibility.controls;

public interface Segment {
    boolean hasAction();
    ControlRole getRole();
    void activate();
    String getText();
}
