/*
 * Builds filesystem paths inside other installed packages' storage, reaching each package through
 * createPackageContext. Two resolvers underlie the getters: getMountedExternalDir finds a
 * non-removable mounted external files directory, and getPackageDataDir gives the internal data
 * directory. Both return paths ending in '/', or null when the package is missing. The
 * purpose-specific getters append a subfolder or file name, some create the folder through
 * ensureDirectory, and every one passes a null result through unchanged.
 */
package app.io;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

import app.util.PathJoiner;

public class StoragePaths
{
	// -------------------------------------------------------------------------
	public static String getMountedExternalDir(Context context, String packageName)
	{
		try
		{
			// CONTEXT_IGNORE_SECURITY ignores security restrictions so the other package's context
			// can be loaded.
			Context ctx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			File[] dirs = ctx.getExternalFilesDirs(null);
			// The first directory that is present, non-removable and mounted is returned; null
			// entries are skipped because the array holds null for unavailable volumes.
			for (File f : dirs)
				if ((f != null) && !Environment.isExternalStorageRemovable(f) && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(f)))
					return f.getAbsolutePath() + "/";
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return null;
	}

	// -------------------------------------------------------------------------
	public static String getPackageDataDir(Context context, String packageName)
	{
		try
		{
			Context ctx = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			String path = ctx.getApplicationInfo().dataDir;
			// Returns the path with a trailing '/' so callers can append names directly.
			return path + "/";
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return null;
	}

	// Специальные директории приложений ------------------------------------------------------
	public static String getMapsDir(Context context)
	{
		String p = getPackageDataDir(context, "com.meltanix.dtrack");
		if (p != null)
			p = PathJoiner.join(p, "maps/");
		return p;
	}

	public static String getDbfDir(Context context)
	{
		String p = getPackageDataDir(context, "com.meltanix.dupdate2");
		if (p != null)
			p = PathJoiner.join(p, "dbf/");
		return p;
	}

	public static String getLicenseFile(Context context)
	{
		String p = getPackageDataDir(context, "com.meltanix.dginstall");
		if (p != null)
			p = PathJoiner.join(p, "dg.lic");
		return p;
	}

	/**
	 * IoUtils.getDeviceId reads this file first and writes a newly resolved identifier back to it.
	 */
	public static String getIdFile(Context context)
	{
		String p = getPackageDataDir(context, "com.meltanix.dginstall");
		if (p != null)
			p = PathJoiner.join(p, "id");
		return p;
	}

	public static String getMeltaNixDir(Context context)
	{
		String p = getMountedExternalDir(context, "com.meltanix.dginstall");
		if (p != null)
		{
			// Plain concatenation works because both resolvers end their paths with '/'.
			p += "meltanix/";
			// The folder is created on each call that finds the package, and never when the
			// package is missing.
			ensureDirectory(p);
		}
		return p;
	}

	public static String getMeaDir(Context context)
	{
		String p = getPackageDataDir(context, "com.meltanix.mea");
		if (p != null)
		{
			p += "mtr/";
			ensureDirectory(p);
		}
		return p;
	}

	public static String getMzeDir(Context context)
	{
		String p = getPackageDataDir(context, "com.meltanix.mze");
		if (p != null)
		{
			p += "mtr/";
			ensureDirectory(p);
		}
		return p;
	}

	public static String getImageDir(Context context)
	{
		String p = getMountedExternalDir(context, "com.meltanix.dgimage2");
		return p;
	}

	public static String getRadioLogDir(Context context)
	{
		String p = getPackageDataDir(context, "com.meltanix.dupdate2");
		if (p != null)
		{
			p += "radiolog/";
			ensureDirectory(p);
		}
		return p;
	}

	// -------------------------------------------------------------------------
	public static void ensureDirectory(String path)
	{
		// One trailing slash is removed before the check; mkdirs also creates missing parents, and
		// a failure is ignored.
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	public static String getNoSdDir(Context context)
	{
		String p = getPackageDataDir(context, "com.meltanix.dginstall");
		if (p != null)
			p = PathJoiner.join(p, "noSD");
		return p;
	}
}
