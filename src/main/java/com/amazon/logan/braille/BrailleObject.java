package com.amazon.logan.braille;

import android.os.RemoteException;

import androidx.annotation.Nullable;

import app.braille.translator.BrailleTranslationResult;
import app.braille.translator.IBrailleTranslator;

/**
 * A piece of text or dots that can be placed on a braille surface. Text is translated to dots
 * lazily, when the dots are next needed and the object is on a surface.
 */
public class BrailleObject {
    /**
     * Callback to process braille cursor routing key events.
     * <p/>
     * Braille Objects that have an associated text model can implement this to notify
     * clients when the braille cursor is moved to a braille expansion for the object
     * by pressing a Braille Cursor Routing Key within the extent of the expanded text
     * as presented in braille dot patterns for the object(s). This callback is not
     * invoked for braille offsets beyond the translated text.
     */
    public interface Callback {
        /**
         * Notification that a long press of braille routing key has been activated and identified.
         *
         * @param brailleObject BrailleObject making the callback
         * @param textOffset    textOffset that corresponds to the location of the braille cursor
         * @return true to consume the gesture, false to perform the default action
         */
        boolean onBrailleCursorButtonLongPressed(BrailleObject brailleObject, int textOffset);

        /**
         * Notification that a braille routing key has been activated and identified.
         *
         * @param textOffset textOffset that corresponds to the location of the braille cursor
         * @return true to consume the gesture, false to perform the default action
         */
        boolean onBrailleCursorButtonPressed(BrailleObject brailleObject, int textOffset);
    };

    /** The id of the braille object. It is generated at construction time. */
    public final long id;

    /** The braille surface to which the braille object is currently mapped */
    public BrailleBuffer surface;

    /** Text to be put in the braille object. */
    @Nullable public String text;

    /** Dots to be put in the braille object. */
    @Nullable public String dots;

    /** The current translation. */
    @Nullable public BrailleTranslationResult translation;

    /** Whether the translation must be updated before it can be used */
    public boolean dirty;

    /** Callback to report notifications to. */
    public Callback callback;

    /** The last id assigned. */
    public static long nextId = -1;

    /** The lock to protect #nextId. */
    public static final Object idLock = new Object();

    /**
     * Constructs a new braille object with empty text.
     */
    public BrailleObject() {
        // nextId starts at -1, so the first object gets id 0. The shared lock keeps ids unique
        // when objects are built on several threads.
        synchronized (idLock) {
            this.id = ++nextId;
        }
    }

    /**
     * Maps a braille offset to a text offset, or -1 if it is out of range. A text object uses the
     * translation's input positions. A dots-only object maps offsets one to one within its dots.
     * The routing-key methods call this while holding this object's lock.
     */
    public final int translateOffset(int offset) {
        updateTranslation();
        if (translation != null) {
            int[] inputPositions = translation.inputPositions;
            return (0 <= offset && offset < inputPositions.length) ?
                    inputPositions[offset] : -1;
        } else if ((dots != null) && (0 <= offset && offset < dots.length())) {
            return offset;
        } else {
            return -1;
        }
    }

    /**
     * Does nothing unless there is text, it is dirty, and the object is on a surface with a
     * manager. Translator and table are read under the manager's lock, but the remote calls run
     * outside it, so a slow or dead service never holds that lock.
     */
    public final void updateTranslation() {
        if (text == null || !dirty || surface == null) {
            return;
        }
        BrailleManager brailleManager = surface.brailleManager;
        if (brailleManager == null) {
            return;
        }

        IBrailleTranslator translator;
        String table;
        synchronized (brailleManager) {
            translator = brailleManager.translator;
            table = brailleManager.brailleTable;
        }
        BrailleTranslationResult translation = null;
        if (translator != null) {
            try {
                translation = translator.translate(table, text, 0);
            } catch (RemoteException e) {
                // On a dead service the translator is cleared for the manager to reconnect.
                // translation stays null, so the dots become empty and dirty stays set; the next
                // access tries again.
                synchronized (brailleManager) {
                    // Translation service is dead. Scrap initialization and start over.
                    brailleManager.translator = null;
                }
                brailleManager.requestDisconnect(null);
            }
        }
        this.translation = translation;
        if (this.translation != null) {
            String text = this.translation.outputText;
            String dots = null;
            // Read again, because the first call may have failed and cleared the translator, or
            // the manager may have changed translator or table meanwhile.
            synchronized (brailleManager) {
                translator = brailleManager.translator;
                table = brailleManager.brailleTable;
            }
            if (translator != null && text != null) {
                try {
                    dots = translator.charToDots(table, text);
                } catch (RemoteException e) {
                    synchronized (brailleManager) {
                        // Translation service is dead. Scrap initialization and start over.
                        brailleManager.translator = null;
                    }
                    brailleManager.requestDisconnect(null);
                }
            }
            // dots may be null here if dots conversion failed. dirty then stays set, so the next
            // access tries again.
            this.dots = dots;
            dirty = (dots == null && text != null);
        } else {
            this.dots = "";
        }
    }

    /** Removes the braille object from its current surface. */
    public synchronized void disconnect() {
        // The surface is reset only if this object was really in its list. The surface field
        // itself is kept.
        if (surface != null && surface.objects.remove(this)) {
            surface.reset();
        }
    }

