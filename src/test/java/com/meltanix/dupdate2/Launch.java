/*
 * Resolves the app's launcher activity from the package manager's launch intent and builds it
 * through setup. If the activity asked for permissions, grants every one and hands the grant to
 * its result callback. It then prints the title, the edLog text, the latest toast and dialog, and
 * whether the activity is finishing.
 */
package com.meltanix.dupdate2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does (README: mvn -B -q test -Dtest=Launch) and prints its screen.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Apps.device();
        android.content.Intent intent = Apps.app().getPackageManager().getLaunchIntentForPackage(Apps.app().getPackageName());
        // The class name comes from the launch intent's resolution rather than being written here,
        // so a change of launcher activity is followed.
        String name = Apps.app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        System.out.println("launcher activity: " + name);
        // setup runs create, start, postCreate, resume and visible. Passing the launch intent lets
        // getIntent return what Android would give.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request is null when the activity asked for no permission.
        if (request != null) {
            String[] asked = request.requestedPermissions;
            // the user allows what the app asks for
            System.out.println("permission requested: " + String.join(", ", asked) + " -> allowed");
            shadowOf(Apps.app()).grantPermissions(asked);
            // One grant result per asked permission, in the same order as asked.
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // The callback is called directly, as Android calls it after the user answers.
            activity.onRequestPermissionsResult(request.requestCode, asked, granted);
        }
        System.out.println("title: " + activity.getTitle());
        TextView log = activity.findViewById(R.id.edLog);
        // edLog may be absent from the shown layout; then an empty log is printed.
        System.out.println("log:\n" + (log == null ? "" : log.getText()));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        System.out.println(activity.isFinishing() ? "the activity finished" : "the activity is running");
    }
}
