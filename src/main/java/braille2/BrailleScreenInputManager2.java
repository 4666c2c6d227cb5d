/*
 * Keeps an editable list of braille cells typed on the touch screen, with a cursor, and gives
 * spoken or tone feedback for each key. handleDots takes every key code: it notifies the input
 * manager's listener, picks feedback from echoMode, then inserts or deletes a cell at the cursor,
 * and reloads the list from the shared BrailleInput when that buffer's selection start and end
 * differ. Single cells are read locally by translateKey for echo, while whole words go through the
 * translator service in translateDots. The dots list and cursor are state shared by all these
 * methods, and BrailleInput fields are read under a lock on that object.
 */
package braille2;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.amazon.logan.LoganAccessibilityService;
import com.amazon.logan.R;
import com.amazon.logan.braille.BrailleInput;
import com.amazon.logan.braille.BrailleManager;
import com.amazon.logan.provider.PreferenceSettings;
import com.amazon.logan.speech.SpeechManager;
import com.amazon.logan.speech.Utterance;

import app.accessibility3.SoundAlertPlayer;
import app.braille.translator.BrailleTranslationResult;
import app.braille.translator.IBrailleTranslator;
import app.dialogs.BuildUtils;

import java.util.ArrayList;
import java.util.Objects;

public final class BrailleScreenInputManager2 {
    @Nullable
    public BrailleInput brailleBuffer;
    public static final boolean DEBUG = BuildUtils.isDevBuild;
    @Nullable
    public BrailleManager brailleManager;
    @NonNull
    public final SoundAlertPlayer soundAlertPlayer;
    @NonNull
    public final PreferenceSettings settingsProvider;
    public boolean active = false;


    @NonNull
    public final Context context;
    /**
     * One entry per cell, with bit n-1 set for dot n (dots 1 and 4 give 9), or KEY_SPACE for a
     * blank cell; loadDotsFromBuffer rebuilds it from the buffer text.
     */
    @VisibleForTesting
    @NonNull
    public final ArrayList<Integer> dots = new ArrayList<>();

    /**
     * Index of the cell just before the caret; -1 puts the caret before the first cell, and a new
     * cell is inserted at cursor + 1.
     */
    public int cursor = -1;

    /**
     * Display label of the active table, taken by updateTableName from the entry parallel to the
     * table id.
     */
    public String tableName;

    @NonNull
    public int mode = 1;

    public int count = 0;

    public final ArrayList<String> helpMessages;

    /**
     * Read from the pref_bsi_key_echo setting: 0 plays no tone for ordinary cells, any other value
     * does, and 2 also replaces the spoken echo of space and deletion with that tone.
     */
    public int echoMode;

    @Nullable
    public BrailleScreenInputManager inputManager;

    @Nullable
    public SpeechManager speechManager;

    /**
     * Codes from 256 up lie outside the eight dot bits: 260 is 256 + 4 and 288 is 256 + 32.
     */
    private static final int KEY_CURSOR_BACK = 260;
    private static final int KEY_SPACE = 256;
    private static final int KEY_CURSOR_FORWARD = 288;
    /**
     * Start of the Unicode braille pattern block; OR-ing a dot mask into it gives that cell's
     * character.
     */
    private static final int BRAILLE_RANGE_START = 0x2800;
    /**
     * Letter cells as dot masks, for example b is dots 1 and 2, so 1 + 2 = 3.
     */
    private static final int KEY_A = 1;
    private static final int KEY_B = 3;
    private static final int KEY_C = 9;
    private static final int KEY_D = 25;
    private static final int KEY_E = 17;
    private static final int KEY_F = 11;
    private static final int KEY_G = 27;
    private static final int KEY_H = 19;
    private static final int KEY_I = 10;
    private static final int KEY_J = 26;
    private static final int KEY_K = 5;
    private static final int KEY_L = 7;
    private static final int KEY_M = 13;
    private static final int KEY_N = 29;
    private static final int KEY_O = 21;
    private static final int KEY_P = 15;
    private static final int KEY_Q = 31;
    private static final int KEY_R = 23;
    private static final int KEY_S = 14;
    private static final int KEY_T = 30;
    private static final int KEY_U = 37;
    private static final int KEY_V = 39;
    private static final int KEY_W = 58;
    private static final int KEY_X = 45;
    private static final int KEY_Y = 61;
    private static final int KEY_Z = 53;