    /**
     * Causes the current translation to be discarded so that it will be recomputed.
     */
    public synchronized void forceRefresh() {
        // Objects holding only dots have nothing to retranslate.
        if (text != null) {
            dirty = true;
        }
    }

    /**
     * Gives the braille offset of the given text offset within the braille object.
     *
     * @param textOffset the text offset for which the associated braille offset is desired
     * @return the braille offset for the given text offset or -1 if no such braille offset exists
     */
    public int getBrailleOffset(int textOffset) {
        // A text offset at or past the end maps to dots.length(), the cell after the last one.
        // Without a translation the mapping is one to one, clamped the same way. Negative offsets
        // give -1.
        synchronized (this) {
            if (dirty) {
                updateTranslation();
            }
            if (dots != null) {
                if (textOffset >= 0) {
                    if (text != null && translation != null) {
                        if (textOffset >= text.length()) {
                            return dots.length();
                        }
                        if (translation != null) {
                            return translation.outputPositions[textOffset];
                        }
                    } else if (dots != null) {
                        if (textOffset >= dots.length()) {
                            return dots.length();
                        }
                        return textOffset;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Gets the dots of the braille object, translating its text first if needed.
     *
     * @return the dots of the braille object, or null if no dots are available.
     */
    @Nullable
    public synchronized String getDots() {
        if (dirty) {
            updateTranslation();
        }
        return dots;
    }

    /**
     * Gets the id of the braille object.
     *
     * @return the id of the braille object.
     */
    public synchronized long getId() {
        return id;
    }

    /**
     * Gets the surface with which the braille object is currently associated.
     *
     * @return the surface that is currently paired with this braille object.
     */
    public synchronized BrailleBuffer getSurface() {
        return surface;
    }

    /**
     * Gets the text of the braille object.
     *
     * @return the text of the braille object, or null if currently in use for dot display.
     */
    @Nullable
    public synchronized String getText() {
        return text;
    }

    /**
     * Gives the text offset of the given braille offset within the braille object.
     *
     * @param brailleOffset the braille offset for which the associated text offset is desired
     * @return the text offset for the given braille offset or {@code -1} if no such text offset
     * exists.
     */
    public synchronized int getTextOffset(int brailleOffset) {
        if (dirty) {
            updateTranslation();
        }
        // Only text objects with a translation map back here; dots-only objects give -1, unlike
        // translateOffset. A braille offset at or past the last cell maps to text.length().
        if (translation != null && dots != null) {
            if (0 <= brailleOffset) {
                if (brailleOffset >= dots.length()) {
                    return text.length();
                }
                return translation.inputPositions[brailleOffset];
            }
        }
        return -1;
    }

    /**
     * Processes a long press at the specified braille offset using the object's {@link Callback},
     * if non-null.
     *
     * @param brailleOffset the braille offset at which the long press is received
     * @return true if the press has been handled, false otherwise
     */
    public boolean onBrailleCursorButtonLongPressed(int brailleOffset) {
        int offset;
        Callback callback;
        // Offset and callback are read under the lock, but the callback runs outside it, so client
        // code never runs while this object is locked.
        synchronized (this) {
            offset = translateOffset(brailleOffset);
            callback = this.callback;
        }
        if (offset < 0) {
            return false;
        }
        if (callback != null) {
            return callback.onBrailleCursorButtonLongPressed(this, offset);
        }
        return false;
    }

    /**
     * Processes a press of the specified braille offset using the object's {@link Callback},
     * if non-null.
     *
     * @param brailleOffset the braille offset at which the press is received
     * @return true if the press has been handled, false otherwise
     */
    public boolean onBrailleCursorButtonPressed(int brailleOffset) {
        int offset;
        Callback callback;
        synchronized (this) {
            offset = translateOffset(brailleOffset);
            callback = this.callback;
        }
        if (offset < 0) {
            return false;
        }
        if (callback != null) {
            return callback.onBrailleCursorButtonPressed(this, offset);
        }
        return false;
    }

    /**
     * Sets the callback to receive notifications.
     *
     * @param callback the callback
     */
    public synchronized void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Sets the dots of the braille object, replacing any text and translation.
     *
     * @param dots the new dots of the braille object
     */
    public synchronized void setDots(String dots) {
        // Clearing text stops a later updateTranslation from replacing these dots.
        this.dots = dots;
        this.text = null;
        dirty = false;
        translation = null;
    }

    /**
     * Sets the surface with which the braille object should be associated.
     *
     * @param surface the surface.
     */
    public synchronized void setSurface(BrailleBuffer surface) {
        this.surface = surface;
    }

    /**
     * Sets the text of the braille object. The text is translated lazily, when the dots are next
     * needed while the object is on a surface.
     *
     * @param text the new text of the braille object
     */
    public synchronized void setText(@Nullable String text) {
        this.text = text;
        if (text != null) {
            dirty = true;
        }
        // Old translation and dots are dropped at once, so stale dots are never shown.
        // setText(null) leaves dirty as it was, but updateTranslation then does nothing because
        // there is no text.
        translation = null;
        dots = null;
    }
}
