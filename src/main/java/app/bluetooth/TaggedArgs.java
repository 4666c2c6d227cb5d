/*
 * Carries an integer code together with an arbitrary payload, both fixed when constructed.
 */
package app.bluetooth;

import app.dialogs.BrailleFocusState;

public final class TaggedArgs implements BrailleFocusState.FocusListener {

    public final int code;
    public final Object payload;

    public TaggedArgs(int code, Object payload) {
        this.code = code;
        this.payload = payload;
    }
}