    public BrailleScreenInputManager2(@NonNull LoganAccessibilityService context, @NonNull BrailleScreenInputManager inputManager, @NonNull BrailleManager brailleManager, @NonNull SoundAlertPlayer soundAlertPlayer, @NonNull SpeechManager speechManager, @NonNull BrailleInput brailleBuffer, @NonNull PreferenceSettings settingsProvider) {
        this.context = context;
        this.inputManager = inputManager;
        this.soundAlertPlayer = soundAlertPlayer;
        this.brailleManager = brailleManager;
        this.brailleBuffer = brailleBuffer;
        this.speechManager = speechManager;
        this.settingsProvider = settingsProvider;
        this.helpMessages = new ArrayList();
        this.helpMessages.add(context.getString(R.string.touch_lift_three_fingers_to_calibrate));
        this.helpMessages.add(context.getString(R.string.how_to_close_bsi));
        this.helpMessages.add(context.getString(R.string.mode_switch));
        this.helpMessages.add(context.getString(R.string.bsi_mode));
        this.helpMessages.add(context.getString(R.string.white_space));
        this.helpMessages.add(context.getString(R.string.deleting));
        this.helpMessages.add(context.getString(R.string.nav_granularity));
        this.helpMessages.add(context.getString(R.string.read_all));
        this.helpMessages.add(context.getString(R.string.audio_feedback));
        this.helpMessages.add(context.getString(R.string.type_full_cell));
        // Needs brailleBuffer and inputManager, both assigned above. It may close the input if the
        // table is unknown.
        updateTableName();
        // -1 marks an unset preference, so the first run stores 0 and later reads find a value.
        this.echoMode = settingsProvider.getInt("pref_bsi_key_echo", -1);
        if (this.echoMode == -1) {
            settingsProvider.putInt("pref_bsi_key_echo", 0);
            this.echoMode = 0;
        }
    }

    /**
     * Lists the set dots among the low eight bits, each followed by a space: key 11 (bits 0, 1 and
     * 3) gives "1 2 4 ", while 0 or KEY_SPACE give an empty string.
     */
    @NonNull
    public static String dotsToNumbers(int key) {
        String str = "";
        for (int dot = 0; dot < 8; dot++) {
            if ((1 << dot & key) != 0) {
                str = str + (dot + 1) + " ";
            }
        }
        return str;
    }

    public final void signalDone() {
        this.soundAlertPlayer.announce(19);
    }

    /**
     * Reads the cell as if it sat at the cursor, so number and capital signs before the cursor
     * apply.
     */
    public final void speakKey(int key) {
        speakKey(key, this.cursor);
    }

    /** Speaks key as the cell at index at; the cursor moves speak the cell they step over. */
    public final void speakKey(int key, int at) {
        String str;
        if (key == KEY_SPACE) {
            str = this.context.getString(R.string.space);
        } else {
            // A cell outside a to z is echoed by its dot numbers instead of being dropped.
            if (this.translateKey(key, at) != null) {
                str = this.translateKey(key, at);
            } else {
                str = dotsToNumbers(key);
            }
        }
        speak(str);
    }

    /**
     * Cuts off whatever is being spoken and speaks text alone; with no speech manager nothing
     * happens.
     */
    public final void speak(String text) {
        SpeechManager speechManager = this.speechManager;
        if (speechManager != null) {
            speechManager.stop();
            Utterance utterance = new Utterance(1, text);
            this.speechManager.addUtterance(utterance, false);
            this.speechManager.speak();
        }
    }

