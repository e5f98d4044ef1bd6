/*
 * Static helpers for reading and writing files, posting bytes over HTTP and resolving a device
 * identifier. Text readers go through readStream, which decodes with the platform default charset
 * and leaves closing the stream to its callers. postFile chains readBytes, postBytes and
 * readStream into one upload-and-read-reply call, and postBytes builds its connection with
 * openConnection. getDeviceId takes the identifier file location from StoragePaths and writes
 * whatever it resolves back into that file, so later calls find the stored value first.
 */
package app.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("SdCardPath")
public class IoUtils
{
	public static final int DEFAULT_MODE = 0;
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * A missing file and any read error both give an empty string, so callers cannot tell them
	 * apart from an empty file; text read before an error is still returned.
	 */
	public static String readFileText(String filename){
		File f = new File(filename);

		StringBuilder sb = new StringBuilder();

		if (f.exists()){
			try{
				FileReader fr = new FileReader(f);
				char[] ch = new char[1024];
				try{
					int r = fr.read(ch);
					while (r != -1){
						sb.append(ch, 0, r);
						r = fr.read(ch);
					}
				}finally{
					fr.close();
				}
			}catch (IOException e){
			}
		}

		return sb.toString();
	}
	/**
	 * Resolves in this order: the identifier file from StoragePaths.getIdFile; then an "id" file
	 * on a fixed card path for one device model, or on another package's mounted external storage
	 * outside "/emulated/" paths; then ANDROID_ID on API 29 and above. A value found by a later
	 * step is written back to the identifier file. Before API 29, with no file found, the result
	 * is an empty string.
	 */
	public static String getDeviceId(Context context) {
		//Read the file in the path.
		String str=null;
		String deviceId = null;
		try {
			String path = StoragePaths.getIdFile(context);
			if(path != null)
				str = readFile(path);
		} catch (IOException e) {}
		
		if(!isEmpty(str)){
			deviceId = str;
		}else{
			// The for(;;) body runs only once; its first break is an early exit so the fixed-path
			// model skips the package lookup.
			for(;;) {
			if ((Build.MANUFACTURER + " " + Build.MODEL).equals("CipherLab CipherLab RS30")) {
				str = "/storage/sdcard1/id";
				break;
			}
			
			try {
				Context ctx = context.createPackageContext("com.meltanix.dginstall", Context.CONTEXT_IGNORE_SECURITY);
				for (File f : ctx.getExternalFilesDirs(null))
					if ((f != null) && android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getStorageState(f)) && !f.getAbsolutePath().contains("/emulated/")) {
						str = f.getAbsolutePath() + "/id";
						// This break only leaves the directory loop, keeping the first qualifying
						// directory; the break after the catch then ends the one-pass block.
						break;
					}
			} catch (PackageManager.NameNotFoundException e) {}
				break;
			}
			
			try {
				if (!isEmpty(str))
				deviceId = readFile(str);
			} catch (IOException e) {}
			
			if (isEmpty(deviceId)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                deviceId = "";
            }
			}
			
