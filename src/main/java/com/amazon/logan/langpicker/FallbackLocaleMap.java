/*
 * Holds one locale pairing, Brazilian Portuguese to US English, which the picker looks up for each
 * language it builds.
 */
package com.amazon.logan.langpicker;

import java.util.HashMap;
import java.util.Locale;

public final class FallbackLocaleMap extends HashMap<Locale, Locale> {
    public FallbackLocaleMap() {
        super();
        put(Locale.forLanguageTag("pt-BR"),
                Locale.forLanguageTag("en-US"));
    }
}
