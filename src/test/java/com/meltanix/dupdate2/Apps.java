package com.meltanix.dupdate2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: the suite's other apps as Robolectric's package manager knows them. */
public final class Apps {
    private Apps() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package with its own data dir; with mounted, its external files dir is mounted. */
    public static void install(String packageName, boolean mounted) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = 1;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.dataDir = new File(app().getDataDir().getParentFile(), packageName + "-data").getPath();
        shadowOf(app().getPackageManager()).installPackage(info);
        if (mounted) {
            for (File dir : app().createPackageContext(packageName, 0).getExternalFilesDirs(null)) {
                dir.mkdirs();
                ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            }
        }
    }

    public static String dataDir(String packageName) {
        return new File(app().getDataDir().getParentFile(), packageName + "-data").getPath() + "/";
    }

    public static String externalDir(String packageName) throws Exception {
        return app().createPackageContext(packageName, 0).getExternalFilesDirs(null)[0].getPath() + "/";
    }

    /** A device has an ANDROID_ID; Robolectric's has none until one is set. */
    public static void device() {
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /** Starts the launcher activity the way Android does, the location permission granted. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        device();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    /** Runs the main looper until every sync thread has ended and what it posted has run. */
    public static void waitSync() throws InterruptedException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread sync = null;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof DUpdate.SyncThread && t.isAlive()) {
                    sync = t;
                }
            }
            if (sync == null) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            sync.join(30000);
        }
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