    /**
     * Cuts off speech so the tone is heard alone; the cursor moves use it at the ends of the list.
     */
    public final void stopSpeechAndSignal() {
        this.speechManager.stop();
        this.soundAlertPlayer.announce(13);
    }

    @Nullable
    public final StringBuilder getBrailleText() {
        if (this.brailleBuffer == null) {
            return null;
        }
        return (StringBuilder) this.brailleBuffer.getText();
    }


    /**
     * Translates the cell typed at the cursor. Only a to j have digit forms. Cells outside a to z
     * return null.
     */
    @Nullable
    public final String translateKey(int key) {
        return translateKey(key, this.cursor);
    }

    /** Translates key as the cell at index at, reading the number and capital signs before it. */
    @Nullable
    public final String translateKey(int key, int at) {
        String valueOf;
        boolean capitalize;
        boolean numberMode;
        // Example: dots [60, 1, 3] with at 2 scans back to index 0, meets 60 and gives "2";
        // reaching KEY_SPACE or the list start first leaves letters.
        int firstIndex = at;
        // Dots 3-4-5-6 (60) before the cursor in the same word switch to digits
        while (true) {
            if (firstIndex < 0 || firstIndex >= this.dots.size() || this.dots.get(firstIndex) == KEY_SPACE) {
                numberMode = false;
                break;
            }
            Object obj = this.dots.get(firstIndex);
            if (obj != null && ((Integer) obj).intValue() == 60) {
                numberMode = true;
                break;
            }
            firstIndex--;
        }

        // Only a to j check numberMode; k to z give letters even after the number sign.
        switch (key) {
            case KEY_A /*1*/:
                if (numberMode) {
                    return "1";
                }
                valueOf = "a";
                break;
            case KEY_B /*3*/:
                if (numberMode) {
                    return "2";
                }
                valueOf = "b";
                break;
            case KEY_C /*9*/:
                if (numberMode) {
                    return "3";
                }
                valueOf = "c";
                break;
            case KEY_D /*25*/:
                if (numberMode) {
                    return "4";
                }
                valueOf = "d";
                break;
            case KEY_E /*17*/:
                if (numberMode) {
                    return "5";
                }
                valueOf = "e";
                break;
            case KEY_F /*11*/:
                if (numberMode) {
                    return "6";
                }
                valueOf = "f";
                break;
            case KEY_G /*27*/:
                if (numberMode) {
                    return "7";
                }
                valueOf = "g";
                break;
            case KEY_H /*19*/:
                if (numberMode) {
                    return "8";
                }
                valueOf = "h";
                break;
            case KEY_I /*10*/:
                if (numberMode) {
                    return "9";
                }
                valueOf = "i";
                break;
            case KEY_K /*5*/:
                valueOf = "k";
                break;
            case KEY_L /*7*/:
                valueOf = "l";
                break;
            case KEY_M /*13*/:
                valueOf = "m";
                break;
            case KEY_N /*29*/:
                valueOf = "n";
                break;
            case KEY_O /*21*/:
                valueOf = "o";
                break;
            case KEY_P /*15*/:
                valueOf = "p";
                break;
            case KEY_Q /*31*/:
                valueOf = "q";
                break;
            case KEY_R /*23*/:
                valueOf = "r";
                break;
            case KEY_S /*14*/:
                valueOf = "s";
                break;
            case KEY_T /*30*/:
                valueOf = "t";
                break;
            case KEY_U /*37*/:
                valueOf = "u";
                break;
            case KEY_V /*39*/:
                valueOf = "v";
                break;
            case KEY_W /*58*/:
                valueOf = "w";
                break;
            case KEY_X /*45*/:
                valueOf = "x";
                break;
            case KEY_Y /*61*/:
                valueOf = "y";
                break;
            case KEY_J /*26*/:
                if (numberMode) {
                    return "0";
                }
                valueOf = "j";
                break;
            case KEY_Z /*53*/:
                valueOf = "z";
                break;
            default:
                return null;
        }

        // Dot 6 (32) before the letter capitalizes it; two in a row capitalize the word
        if (at > 0 && this.dots.get(at - 1) == 32) {
            capitalize = true;
        } else {
            capitalize = false;
        }
        // Trace for dots [32, 32, 1, 3] at 3: the cell at 2 is not 32, so the loop walks back and
        // at index 0 meets a 32 right after another 32, making the word capital and giving "B". A
        // lone 32 earlier in the word, as in [32, 1, 3] at 2, leaves "b".
        if (!capitalize) {
            boolean wordCapitalized = true;
            boolean sawDot6 = false;
            for (int index = at; ; index--) {
                if (index < 0 || this.dots.get(index) == KEY_SPACE) {
                    wordCapitalized = false;
                    break;
                }
                if (sawDot6 && this.dots.get(index) == 32) {
                    break;
                }
                sawDot6 = this.dots.get(index) == 32;
            }
            capitalize = wordCapitalized;
        }
        if (capitalize) {
            return valueOf.toUpperCase();
        }
        return valueOf;
    }

