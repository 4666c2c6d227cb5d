// Stand-in for the device maker's platform com.amazon.android.util.LocaleSettings. Without the
// platform's rights to change the system locale it sets this process's default locale.
package com.amazon.android.util;

import java.util.Locale;

public class LocaleSettings {
    public static void updateLocale(Locale locale) {
        Locale.setDefault(locale);
    }
}
