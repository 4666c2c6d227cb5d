/*
 * Backs this provider with a PreferenceSearchProvider only when FeatureChecker reports the
 * search-indexable feature. The delegate receives this provider's own ProviderInfo. Every data
 * call is forwarded while a delegate is set; without one, query, getType and insert return null,
 * and delete and update return -1.
 */
package com.amazon.logan.provider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import accessibility3.FeatureChecker;
import app.accessibility6.PreferenceSearchProvider;

/**
 * Forwards all calls to a search provider when the device supports the search indexable feature.
 */
public class SettingsDataProvider extends ContentProvider {

    @Nullable
    public PreferenceSearchProvider delegate;


    @Override // android.content.ContentProvider
    public final boolean onCreate() {
        PackageManager packageManager = getContext().getPackageManager();
        // Without the feature no delegate is created, onCreate returns false and every call takes
        // its fallback.
        if (FeatureChecker.hasFeature(getContext(), "com.fireos.sdk.fireos_search_indexable_provider")) {
            PreferenceSearchProvider preferenceSearchProvider = new PreferenceSearchProvider();
            this.delegate = preferenceSearchProvider;
            try {
                // The ComponentName is built from this class, so attachInfo hands the delegate
                // this provider's registered info and Context.
                ComponentName componentName = new ComponentName(getContext(), SettingsDataProvider.class.getName());
                packageManager.getProviderInfo(componentName, 0);
                preferenceSearchProvider.attachInfo(getContext(), packageManager.getProviderInfo(componentName, 0));
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // The delegate was already assigned above, so after a failed lookup calls are
                // still forwarded to an unattached delegate while onCreate returns false.
                return false;
            }
        }
        return false;
    }

    @Override // android.content.ContentProvider
    @Nullable
    public final Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        PreferenceSearchProvider preferenceSearchProvider = this.delegate;
        if (preferenceSearchProvider != null) {
            return preferenceSearchProvider.query(uri, strArr, str, strArr2, str2);
        }
        return null;
    }

    @Override // android.content.ContentProvider
    @Nullable
    public final String getType(Uri uri) {
        PreferenceSearchProvider preferenceSearchProvider = this.delegate;
        if (preferenceSearchProvider != null) {
            return preferenceSearchProvider.getType(uri);
        }
        return null;
    }

    @Override // android.content.ContentProvider
    @Nullable
    public final Uri insert(Uri uri, ContentValues contentValues) {
        PreferenceSearchProvider preferenceSearchProvider = this.delegate;
        if (preferenceSearchProvider != null) {
            return preferenceSearchProvider.insert(uri, contentValues);
        }
        return null;
    }

    @Override // android.content.ContentProvider
    public final int delete(Uri uri, String str, String[] strArr) {
        PreferenceSearchProvider preferenceSearchProvider = this.delegate;
        if (preferenceSearchProvider != null) {
            return preferenceSearchProvider.delete(uri, str, strArr);
        }
        // -1 stands in for a row count when no delegate exists.
        return -1;
    }

    @Override // android.content.ContentProvider
    public final int update(Uri uri, ContentValues contentValues, String str, String[] strArr) {
        PreferenceSearchProvider preferenceSearchProvider = this.delegate;
        if (preferenceSearchProvider != null) {
            return preferenceSearchProvider.update(uri, contentValues, str, strArr);
        }
        return -1;
    }
}
