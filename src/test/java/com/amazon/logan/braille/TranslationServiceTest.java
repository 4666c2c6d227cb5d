package com.amazon.logan.braille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import com.amazon.logan.R;

import app.braille.translator.BrailleTranslationResult;
import app.braille.translator.IBrailleTranslator;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The translation service copies its tables and translates through liblouis. */
@RunWith(RobolectricTestRunner.class)
public class TranslationServiceTest {
    private static final String ACTION = "com.amazon.logan.api.BRAILLE_TRANSLATION_SERVICE";

    private static IBinder bind(TranslationService service) {
        return service.onBind(new Intent(ACTION));
    }

    @Test
    public void translatesAndBackTranslatesText() throws Exception {
        TranslationService service = Robolectric.buildService(TranslationService.class).create().get();
        IBinder binder = bind(service);
        // The manager's own path: the local interface when the service runs in its process.
        IBrailleTranslator translator = (IBrailleTranslator) binder.queryLocalInterface(
                "com.amazon.logan.braille.android.IBrailleTranslator");
        String table = service.getString(R.string.default_braille_table);

        BrailleTranslationResult result = translator.translate(table, "Hello the world", 0);
        assertEquals(",hello ! _w", result.outputText);
        // Each input offset maps to its cell, and each cell back to the text.
        assertEquals(11, result.inputPositions.length);
        assertEquals(15, result.outputPositions.length);
        assertEquals(9, result.outputPositions[14]);
        assertEquals(10, result.inputPositions[10]);

        String cells = translator.charToDots(table, result.outputText);
        assertEquals("\u2820\u2813\u2811\u2807\u2807\u2815\u2800\u282e\u2800\u2838\u283a", cells);
        String chars = translator.dotsToChar(table, cells);
        assertEquals("Hello the world", translator.backtranslate(table, chars, 0).outputText);
        assertTrue(new File(service.getDir("tables", 0), "version.txt").exists());
    }

    @Test
    public void unknownTableGivesNoResultThroughTheBinder() throws Exception {
        TranslationService service = Robolectric.buildService(TranslationService.class).create().get();
        // A proxy over the binder takes the parcel path with its null marker.
        IBrailleTranslator proxy = new IBrailleTranslator.Stub.Proxy(bind(service));
        assertNull(proxy.translate("no-such-table.ctb", "Hello", 0));
        assertNull(service.onBind(new Intent("some.other.ACTION")));
    }
}
