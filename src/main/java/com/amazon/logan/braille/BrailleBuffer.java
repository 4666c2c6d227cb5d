package com.amazon.logan.braille;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialogs.BuildUtils;

import java.util.ArrayList;

/*
 * Writing Functionality:
 * - BrailleObject: our representation of an item displayed on the Braille Display
 * - BufferUpdate: Applies updates to items in the buffer to highlight the cursor position or current item
 * - BrailleBuffer: Holds the objects shown on the Braille Display and the cursor position within them
 */
public final class BrailleBuffer {
    public static final boolean debugEnabled = BuildUtils.isDevBuild;

    public final ArrayList<BrailleObject> objects = new ArrayList<>();

    /**
     * Laid-out text. objectStarts holds each object's start offset in it, and segmentStarts holds
     * the start of each display segment.
     */
    public final StringBuilder text = new StringBuilder();

    public final ArrayList<Integer> objectStarts = new ArrayList<>();
    public final ArrayList<Integer> segmentStarts = new ArrayList<>();
    /**
     * cursorIndex indexes segmentStarts; the selection is that segment's text range, or -1 for
     * both when out of range.
     */
    public int cursorIndex = 0;
    public int selectionStart = -1, selectionEnd = -1;

    public final ArrayList<BufferUpdate> updates = new ArrayList<>();

    public @Nullable BrailleManager brailleManager;

    public BrailleBuffer(@Nullable BrailleManager brailleManager) {
        this.brailleManager = brailleManager;
    }

    // Returns the offset just past the given object, or -1 if it is not in the buffer.
    public static int getObjectEnd(BrailleBuffer buffer, BrailleObject obj) {
        // With starts [0, 5, 9] and a text length of 12, object 0 ends at 5 and the last object
        // ends at 12.
        final ArrayList<Integer> starts = buffer.objectStarts;
        int end = -1;
        if (!starts.isEmpty()) {
            final ArrayList<BrailleObject> bufferObjects = buffer.objects;
            int objIndex = bufferObjects.indexOf(obj);
            if (objIndex != -1) {
                if (objIndex >= bufferObjects.size() - 1) {
                    end = buffer.text.length();
                } else {
                    objIndex++;
                    end = starts.get(objIndex);
                }
            }
        }
        return end;
    }

    /**
     * Any added object invalidates the layout: reset clears both start lists and puts the cursor
     * on segment 0.
     */
    public final void addObject(@NonNull BrailleObject obj) {
        objects.add(obj);
        obj.setSurface(this);
        reset();
    }

    /**
     * With segmentStarts [0, 40, 80] and a text length of 100, cursor 1 selects 40 to 80 and
     * cursor 2 selects 80 to 100.
     */
    public final void updateSelection() {
        final int count = segmentStarts.size();
        if (count != 0 && cursorIndex >= 0 && cursorIndex < count) {
            selectionStart = segmentStarts.get(cursorIndex);

            final int index = cursorIndex + 1;
            selectionEnd = index >= count ? text.length() : segmentStarts.get(index);
        } else {
            selectionStart = -1;
            selectionEnd = -1;
        }
    }

    /**
     * Returns the first object ending past selectionStart. With starts [0, 5, 9] and
     * selectionStart 6 that is object 1; with selectionStart -1 it is object 0.
     */
    public final @Nullable BrailleObject getFocusedObject() {
        if (objectStarts.isEmpty()) {
            return null;
        }

        final int count = objects.size();
        for (int i = 0; i < count; ++i) {
            final int end = i >= count - 1 ? text.length() : objectStarts.get(i + 1);
            if (end > selectionStart) {
                return objects.get(i);
            }
        }
        return null;
    }

    /**
     * For an object added more than once, such as a shared delimiter, this is the start of its
     * first occurrence.
     */
    public final int getOffset(BrailleObject obj) {
        if (objectStarts.isEmpty()) {
            return -1;
        }

        final int objIndex = objects.indexOf(obj);
        if (objIndex == -1) {
            return -1;
        }

        return objectStarts.get(objIndex);
    }

    // Returns a boolean indicating if it was able or not to move the buffer;
    // caller may want to do something else if it failed to move the buffer on the braille display.
    // If there are no segments yet, it fails to move to the end of the buffer.
    public final boolean moveToEnd() {
        int indexCount = segmentStarts.size();
        if (indexCount == 0) {
            return false;
        }

        cursorIndex = indexCount - 1;
        updateSelection();
        return true;
    }

    public final void reset() {
        objectStarts.clear();
        segmentStarts.clear();
        cursorIndex = 0;
        updateSelection();
    }

    /**
     * Move the cursor position to the specified position.
     * The meaning of position is relative to the object translation.
     *
     * @param object The object in the buffer.
     * @param index The index of position after translation.
     * @return {@code true} if the index is valid.
     */
    public final boolean moveCursorTo(@NonNull BrailleObject object, int index) {
        int translatedIndex = object.getBrailleOffset(index);
        if (translatedIndex < 0) {
            return false;
        }
        // Converts an index within the object into an index in the whole text.
        int globalIndex = translatedIndex + getOffset(object);

        int i = 0;
        int count = segmentStarts.size();
        for (; globalIndex >= 0 && i < count; ++i) {
            final int segStart = segmentStarts.get(i);
            // The last segment ends at text length plus 1, so an index equal to the text length
            // still lands on it. With no match, i ends at count and updateSelection clears the
            // selection.
            final int segEnd = i >= count - 1 ? text.length() + 1 : segmentStarts.get(i + 1);

            if (globalIndex >= segStart && globalIndex < segEnd) {
                break;
            }
        }

        cursorIndex = i;
        updateSelection();
        return true;
    }

    /**
     * A replacement over text range replaceStart to replaceEnd. commit writes pendingText there,
     * and the next begin writes pendingStartText back. Both steps are skipped while either bound
     * is negative.
     */
    public final class BufferUpdate {
        public final BrailleBuffer owner = BrailleBuffer.this;
        public BrailleObject startObject, endObject;
        public boolean dirty;

        public int startIndex = -1, endIndex = -1;

        /* Storage for update text */
        public final StringBuilder pendingStartText = new StringBuilder();
        public final StringBuilder pendingText = new StringBuilder();

        public int replaceStart = -1, replaceEnd = -1;

        public final void commit() {
            dirty = true;

            if ((replaceStart >= 0) && (replaceEnd >= 0)) {
                String newText = pendingText.toString();
                text.replace(replaceStart, replaceEnd, newText);
            }
        }

        public final void begin(BrailleObject startObject, int startIndex, BrailleObject endObject, int endIndex) {
            // dirty is cleared before restoring, so a second begin without a commit in between
            // restores nothing.
            if (dirty) {
                dirty = false;
                if ((replaceStart >= 0) && (replaceEnd >= 0)) {
                    String newText = pendingStartText.toString();
                    text.replace(replaceStart, replaceEnd, newText);
                }
            }

            replaceStart = replaceEnd = -1;

            this.startObject = startObject;
            this.startIndex = startIndex;
            this.endObject = endObject;
            this.endIndex = endIndex;
        }
    }
}
