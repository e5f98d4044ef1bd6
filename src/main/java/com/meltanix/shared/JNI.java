/*
 * Runs native actions through a handle: the constructor gets one from prepare for an action code,
 * and paramStr attaches named string parameters to it. fetchResult then reads the result with
 * getStr and calls finalize, showing any error text it returns in a dialog. getInstallPath uses
 * this sequence for the "setExternalSD" action. It first locates the external files folder of
 * another package with findStoragePath.
 */
package com.meltanix.shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import app.util.PathJoiner;

import app.io.IoUtils;
import app.io.StoragePaths;

import java.io.File;

public class JNI
{
    /**
     * Handle returned by prepare; every later native call for this action takes it, so parameters
     * must be set before fetchResult runs.
     */
    public final long handle;

    public JNI(String actionCode)
    {
        handle = prepare(actionCode);
    }

    public static String getInstallPath(Context context)
    {
        final String packageName = "com.meltanix.dginstall";
        final String path = findStoragePath(context, packageName);

        final File dir = new File(PathJoiner.join(path, "dgbak/b0/"));
        if (!dir.exists())
            dir.mkdirs();

        if (!IoUtils.isEmpty(path))
        {
            // Pass the external storage path on to the native side
            final JNI jni = new JNI("setExternalSD");
            paramStr(jni.handle, "path", path);
            // Only the error dialog matters here; the action's result string is discarded.
            jni.fetchResult(context);
        }

        return path;
    }

    public static String findStoragePath(Context context, String packageName)
    {
        // This device model always uses the fixed SD card path
        if ((Build.MANUFACTURER + " " + Build.MODEL).equals("CipherLab CipherLab RS30"))
            return "/storage/sdcard1/";

        final String noSdPath = StoragePaths.getNoSdDir(context);
        // Emulated storage is accepted only when the no-SD directory exists; otherwise only
        // non-emulated volumes qualify.
        final boolean acceptEmulated = IoUtils.isEmpty(noSdPath) ? false : new File(noSdPath).exists();

        try
        {
            final Context packageContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            final File[] files = packageContext.getExternalFilesDirs(null);
            for (final File file : files)
            {
                if (file != null && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(file)))
                {
                    // Returns the first mounted directory that qualifies, with a trailing slash
                    // added, e.g. a removable volume's files folder when emulated storage is
                    // rejected.
                    if (acceptEmulated || !file.getAbsolutePath().contains("/emulated/"))
                        return file.getAbsolutePath() + "/";
                }
            }
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            /*ignore*/
        }

        // Reached when no directory qualifies or the package is not installed
        // (NameNotFoundException).
        return "";
    }

    public static native long prepare(String actionCode);

    public static native void paramStr(long handle, String name, String value);

    public static native String getStr(long handle);

    public static native String finalize(long handle);

    public static void showException(Context context, Exception e)
    {
        String msg = e.getMessage();
        if (msg == null)
            msg = e.getClass().getName() + "!";

        JNI.showError(context, msg);
    }

    public String fetchResult(Context context)
    {
        final String result = getStr(handle);

        final String error = finalize(handle);
        // A non-empty error is shown, yet the result is still returned; a null result becomes "".
        if (!error.isEmpty())
            showError(context, error);

        return result == null ? "" : result;
    }

    public static void showError(Context context, String message)
    {
        new AlertDialog.Builder(context).setTitle("JNI-error").setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
