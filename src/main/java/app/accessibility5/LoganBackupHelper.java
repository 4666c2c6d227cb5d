/*
 * Restores backed-up preferences into the default SharedPreferences during an Android backup
 * restore. restoreEntity accepts only the entity keyed with the preference file name, reads its
 * bytes, skips a 16-byte header and hands the rest to restorePreferencesXml. That method walks the
 * XML and writes each named value twice: as a string to a PreferenceSettings provider, and under
 * its own type to the editor. The editor is committed only after the whole document parses, and
 * keys in skippedKeys are never restored.
 */
package app.accessibility5;

import android.app.backup.BackupDataInputStream;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;

import app.dialogs.BuildUtils;

import com.amazon.logan.provider.PreferenceSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LoganBackupHelper extends SharedPreferencesBackupHelper {
    /**
     * Keys that restore leaves untouched; the static block below fills it, and all instances share
     * it.
     */
    public static final HashSet<String> skippedKeys = new HashSet<>();
    public final Context context;

    public LoganBackupHelper(Context context) {
        super(context, "com.amazon.logan_preferences");
        this.context = context;
    }

    /**
     * Streams the XML with a pull parser, keeping the current element's tag name as type and its
     * name attribute as key until the next end tag clears both. For example, <boolean name="b"
     * value="true" /> sets key b and type boolean, and the value attribute true leads to
     * putBoolean(b, true). A number that cannot be parsed throws NumberFormatException, which
     * neither this method nor restoreEntity catches.
     */
    public final void restorePreferencesXml(DataInputStream dataInputStream, @NonNull SharedPreferences.Editor editor) throws IOException, XmlPullParserException {
        PreferenceSettings preferenceSettings = new PreferenceSettings(this.context, Looper.myLooper());
        XmlPullParser newPullParser = Xml.newPullParser();
        newPullParser.setInput(dataInputStream, null);
        String key = null;
        String type = null;
        for (int eventType = newPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT;
                eventType = newPullParser.next()) {
            if (eventType != XmlPullParser.START_DOCUMENT) {
                String text = null;
                if (eventType == XmlPullParser.START_TAG) {
                    String name = newPullParser.getName();
                    int i = 0;
                    while (true) {
                        if (i >= newPullParser.getAttributeCount()) {
                            break;
                        } else if (newPullParser.getAttributeName(i).equals("name")) {
                            key = newPullParser.getAttributeValue(i);
                            type = name;
                            break;
                        } else {
                            i++;
                        }
                    }
                    // Android writes int, long, float and boolean values in the "value" attribute.
                    text = newPullParser.getAttributeValue(null, "value");
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing here keeps whitespace text between elements from being stored under
                    // the previous element's key.
                    key = null;
                    type = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    text = newPullParser.getText();
                }
                if (text != null) {
                    // Element text and a typed element's "value" attribute are restored alike. For
                    // example, <int name="x">5</int> and <int name="x" value="5" /> store 5 under x.
                    if (!(key == null || skippedKeys.contains(key) || type == null)) {
                        // The provider always gets the raw text, even for an unknown type where
                        // the editor gets nothing.
                        preferenceSettings.putString(key, text);
                        if (type.equals("string")) {
                            editor.putString(key, text);
                        } else if (type.equals("int")) {
                            editor.putInt(key, Integer.parseInt(text));
                        } else if (type.equals("long")) {
                            editor.putLong(key, Long.valueOf(text).longValue());
                        } else if (type.equals("float")) {
                            editor.putFloat(key, Float.valueOf(text).floatValue());
                        } else if (type.equals("double")) {
                            // SharedPreferences has no double type, so a double is narrowed to a
                            // float and stored with putFloat.
                            editor.putFloat(key, Double.valueOf(text).floatValue());
                        } else if (type.equals("boolean")) {
                            editor.putBoolean(key, Boolean.valueOf(text).booleanValue());
                        } else {
                            Log.e("LoganSharedPreferenceBackupHelper", "Unknown tag type: ".concat(type));
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void restoreEntity(@NonNull BackupDataInputStream dataInputStream) {
        String key = dataInputStream.getKey();
        int size = dataInputStream.size();
        // Any other entity key is logged and ignored, so nothing is restored from it.
        if (!"com.amazon.logan_preferences".equals(key)) {
            Log.e("LoganSharedPreferenceBackupHelper", "Ignoring key: ".concat(String.valueOf(key)).concat(". It is not supported."));
            return;
        }
        DataInputStream stream = null;
        try {
            byte[] data = new byte[size];
            dataInputStream.read(data, 0, size);
            stream = new DataInputStream(new ByteArrayInputStream(data));
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
            // Skip the first 16 bytes in front of the XML data
            byte[] header = new byte[16];
            stream.read(header, 0, 16);
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            // The header read must come first so the parser starts at the XML. On a parse or I/O
            // error commit is skipped and the SharedPreferences stay unchanged, though provider
            // writes already made remain.
            restorePreferencesXml(stream, edit);
            edit.commit();
        } catch (XmlPullParserException e) {
            Log.e("LoganSharedPreferenceBackupHelper", "Error parsing xml", e);
        } catch (IOException e) {
            Log.e("LoganSharedPreferenceBackupHelper", "Error restoring data", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("LoganSharedPreferenceBackupHelper", "Error closing stream", e);
                }
            }
        }
    }

    static {
        boolean debug = BuildUtils.isDevBuild;
        skippedKeys.add("firstTimeUse");
        skippedKeys.add("firstTimeFireTVTouchUse");
    }
}