			// Recomputed because str was reused for the fallback path above.
			str = StoragePaths.getIdFile(context);
			if(!isEmpty(deviceId) && !isEmpty(str)){
				try {
					String file = str;
					// Parent folders are created first because FileWriter fails when the directory
					// is missing; write errors are ignored and the resolved id is still returned.
					int p = file.lastIndexOf('/');   
					if (p != -1){
						String parent = file.substring(0, p);
						new File(parent).mkdirs();
					}
					FileWriter fw = new FileWriter(str);
					try{
						fw.write(deviceId);
					} finally{
						fw.close();
					}
				} catch (IOException e) {}
			}
		}
		
		return deviceId;
	}

	// -------------------------------------------------------------------------
	public static String postFile(File file, String urls, ConnectionConfig config, String contentType) throws IOException
	{
		// The file must exist. readBytes returns null otherwise, and postBytes reads
		// buffer.length. A read error is thrown.
		byte[] buffer = readBytes(file);
		URLConnection con = postBytes(urls, config, buffer, contentType);
		InputStream is = con.getInputStream();
		try
		{
			return readStream(is);
		}
		finally
		{
			is.close();
		}
	}


	/**
	 * Returns null instead of throwing when the file does not exist; the buffer is sized from
	 * File.length() cast to int.
	 */
	public static byte[] readBytes(File f) throws IOException
	{
		if (f.exists())
		{
			try (FileInputStream in = new FileInputStream(f))
			{
				byte[] buffer = new byte[(int) f.length()];
				in.read(buffer);
				return buffer;
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------
	public static void writeTextFile(String filename, String text) throws IOException
	{
		File file = new File(filename);
		if (!file.exists())
		{
			try
			{
				// Parent folders are created only for a new file; if creating the file fails, the
				// method returns without writing and without reporting an error.
				String parent = filename.substring(0, filename.lastIndexOf('/'));
				new File(parent).mkdirs();
				file.createNewFile();
			}
			catch (IOException e)
			{
				return;
			} 
		}
		// FileWriter truncates an existing file, so the text replaces its contents rather than
		// appending.
		try (FileWriter fileWriter = new FileWriter(file))
		{
			fileWriter.write(text);
		}
	}

	// -------------------------------------------------------------------------
	public static void copyFile(File src, File dst) throws IOException
	{
		// Both streams are buffered and closed by try-with-resources even when a read or write
		// fails; an existing dst is overwritten.
		try (InputStream in = new BufferedInputStream(new FileInputStream(src));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));)
		{
			byte[] buf = new byte[10 * 1024];
			for (;;)
			{
				int len = in.read(buf);
				// read returns -1 at end of stream; stopping on 0 as well treats an empty read as
				// the end.
				if (len <= 0)
					break;
				out.write(buf, 0, len);
			}
		}
	}

	// -------------------------------------------------------------------------
	public static String readFile(String fileName) throws IOException
	{
		try (FileInputStream in = new FileInputStream(fileName))
		{
			return readStream(in);
		}
	}

	// -------------------------------------------------------------------------
	public static URLConnection openConnection(URL url, ConnectionConfig cfg) throws IOException
	{
		URLConnection con = null;

		// A configured proxy carries the connection itself; proxy credentials are added separately
		// below.
		if (cfg.proxy != null)
			con = url.openConnection(cfg.proxy);
		else
			con = url.openConnection();

		// Either credential alone is enough to send the header. The pair is joined as
		// user:password and Base64-encoded without line wraps so the header stays on one line;
		// user "a" with password "b" gives "Basic YTpi".
		if (!isEmpty(cfg.user) || !isEmpty(cfg.password))
		{
			String user = cfg.user + ':' + cfg.password;
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(user.getBytes(), Base64.NO_WRAP));
		}

		// Same encoding as above, sent under the Proxy-Authorization header.
		if (!isEmpty(cfg.proxyUser) || !isEmpty(cfg.proxyPassword))
		{
			String proxyUser = cfg.proxyUser + ':' + cfg.proxyPassword;
			con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeToString(proxyUser.getBytes(), Base64.NO_WRAP));
		}

		return con;
	}

	// -------------------------------------------------------------------------
	public static URLConnection postBytes(String urls, ConnectionConfig cfg, byte[] buffer, String contentType) throws IOException
	{
		URL url = new URL(urls);

		URLConnection con = openConnection(url, cfg);

		((HttpURLConnection) con).setRequestMethod("POST");
		con.setDoInput(true);
		con.setDoOutput(true);

		con.setRequestProperty("Content-Type", contentType);

		// Content-Length comes from the whole buffer, matching the single write below.
		con.setRequestProperty("Content-Length", "" + buffer.length);

		// Opening the output stream connects and sends the request headers, so every request
		// property must be set before this point.
		OutputStream os = con.getOutputStream();
		try
		{
			os.write(buffer);
			os.flush();
		}
		finally
		{
			os.close();
		}
		// The connection is returned with the body already sent; callers read the response from
		// it, as postFile does.
		return con;
	}

	// -------------------------------------------------------------------------
	public static String readStream(InputStream is) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		char buffer[] = new char[1024];
		// Decodes with the platform default charset; the stream is not closed here, its caller
		// owns it.
		InputStreamReader reader = new InputStreamReader(is);
		int count = 0;
		do
		{
			// Reads in 1024-character chunks until read reports -1 at end of stream.
			count = reader.read(buffer);
			if (count == -1)
				return sb.toString();
			sb.append(buffer, 0, count);
		}
		while (true);
	}

	// -------------------------------------------------------------------------
	public static boolean isEmpty(String text)
	{
		// Both null and "" count as empty; a string of only spaces does not.
		if (text == null || text.isEmpty())
			return true;
		return false;
	}

	// -------------------------------------------------------------------------
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info.firstInstallTime > 0;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// -------------------------------------------------------------------------
	public static int parseIntOrDefault(String text, int defValue)
	{
		// Any failure, including null, non-numeric text or a value outside int range, yields
		// defValue; "12a", for example, returns defValue.
		int res = defValue;
		try
		{
			res = Integer.parseInt(text);
		}
		catch (Exception e)
		{
		}
		return res;
	}
}
