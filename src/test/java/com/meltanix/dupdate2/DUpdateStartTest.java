package com.meltanix.dupdate2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
        Apps.install("com.meltanix.dginstall", true);

        DUpdate activity = (DUpdate) Apps.launch().get();

        assertEquals(activity.getString(R.string.noLicense), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Apps.externalDir("com.meltanix.dginstall") + "meltanix/", activity.appDir);
    }
}
