/*
 * Checks that the packaged manifest declares exactly one accessibility service in this app, with
 * the expected class and bind permission, and that the resource named in its metadata is an XML
 * file whose root element is accessibility-service with at least one attribute.
 */
package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest and the resources that aapt links are what the device would load. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

    @Test
    public void accessibilityServiceResolvesWithItsConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is limited to this package, so services from other apps cannot change the
        // count. GET_META_DATA is needed because without it metaData stays null and the lookup
        // below fails.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService").setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        ServiceInfo info = services.get(0).serviceInfo;
        assertEquals("com.amazon.logan.LoganAccessibilityService", info.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", info.permission);
        XmlResourceParser xml = context.getResources().getXml(info.metaData.getInt("android.accessibilityservice"));
        // Skips the start-of-document event and anything else before the first element, so getName
        // returns the root tag.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        assertEquals("accessibility-service", xml.getName());
        assertTrue(xml.getAttributeCount() > 0);
    }
}