    /**
     * Back-translates the braille word at the cursor.
     * @param translateWordUntilCursor : if true the whole word containing the cursor is translated, else only the part up to the cursor
     * @return translated string
     */
    @Nullable
    public final String translateDots(boolean translateWordUntilCursor) {
        StringBuilder sb = new StringBuilder();
        // An empty list or a cursor past the end gives an empty string, not null.
        if (this.cursor >= this.dots.size() || this.dots.isEmpty()) {
            return "";
        }
        int i = this.cursor;
        // 10496 equals KEY_SPACE | BRAILLE_RANGE_START, the character the loop below would make
        // from a space cell; it is put at both ends of the word.
        sb.insert(0, Character.toChars(10496));
        // With the flag, i first skips forward over spaces and then runs to the last cell of that
        // word; if only spaces follow the cursor the result is an empty string.
        if (translateWordUntilCursor) {
            if (i == -1) {
                i++;
            }
            while (this.dots.get(i) == KEY_SPACE) {
                i++;
                if (i >= this.dots.size()) {
                    return "";
                }
            }
            while (true) {
                if (i >= this.dots.size() - 1) {
                    break;
                }
                int i2 = i + 1;
                if (this.dots.get(i2) == KEY_SPACE) {
                    i = i2 - 1;
                    break;
                }
                i = i2;
            }
        }
        // Walks back to the word start, prepending each cell so the string keeps typing order;
        // without the flag a cursor of -1 or on a space adds no cells.
        while (i >= 0 && this.dots.get(i) != KEY_SPACE) {
            sb.insert(0, Character.toChars(this.dots.get(i) | BRAILLE_RANGE_START));
            i += -1;
        }
        sb.insert(0, Character.toChars(10496));
        String sb1 = sb.toString();
        IBrailleTranslator brailleTranslator = this.brailleManager.getBrailleTranslator();
        String dotsToChar;
        BrailleTranslationResult backtranslation;
        // The dot string is first turned into characters of the buffer's table and then
        // back-translated into text; a null translator, a null conversion or a RemoteException
        // give null, and a null back-translation leaves the converted characters as the result.
        try {
            if (sb1.isEmpty() || brailleTranslator == null) {
                return null;
            }
            dotsToChar = brailleTranslator.dotsToChar(this.brailleBuffer.getTableName(), sb1);
            if (dotsToChar == null) {
                return null;
            }
            backtranslation = brailleTranslator.backtranslate(this.brailleBuffer.getTableName(), dotsToChar, 0);
        } catch (RemoteException e) {
            return null;
        }
        if (backtranslation != null) {
            dotsToChar = backtranslation.outputText;
        }
        return dotsToChar;
    }

