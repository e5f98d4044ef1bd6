/*
 * Robolectric checks of the DUpdate start screen. It toasts and finishes when the installer
 * package is absent, and refuses at the licence check when it is present. Repeated device-id and
 * file reads must not leave file descriptors open.
 */
package com.meltanix.dupdate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.io.IoUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DUpdateStartTest {

    @Test
    public void withoutDgInstallTheStartToastsAndFinishes() throws Exception {
        Activity activity = Apps.launch().get();

        assertTrue(activity instanceof DUpdate);
        assertEquals(activity.getString(R.string.dgInstallMissingOrNoSdcard), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withDgInstallTheLicenceCheckRefuses() throws Exception {
        // With the installer package present, the start gets past the first check and stops at the
        // licence check instead.
        Apps.install("com.meltanix.dginstall", true);

        DUpdate activity = (DUpdate) Apps.launch().get();

        assertEquals(activity.getString(R.string.noLicense), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // appDir is the installer package's external directory with "meltanix/" appended.
        assertEquals(Apps.externalDir("com.meltanix.dginstall") + "meltanix/", activity.appDir);
    }

    @Test
    public void readingTheIdAndFilesLeavesNoDescriptorOpen() throws Exception {
        Apps.install("com.meltanix.dginstall", true);
        Activity activity = Apps.launch().get();
        File file = new File(activity.getFilesDir(), "upload.bin");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // Counts this process's open descriptors by listing /proc/self/fd, which exists on Linux
        // only.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            assertEquals("a1b2c3d4e5f60718", IoUtils.getDeviceId(activity));
            assertEquals(3, IoUtils.readBytes(file).length);
        }
        // The loop makes 200 reads, so a leak in either call would add at least 100 descriptors.
        // The margin of 50 leaves room for descriptors opened by others.
        assertTrue(new File("/proc/self/fd").list().length - open < 50);
    }
}
