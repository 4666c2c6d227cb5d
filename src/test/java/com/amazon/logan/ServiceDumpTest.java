package com.amazon.logan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import accessibility.controls.StartedService;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * On a device with a dev build, dumpsys prints the service's state. The build's tags are read once
 * per process, so pom.xml runs this class in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDumpTest {

    /** Before the application starts, as its providers already read the build. */
    @BeforeClass
    public static void devBuild() {
        ShadowBuild.setTags("dev-keys");
    }

    @Test
    public void dumpPrintsTheServiceStateOnADevBuild() {
        LoganAccessibilityService service = StartedService.create();

        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out, true), new String[0]);

        String[] lines = out.toString().split("\n");
        assertTrue(lines[0], lines[0].startsWith("version "));
        assertEquals("API 35", lines[2]);
    }
}