    /**
     * Handles one key code: a cell mask, KEY_SPACE, 64 for deletion, or a cursor key. Feedback
     * comes before the list changes, so space speaks the word ending at the cursor and deletion
     * speaks the cell about to go; echo only matters for deletion.
     */
    public final void handleDots(int dots, boolean echo) {
        int selectionEnd;
        // The selection is sampled before any change; differing start and end trigger the reload
        // at the end.
        synchronized (this.brailleBuffer) {
            selectionEnd = this.brailleBuffer.selectionEnd;
        }
        boolean selectionIsChanged;
        synchronized (this.brailleBuffer) {
            selectionIsChanged = selectionEnd != this.brailleBuffer.selectionStart;
        }
        // A 0 code changes nothing in the list but still reaches the reload check below.
        if (dots != 0) {
            // Keys are still applied to the list when the overlay is closed; only the listener
            // call is skipped.
            if (this.inputManager.closed) {
                Log.e("BrailleScreenInputManager", "Received dots when mOverlayClosed");
            } else {
                this.inputManager.listener.onBrailleKeysPressed(dots);
            }
            if (dots == KEY_SPACE) {
                if (getBrailleText() != null) {
                    // Runs before the space is inserted below, so it covers the cells from the
                    // cursor back to the previous space.
                    String translateDots = translateDots(false);
                    if (translateDots != null) {
                        boolean hasText;
                        int i3 = 0;
                        // An empty result or one of only ' ' characters is announced as the space
                        // string instead.
                        while (true) {
                            if (i3 >= translateDots.length()) {
                                hasText = false;
                                break;
                            } else if (translateDots.charAt(i3) != ' ') {
                                hasText = true;
                                break;
                            } else {
                                i3++;
                            }
                        }


                        if (this.echoMode != 2) {
                            speak(hasText ? translateDots : this.context.getString(R.string.space));
                        }
                    }
                }
                if (this.echoMode == 2) {
                    signalDone();
                }
            } else if (dots == 64) {
                if (echo) {
                    // With nothing to delete, the tone stopSpeechAndSignal uses plays instead of
                    // speech.
                    if (getBrailleText() == null || this.cursor == -1 || this.dots.isEmpty()) {
                        this.soundAlertPlayer.announce(13);
                    } else {
                        // The cell about to be deleted is echoed, read with the signs before it.
                        speakKey(this.dots.get(this.cursor));
                    }
                    if (this.echoMode == 2) {
                        signalDone();
                    }
                }
            } else if (this.echoMode != 0) {
                // Every other key, cursor keys included, plays the done tone when echoMode is not
                // 0.
                signalDone();
            }
            // Cursor keys leave the list alone, since their callers move the cursor. Example: dots
            // [1, 3] with cursor 0 and key 9 give [1, 9, 3] with cursor 1; deletion then removes
            // the 9 and sets cursor 0.
            if (dots == 64 || dots == KEY_CURSOR_FORWARD || dots == KEY_CURSOR_BACK) {
                if (dots == 64 && !this.dots.isEmpty() && this.cursor != -1) {
                    this.dots.remove(this.cursor);
                    this.cursor--;
                }
            } else if (this.cursor >= this.dots.size()) {
                // A cursor at or past the end appends without moving the cursor.
                Log.e("PostProcessDirector", "mCursor > mDots.size");
                this.dots.add(Integer.valueOf(dots));
            } else if (this.cursor >= -1) {
                this.cursor++;
                this.dots.add(this.cursor, Integer.valueOf(dots));
            } else {
                // A cursor below -1 is reset by inserting at the front and pointing at that cell.
                Log.e("PostProcessDirector", "mCursor was < -1");
                this.dots.add(0, Integer.valueOf(dots));
                this.cursor = 0;
            }
        }
        if (getBrailleText() == null) {
            return;
        }
        if (DEBUG) {
            getBrailleText().toString();
        }
        // Reloading last replaces the edit just made to dots with the buffer's contents.
        if (selectionIsChanged) {
            loadDotsFromBuffer();
        }
    }

