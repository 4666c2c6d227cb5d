/*
 * Lists, for four base locales, the regional tags offered as a submenu: each key is the base
 * locale and each value is its tag list, which starts with the base tag itself. Languages absent
 * from the map get no submenu.
 */
package com.amazon.logan.langpicker;

import java.util.HashMap;
import java.util.Locale;

public final class LocaleVariantMap extends HashMap<Locale, String[]> {
    public LocaleVariantMap() {
        super();
        put(Locale.forLanguageTag("en-US"),
                new String[]{
                        "en-US", "en-GB",
                        "en-CA", "en-AU",
                        "en-IN", "en-NZ",
                        "en-ZA"});
        put(Locale.forLanguageTag("de-DE"),
                new String[]{"de-DE", "de-AT", "de-CH"});
        put(Locale.forLanguageTag("es-ES"),
                new String[]{"es-ES", "es-US", "es-419", "es-MX"});
        put(Locale.forLanguageTag("fr-FR"),
                new String[]{"fr-FR", "fr-CA"});
    }
}