    /**
     * @param echoBraille We might consume the event w/out speaking it.
     */
    public final void moveCursorBack(boolean echoBraille) {
        // The cursor key goes through handleDots for the listener and the tone, which leaves the
        // list untouched; the cursor moves here afterwards. Example: dots [1, 3, 9] with cursor 2
        // go to cursor 1 and speak the 9 at index 2.
        handleDots(KEY_CURSOR_BACK, true);
        this.cursor--;
        // Only a cursor that started past the end lands on the last index here, and then only the
        // stop tone plays.
        if (this.cursor == this.dots.size() - 1) {
            stopSpeechAndSignal();
            return;
        }
        int key = this.dots.get(this.cursor + 1);
        if (echoBraille) {
            speakKey(key, this.cursor + 1);
        }
    }

    public final void moveCursorForward(boolean echoBraille) {
        // At or past the last cell the cursor stays and the stop tone plays. Otherwise it moves
        // one cell; landing on the last index plays the stop tone, and any other position speaks
        // the cell after the new cursor, e.g. dots [1, 3, 9, 11] with cursor 0 move to 1 and speak
        // the 9.
        handleDots(KEY_CURSOR_FORWARD, true);
        if (this.cursor < this.dots.size() - 1) {
            this.cursor++;
            if (this.cursor == this.dots.size() - 1) {
                stopSpeechAndSignal();
                return;
            }

            int key = this.dots.get(this.cursor + 1);
            if (echoBraille) {
                speakKey(key, this.cursor + 1);
            }
        } else {
            stopSpeechAndSignal();
        }
    }

    /**
     * Rebuilds dots from the buffer's braille characters: BRAILLE_RANGE_START itself (10240, the
     * empty cell) becomes KEY_SPACE and the others lose that offset, so U+2803 becomes 3. The
     * cursor becomes selectionEnd - 1, so a selection end of 0 gives -1.
     */
    public final void loadDotsFromBuffer() {
        StringBuilder sb;
        if (this.brailleBuffer == null) {
            sb = null;
        } else {
            synchronized (this.brailleBuffer) {
                sb = this.brailleBuffer.brailleText;
            }
        }


        // Cleared before the null check, so missing text leaves the list empty while input closes.
        this.dots.clear();
        if (sb == null) {
            Log.e("PostProcessDirector", "dots == null, about to close Braille Screen Input");
            this.inputManager.closeInput();
            return;
        }
        for (int i = 0; i < sb.length(); i++) {
            int charAt = sb.charAt(i);
            if (charAt == 10240) {
                charAt = KEY_SPACE;
            } else {
                charAt -= BRAILLE_RANGE_START;
            }
            this.dots.add(charAt);
        }
        if (this.brailleBuffer != null) {
            synchronized (this.brailleBuffer) {
                this.cursor = this.brailleBuffer.selectionEnd - 1;
            }
        } else {
            this.cursor = this.dots.size() - 1;
        }
        if (DEBUG) {
            Objects.toString(this.dots);
        }
    }

    /**
     * Finds the buffer's table id in the values array and takes the entry at the same index as the
     * label. An unknown id closes input and returns the earlier label, which is null on the first
     * call from the constructor; a null id closes input and returns an empty string.
     */
    public final String updateTableName() {
        String tableId = this.brailleBuffer.getTableName();
        if (tableId == null) {
            Log.e("PostProcessDirector", "tableName = null!");
            this.inputManager.closeInput();
            return "";
        }
        String[] stringArray = this.context.getResources().getStringArray(R.array.braille_table_entries);
        String[] stringArray2 = this.context.getResources().getStringArray(R.array.braille_table_values);
        boolean found = false;
        for (int i = 0; i < stringArray2.length; i++) {
            if (stringArray2[i].equals(tableId)) {
                this.tableName = stringArray[i];
                found = true;
                break;
            }
        }
        if (!found) {
            Log.e("PostProcessDirector", "Unknown braille table! Going to close Braille Screen Input");
            this.inputManager.closeInput();
        }
        return this.tableName;
    }
}
