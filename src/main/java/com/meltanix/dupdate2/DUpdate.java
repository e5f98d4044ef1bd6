/*
 * Runs a sync screen that uploads local records and files to a configured server and pulls back
 * updates, configuration, maps and APKs to install. A tap on the toggle button reaches startSync,
 * which reads preferences, recalculates hashes and starts SyncThread. SyncThread fetches a session
 * token, then either downloads APKs or runs the per-profile syncs of SyncClient, whose request and
 * downloadFile methods wrap every call in the session token. Background work reports to the screen
 * only through uiHandler posts. Queued APKs in pendingApks are installed one by one, with
 * onActivityResult advancing the index.
 */
package com.meltanix.dupdate2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.meltanix.shared.JNI;
import com.meltanix.shared.License;

import app.io.ConnectionConfig;
import app.io.IoUtils;
import app.io.SignaturePad;
import app.io.StoragePaths;
import app.ui.ConnectDoneRunnable;
import app.ui.ConnectionFactory;
import ui.InstallApkRunnable;
import ui.InstallPromptRunnable;
import ui.RadioSelectListener;
import app.ui.ServerConfig;
import app.ui.ShowErrorRunnable;
import ui.SignatureConfirmListener;
import ui.SyncStateRunnable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DUpdate extends Activity implements View.OnClickListener {
	/**
	 * Raw preference value at first; SyncThread rewrites it into the full sync endpoint before any
	 * request is built.
	 */
	public String serverUrl = "";
	/**
	 * Filled from the "id" preference, which initializeInstall generates once and stores; sent
	 * encrypted in the product request.
	 */
	public String deviceId = "";
	public boolean sendPhotos = true;
	public boolean fetchMaps = true;
	public boolean debugMode = false;
	/**
	 * True only when the "dgRadioDatabase" preference is "mea.db"; it decides which profile
	 * uploads the radio log directory.
	 */
	public boolean hasRadioDatabase = false;
	/**
	 * Ordered list of APK paths to install; installApk walks it by index, and it is saved and
	 * restored with the instance state.
	 */
	public ArrayList<String> pendingApks = new ArrayList<>();
	public long startTime = 0;
	public String appDir = null;
	public String dataDir = null;
	public ToggleButton connectButton;
	public ScrollView logScroll;
	public TextView logView;
	/**
	 * Mirrors the toggle button state through setSyncing.
	 */
	public boolean syncRunning = false;
	/**
	 * Set by SyncThread from the final URL and passed to the native data calls.
	 */
	public boolean usesSecureLink = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from SyncThread run on
	 * the UI thread.
	 */
	public final Handler uiHandler = new Handler();

	public static final int initialFlag;

	static {
		initialFlag = 0;
		// The native library must be loaded before any native method of this class or of NDK is
		// called.
		System.loadLibrary("dUpdate");
	}

	/**
	 * Holds the session token and connection used by one sync run; SyncThread creates one per run
	 * and replaces sessionToken for each product profile.
	 */
	public class SyncClient {
		public String sessionToken;
		public ConnectionConfig connection = ConnectionFactory.createConnection(DUpdate.this, null, null);

		public DUpdate getActivity() {
			return DUpdate.this;
		}

		/**
		 * Expects a tab-separated reply whose second field is server time in seconds; a missing or
		 * unparsable field leaves serverSeconds at 0, which gives a huge difference and returns
		 * false. Example: server 1000, client 1200 gives -200, outside the 180 second window.
		 */
		public boolean isClockInSync(String response) {
			String[] parts = response.split("\t");
			if (parts.length < 2) {
				return false;
			}
			long clientSeconds = 0;
			long serverSeconds = 0;
			try {
				serverSeconds = Long.parseLong(parts[1]);
			} catch (Exception ignored) {
			}
			clientSeconds = System.currentTimeMillis() / 1000;
			long diff = serverSeconds - clientSeconds;
			DUpdate.this.logMessage(getString(R.string.TimeDifference) + diff + "s");
			return Math.abs(diff) < 180;
		}

		/**
		 * Sends the contents of ver.lst and Update.Id plus the SDK level, joined by character 27,
		 * and returns the server's file list; an empty reply means no APK updates.
		 */
		public String buildFileListRequest() throws IOException {
			String ids = IoUtils.readFileText(dataDir + "ver.lst") + (char) 27 + IoUtils.readFileText(dataDir + "Update.Id") + (char) 27 + Build.VERSION.SDK_INT;
			return request("getFileList", "ver=" + DUpdate.this.urlEncode("dUpdate A01.00"), ids.getBytes());
		}

		/**
		 * Handles a reply of exactly "name<TAB>remotePath"; other shapes are ignored. The file
		 * always lands in appDir, is queued and installation starts at index 0.
		 */
		public void downloadSingleFile(String listing) throws IOException {
			String[] parts = listing.split("\t");
			if (parts.length != 2) {
				return;
			}
			String fileName = parts[0];
			String destDir = appDir;
			String remotePath = parts[1];
			// Rejects names whose canonical path leaves destDir, such as "../x".
			if (!isInsideDir(destDir, fileName)) {
				return;
			}
			DUpdate.this.logDebug("get " + listing);
			DUpdate.this.logMessage(fileName);
			long controlSize = downloadFile("getFile", "file=" + remotePath + fileName, destDir + fileName, 0);
			DUpdate.this.logDebug(" " + controlSize);
			DUpdate.this.pendingApks.add(destDir + fileName);
			DUpdate.this.installApk(0);
		}

		/**
		 * Each line is "name<TAB>serverPath<TAB>remotePath"; lines with fewer fields are skipped.
		 */
		public void downloadFileList(String fileList) throws IOException {
			String[] files = fileList.split("\n");
			boolean updateReceived = false;
			for (String entry : files) {
				String[] line = entry.split("\t");
				if (line.length < 3) {
					continue;
				}
				String fileName = line[0];
				// map the server path onto the local data or app directory
				String destPath = line[1].replace('\\', '/');
				if (destPath.startsWith("/")) {
					destPath = destPath.substring(1);
				}
				String baseDir;
				String relativeDir;
				if (destPath.startsWith("meltanix/dbf/")) {
					baseDir = DUpdate.this.dataDir;
					// Keeps the path after the 13-character prefix just checked, relative to
					// dataDir.
					relativeDir = destPath.substring(13);
				} else {
					baseDir = DUpdate.this.appDir;
					// Any other server path keeps everything after its first nine characters,
					// relative to appDir.
					relativeDir = destPath.substring(9);
				}
				String destDir = baseDir + relativeDir;
				String remotePath = line[2];
				DUpdate.this.logDebug("get " + entry);
				long controlSize = 0;
				// These two control files are read as text and always written to dataDir, whatever
				// server path the line gives.
				if (fileName.equals("ver.lst") || fileName.equals("Update.Id")) {
					String response = request("getFile", "file=" + remotePath + fileName, null);
					if (fileName.equals("ver.lst")) {
						try (FileOutputStream out = new FileOutputStream(new File(DUpdate.this.dataDir + "ver.lst"))) {
							out.write(response.getBytes());
						}
					} else {
						try (FileOutputStream out = new FileOutputStream(new File(DUpdate.this.dataDir + "Update.Id"))) {
							out.write(response.getBytes());
						}
					}
					controlSize = response.length();
				} else {
					if (!isInsideDir(baseDir, relativeDir + fileName)) {
						continue;
					}
					// Without debug mode the file name is shown here, since logDebug above prints
					// nothing.
					if (!DUpdate.this.debugMode) {
						uiHandler.post(new ShowErrorRunnable(DUpdate.this, fileName, 1));
					}
					controlSize = downloadFile("getFile", "file=" + remotePath + fileName, destDir + fileName, 0);
				}
				DUpdate.this.logDebug(" " + controlSize);
				// The self-update APK is not queued here but appended after the loop, so every
				// other APK is installed before it.
				if (fileName.equals("dUpdate.apk")) {
					updateReceived = true;
				} else if (fileName.endsWith(".apk")) {
					DUpdate.this.pendingApks.add(destDir + fileName);
				}
			}
			if (updateReceived) {
				DUpdate.this.pendingApks.add(DUpdate.this.appDir + "dUpdate.apk");
			}
			if (DUpdate.this.pendingApks.size() > 0) {
				DUpdate.this.installApk(0);
			}
		}

		/**
		 * Sends the current maps.id content (empty if absent) and gets a JSON array of objects
		 * with "name" and "size". Each map is downloaded into "<name>.tmp" and only renamed when
		 * its length matches "size" exactly, so a partial file is resumed on the next run.
		 */
		public void receiveMaps() throws IOException,JSONException {
			if (!fetchMaps) {
				return;
			}
			DUpdate.this.logDebug("Receive maps");
			String mapsDir = StoragePaths.getMapsDir(DUpdate.this);
			if (IoUtils.isEmpty(mapsDir)) {
				uiHandler.post(new ShowErrorRunnable(DUpdate.this, "no dTrack", 1));
				return;
			}
			String content = (new File(mapsDir + "maps.id")).exists() ? IoUtils.readFile(mapsDir + "maps.id") : "";
			content = request("getMapFiles", null, content.getBytes());
			JSONArray mapList = new JSONArray(content);
			boolean deleted = false;
			int i = 0;
			while (i < mapList.length()) {
				JSONObject map = mapList.getJSONObject(i);
				String mapName = map.getString("name");
				long mapSize = map.getLong("size");
				if (!isInsideDir(mapsDir, mapName + ".tmp") || !isInsideDir(mapsDir, mapName)) {
					++i;
					continue;
				}
				DUpdate.this.logMessage(" " + mapName);
				// The tile directory is cleared once, before the first accepted map; a run with no
				// accepted maps leaves the tiles untouched.
				if (!deleted) {
					String tilesDir = null;
					String trackDir = StoragePaths.getPackageDataDir(DUpdate.this, "com.meltanix.dtrack");
					if (trackDir != null) {
						tilesDir = trackDir + "tiles/";
					}
					NDK.clearTiles(tilesDir);
					deleted = true;
				}
				String tempFile = mapsDir + mapName + ".tmp";
				// The length of an existing temp file is the resume offset; downloadFile then
				// appends.
				long offset = new File(tempFile).length();
				if (offset > 0) {
					DUpdate.this.logMessage("  resume from " + offset + "\n");
				}
				downloadFile("getFile", "file=" + mapName + "&type=map", tempFile, offset);
				if (new File(tempFile).length() == mapSize) {
					new File(tempFile).renameTo(new File(mapsDir + mapName));
				}
				++i;
			}
		}

		/**
		 * Sync for profile 1; the order is handshake, clock check, uploads, config download, maps,
		 * limits, billing date, strings and finally the data diff. Any failed step throws and ends
		 * the whole run in SyncThread.
		 */
		public void syncMze() throws Exception {
			DUpdate.this.uiHandler.post(new ShowErrorRunnable(DUpdate.this, "", 1));
			DUpdate.this.uiHandler.post(new ShowErrorRunnable(DUpdate.this, "MZE 28.0", 1));
			DUpdate.this.logDebug(sessionToken);
			String response = request("mze", "ver=" + DUpdate.this.urlEncode("MZE 28.0"), null);
			DUpdate.this.logDebug(response);
			if (!isClockInSync(response)) {
				throw new Exception(getString(R.string.TimeDifferenceTooBig));
			}
			sendPhotos("MZE");
			sendData(true);
			logMessage(NDK.getStats(true));

			logDebug("Send files");
			if (!IoUtils.isEmpty(StoragePaths.getMzeDir(DUpdate.this)) && !sendFilesFromDir(StoragePaths.getMzeDir(DUpdate.this), "", "", "mtr")) {
				throw new Exception("send MTR failed");
			}
			// Radio logs are uploaded here only when no radio database is set; syncMea covers the
			// opposite case.
			if (!hasRadioDatabase && !IoUtils.isEmpty(StoragePaths.getRadioLogDir(DUpdate.this)) && !sendFilesFromDir(StoragePaths.getRadioLogDir(DUpdate.this), "", "", "log")) {
				throw new Exception("send LOG failed");
			}
			logDebug("Receive files");
			response = request("getConfigFiles", null, null);
			// The reply lists one config file per line; names escaping dataDir are skipped.
			if (!response.isEmpty()) {
				String[] files = response.split("\n");
				for (String fileName : files) {
					if (!isInsideDir(dataDir, fileName)) {
						continue;
					}
					DUpdate.this.logMessage(" " + fileName);
					response = request("getFile", "file=" + fileName + "&type=config", null);
					// An empty file reply means the server no longer has that file, so the local
					// copy is deleted.
					if (response.isEmpty()) {
						new File(dataDir + fileName).delete();
					} else {
						IoUtils.writeTextFile(dataDir + fileName, response);
					}
				}
			}
			receiveMaps();
			syncMaxMin(true);
			response = request("mzeRegistrierung", null, null);
			// The reply must start with billingDatePrefix; otherwise the whole reply is thrown as
			// the error text.
			if (!response.startsWith(billingDatePrefix)) {
				throw new Exception(response);
			}
			response = response.substring(billingDatePrefix.length());
			logMessage("DatumAbrechnung " + setDatumAbrechnungMZE(response));
			response = request("mzeStrings", null, null);
			if (!response.startsWith("{") || !response.endsWith("}" + ((char) (27)))) {
				throw new Exception(response);
			}
			// Strips the leading brace and the trailing brace plus character 27. Example: "{abc}"
			// followed by character 27 has length 6, so substring(1, 4) gives "abc".
			response = response.substring(1, response.length() - 2);
			logMessage("Grundeinstellungen " + setStringsMZE(response));
			syncDataDiff(true);
		}

		/**
		 * Uploads the native data export for the chosen profile; the server must answer "ok" in
		 * any case, and then clearSync must also return "ok".
		 */
		public void sendData(boolean mze) throws Exception {
			DUpdate.this.logMessage(getString(R.string.SendData));
			String data = NDK.getData(mze, usesSecureLink, sessionToken, "0");
			String response;
			response = request(mze ? "mzeData" : "meaData", null, data.getBytes());
			DUpdate.this.logDebug("s:" + data.length() + "B");
			logDebug(response);
			if (!response.equalsIgnoreCase("ok")) {
				throw new Exception(DUpdate.this.wrongAnswerText);
			}
			if (!mze) {
				DUpdate.this.logDebug("clear free tasks: " + clearFreeTasksMEA());
			}
			response = clearSync(mze);
			if (!response.equalsIgnoreCase("ok")) {
				throw new Exception(response);
			}
		}

		/**
		 * Uploads "<prefix>_*.jpg" from the image directory, but only when photo sending is
		 * enabled or the device is on Wi-Fi.
		 */
		public void sendPhotos(String prefix) throws Exception {
			DUpdate.this.logDebug("Send photos");
			if (!IoUtils.isEmpty(StoragePaths.getImageDir(DUpdate.this)) && (sendPhotos || isWifiConnected()) && !sendFilesFromDir(StoragePaths.getImageDir(DUpdate.this), prefix + "_", ".jpg", "foto")) {
				throw new Exception("send jpg-" + prefix + " failed");
			}
		}

		/**
		 * Uploads each matching file and deletes it after an "OK" reply; an empty prefix or
		 * extension matches every name. Zero-length files are deleted without upload. The first
		 * failed upload or delete returns false and leaves the remaining files in place; a missing
		 * directory counts as success.
		 */
		public boolean sendFilesFromDir(String path, String prefix, String extension, String type) throws IOException {
			File dir = new File(path);
			File[] files = dir.listFiles();
			if (files == null) {
				return true;
			}
			for (File file : files) {
				if ((prefix.isEmpty() || file.getName().startsWith(prefix)) && (extension.isEmpty() || file.getName().endsWith(extension))) {
					if (file.length() == 0) {
						if (!file.delete()) {
							return false;
						}
					} else {
						DUpdate.this.logMessage(" " + file.getName());
						byte[] content = IoUtils.readBytes(file);
						String response = request("sendFile", "file=" + DUpdate.this.urlEncode(file.getName()) + "&type=" + type, content);
						DUpdate.this.logProgress(" " + response);
						if (!response.equalsIgnoreCase("OK") || !file.delete()) {
							return false;
						}
					}
				}
			}
			return true;
		}

		/**
		 * The reply must start with maxMinPrefix; the rest is handed to setMinMax.
		 */
		public void syncMaxMin(boolean isMze) throws Exception {
			String response = request(isMze ? "mzeMaxMin" : "meaMaxMin", null, null);
			if (!response.startsWith(maxMinPrefix)) {
				throw new Exception(response);
			}
			response = response.substring(maxMinPrefix.length());
			logMessage("MaxMin " + setMinMax(isMze, response));
		}

		/**
		 * Sync for profile 2; like syncMze but also uploads inventory files, applies two
		 * registration replies and a forms diff before the data diff.
		 */
		public void syncMea() throws Exception {
			DUpdate.this.uiHandler.post(new ShowErrorRunnable(DUpdate.this, "", 1));
			DUpdate.this.uiHandler.post(new ShowErrorRunnable(DUpdate.this, "MEA 27.0", 1));
			DUpdate.this.logDebug(sessionToken);
			String response = request("mea", "ver=" + DUpdate.this.urlEncode("MEA 27.0"), null);
			DUpdate.this.logDebug(response);
			if (!isClockInSync(response)) {
				throw new Exception(getString(R.string.TimeDifferenceTooBig));
			}
			sendPhotos("MEA");
			sendData(false);
			logMessage(NDK.getStats(false));
			logDebug("Send files");
			String extDir = StoragePaths.getMountedExternalDir(DUpdate.this, "com.meltanix.dupdate2");
			// Without mounted external storage inventoryDir is null and both inventory uploads are
			// skipped.
			String inventoryDir = extDir != null ? extDir + "dInventory/" : null;
			if (!IoUtils.isEmpty(inventoryDir) && !sendFilesFromDir(inventoryDir, "", ".lg.csv", "lg")) {
				throw new Exception("send lg failed");
			}
			if (!IoUtils.isEmpty(inventoryDir) && (sendPhotos || isWifiConnected()) && !sendFilesFromDir(inventoryDir, "", ".jpg", "lg")) {
				throw new Exception("send jpg-dInventory failed");
			}
			if (!IoUtils.isEmpty(StoragePaths.getMeaDir(DUpdate.this)) && !sendFilesFromDir(StoragePaths.getMeaDir(DUpdate.this), "", "", "mtr")) {
				throw new Exception("send MTR failed");
			}
			// Radio logs go up with this profile only when the radio database preference is set.
			if (hasRadioDatabase && !IoUtils.isEmpty(StoragePaths.getRadioLogDir(DUpdate.this)) && !sendFilesFromDir(StoragePaths.getRadioLogDir(DUpdate.this), "", "", "log")) {
				throw new Exception("send LOG failed");
			}
			receiveMaps();
			syncMaxMin(false);
			response = request("meaRegistrierungS", null, null);
			// Both registration replies must start with their prefix ending in character 31; the
			// remainder is passed to native code.
			if (!response.startsWith(registrationPrefix)) {
				throw new Exception(response);
			}
			response = response.substring(registrationPrefix.length());
			logMessage("Registrierung " + setRegistrierungMEA(response));
			response = request("meaRegistrierung2", null, null);
			if (!response.startsWith(registration2Prefix)) {
				throw new Exception(response);
			}
			response = response.substring(registration2Prefix.length());
			logMessage("Registrierung2 " + setRegistrierung2MEA(response));
			uiHandler.post(new ShowErrorRunnable(DUpdate.this, "Forms", 1));
			String hashList = getForms_Hashes();
			logDebug("s:" + hashList.length() + "B");
			// The keep-alive thread posts to the UI every second during the long forms request;
			// the finally block stops it even when the request throws.
			Thread alive = new KeepAliveThread();
			alive.start();
			try {
				response = request("meaForms_Diff", null, hashList.getBytes());
			} finally {
				alive.interrupt();
			}
			logDebug("r:" + response.length() + "B");
			if (!response.isEmpty()) {
				uiHandler.post(new ShowErrorRunnable(DUpdate.this, "apply changes", 1));
				alive = new KeepAliveThread();
				alive.start();
				String applyResult;
				try {
					applyResult = setForms_Diff(response);
				} finally {
					alive.interrupt();
				}
				logMessage(applyResult);
			}
			syncDataDiff(false);
		}

		/**
		 * Sends native data hashes and applies the server's diff; an empty reply means nothing to
		 * apply.
		 */
		public void syncDataDiff(boolean mze) throws IOException {
			uiHandler.post(new ShowErrorRunnable(DUpdate.this, "Data", 1));
			String hashList = NDK.getDataHashes(mze, usesSecureLink, sessionToken, "0");
			logDebug("s:" + hashList.length() + "B");
			Thread alive = new KeepAliveThread();
			alive.start();
			String response;
			try {
				response = request(mze ? "mzeData_Diff" : "meaData_Diff", null, hashList.getBytes());
			} finally {
				alive.interrupt();
			}
			logDebug("r:" + response.length() + "B");
			if (!response.isEmpty()) {
				uiHandler.post(new ShowErrorRunnable(DUpdate.this, "apply changes", 1));
				alive = new KeepAliveThread();
				alive.start();
				String applyResult;
				try {
					applyResult = NDK.setDataDiff(mze, usesSecureLink, sessionToken, "100000", response);
				} finally {
					alive.interrupt();
				}
				logMessage(applyResult);
			}
		}

		public String buildUrl(String action, String params) {
			return DUpdate.this.serverUrl + "?act=" + action + (IoUtils.isEmpty(params) ? "" : "&" + params);
		}

		/**
		 * Every POST body starts with the session token; when data is given, character 27
		 * separates it from the payload. Returns the whole response body as text.
		 */
		public String request(String action, String params, byte[] data) throws IOException {
			if (data != null) {
				ByteArrayOutputStream pkg = new ByteArrayOutputStream();
				pkg.write(sessionToken.getBytes());
				pkg.write(27);
				pkg.write(data);
				data = pkg.toByteArray();
			} else {
				data = sessionToken.getBytes();
			}
			InputStream in = IoUtils.postBytes(buildUrl(action, params), connection, data, "octet-stream").getInputStream();
			try {
				return IoUtils.readStream(in);
			} finally {
				in.close();
			}
		}

		/**
		 * Downloads into dest, appending from offset when resuming, and returns the final file
		 * length including the offset.
		 */
		public long downloadFile(String act, String params, String dest, long offset) throws IOException {
			long fileLength;
			long position;
			position = offset;
			fileLength = 0;
			long progress = 0;
			// Creates the parent directories of dest first, since FileOutputStream does not.
			int p = dest.lastIndexOf('/');
			if (p != -1) {
				String dir = dest.substring(0, p);
				(new File(dir)).mkdirs();
			}
			String modParams = params;
			// A resume asks the server for the rest through an "offs" parameter.
			if (offset > 0) {
				modParams += "&offs=" + offset;
			}
			URLConnection urlc = IoUtils.postBytes(buildUrl(act, modParams), connection, sessionToken.getBytes(), "octet-stream");
			long contentLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? urlc.getContentLengthLong() : urlc.getContentLength();
			// Total size is offset plus the remaining length. Example: offset 500 and 1500 bytes
			// remaining give 2000, so position 1000 reports 50%.
			fileLength = offset + contentLength;
			InputStream in = urlc.getInputStream();
			try {
				try (FileOutputStream fos = new FileOutputStream(dest, offset > 0)) {
					byte[] buffer = new byte[1024];
					long now = System.currentTimeMillis();
					do {
						// Progress is reported at most once per second; when the percentage has
						// not changed, a "." is posted instead.
						if (System.currentTimeMillis() - now > 1000) {
							now = System.currentTimeMillis();
							long pr = position * 100 / fileLength;
							if (pr != progress) {
								progress = pr;
								DUpdate.this.logProgress(" " + progress + "%");
							} else {
								DUpdate.this.uiHandler.post(new ShowErrorRunnable(DUpdate.this, ".", 2));
							}
						}
						int n = in.read(buffer);
						if (n == -1) {
							break;
						}
						fos.write(buffer, 0, n);
						position += n;
					} while (true);
				}
				in.close();
				in = null;
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return position;
		}

		/**
		 * Posts a ConnectDoneRunnable every second until interrupted; an interrupt during sleep
		 * ends the loop through the caught exception.
		 */
		public class KeepAliveThread extends Thread {
			public DUpdate getActivity() {
				return DUpdate.this;
			}

			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						Thread.sleep(1000);
						DUpdate.this.uiHandler.post(new ConnectDoneRunnable(this));
					}
				} catch (InterruptedException ignored) {
				}
			}
		}
	}


	/**
	 * Resolves both paths canonically and requires the target to lie strictly below the base, so
	 * "../" tricks and the base itself return false. Example: base "/a/b/" with "../c" resolves to
	 * "/a/c" and is rejected.
	 */
	private static boolean isInsideDir(String baseDir, String relativePath) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(baseDir + relativePath).getCanonicalFile();
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

	public static native String getForms_Hashes();

	public static native String setForms_Diff(String diff);

	public static native String getDevice(String kind);

	public static native String setDevice(String kind, int type, String mac, String name);

    public static native String recalcHashes(String dir, String appList);

    public static native String setDatumAbrechnungMZE(String param);

	public static native String setStringsMZE(String param);

	public static native String setRegistrierungMEA(String param);

	public static native String setRegistrierung2MEA(String param);

	public static native String setMinMax(boolean isMze, String param);

	public static native String clearFreeTasksMEA();

	public static native String clearSync(boolean isMZE);

	/**
	 * Runs one complete sync off the UI thread and always posts state 1 at the end, whether it
	 * succeeded or failed.
	 */
	public class SyncThread extends Thread {
		@Override
		public void run() {
			if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
				if (serverUrl.indexOf(':') == -1) {
					serverUrl = serverUrl + ":217";
				}
				serverUrl = "http://" + serverUrl + "/sync";
			} else {
				if (!serverUrl.endsWith("/")) {
					serverUrl = serverUrl + "/";
				}
				serverUrl = serverUrl + "sync";
			}
			usesSecureLink = ServerConfig.isSecure(serverUrl);
			DUpdate.this.logMessage(DUpdate.this.getString(R.string.connecting) + ' ' + serverUrl + "...");
			SyncClient syncClient = new SyncClient();
			uiHandler.post(new SyncStateRunnable(syncClient, 0));
			startTime = System.currentTimeMillis();
			long timeStart = SystemClock.elapsedRealtime();
			String[] lines;
			boolean updateReceived = false;
			pendingApks.clear();
			try {
				String url = syncClient.buildUrl("getToken", null);
				InputStream resp = IoUtils.openConnection(new URL(url), syncClient.connection).getInputStream();
				try {
					syncClient.sessionToken = IoUtils.readStream(resp);
				} finally {
					resp.close();
				}
				DUpdate.this.logDebug(syncClient.sessionToken);
				String fileList = syncClient.buildFileListRequest();
				// A non-empty file list means APK updates are pending, so the product sync is
				// skipped for this run; a single line starting with the self-update name uses the
				// single-file path.
				if (!fileList.isEmpty()) {
					if (fileList.indexOf('\n') == -1 && fileList.startsWith("dUpdate.apk")) {
						syncClient.downloadSingleFile(fileList);
					} else {
						syncClient.downloadFileList(fileList);
					}
				} else {
					String installDir = JNI.getInstallPath(DUpdate.this);
					if (installDir.isEmpty()) {
						throw new Exception(getString(R.string.dgBackupMissingOrNoSdcard));
					}

					(new File(installDir + "dgbak/b0")).mkdirs();
					DuedateService.cancelAlarms(DUpdate.this);
					// Each reply line is "profile<TAB>token"; the token replaces sessionToken
					// before that profile's sync.
					String response = syncClient.request("getProducts", "devid=" + NDK.encrypt(syncClient.sessionToken, "0", deviceId), null);


					lines = response.split("\n");
					for (String line : lines) {
						String[] parts = line.split("\t");
						if (parts.length < 2) {
							continue;
						}
						if (!updateReceived) {
							// Set by any line with two fields, even an unknown profile, and later
							// decides whether the post-sync steps and the service run.
							updateReceived = true;
						}
						int profile = IoUtils.parseIntOrDefault(parts[0], 0);
						if (profile == 1) {
							syncClient.sessionToken = parts[1];
							syncClient.syncMze();
						} else if (profile == 2) {
							syncClient.sessionToken = parts[1];
							syncClient.syncMea();
						}
					}
				}
				long timeEnd = SystemClock.elapsedRealtime();
				double seconds = (timeEnd - timeStart) / 1000.0;
				DUpdate.this.logMessage("\n" + seconds + "s");
				if (updateReceived) {
					DUpdate.this.logMessage(NDK.syncDone());
					DUpdate.this.logMessage(NDK.createBackup());
				}
			} catch (Exception ex) {
				DUpdate.this.logMessage(getString(R.string.error) + ": " + ex.getMessage() + "!");
				DUpdate.this.logMessage(getString(R.string.Abort));
			}
			if (updateReceived) {
				startService(new Intent(DUpdate.this, DuedateService.class));
			} else {
				DUpdate.this.logMessage(getString(R.string.disconnect) + serverUrl);
			}
			uiHandler.post(new SyncStateRunnable(syncClient, 1));
		}
	}

	/**
	 * Runs a chain of checks: data directory, installer storage, device id, license and the data
	 * directory's existence. Each failure sets a toast that is shown before the activity finishes;
	 * only full success returns early after native init.
	 */
	public void initializeInstall() {
		Toast toast = null;
		dataDir = StoragePaths.getDbfDir(this);
		if (IoUtils.isEmpty(dataDir)) {
			toast = Toast.makeText(this, R.string.nodUpdate, Toast.LENGTH_LONG);
		} else {
			String id = IoUtils.getDeviceId(this);
			String licenseFile = StoragePaths.getLicenseFile(this);
			boolean suppressSdCard = false;
			if (!IoUtils.isEmpty(licenseFile) && (new File(licenseFile)).exists()) {
				// The license's "noSD" option creates the marker file; without it the marker is
				// deleted.
				suppressSdCard = License.getLicenseOption(id, licenseFile, "noSD");
			}
			if (suppressSdCard) {
				String noSdFile = StoragePaths.getNoSdDir(this);
				if (!IoUtils.isEmpty(noSdFile)) {
					try {
						(new File(noSdFile)).createNewFile();
					} catch (IOException ioex) {
						ioex.printStackTrace();
					}
				}
			} else {
				String noSdFile = StoragePaths.getNoSdDir(this);
				if (!IoUtils.isEmpty(noSdFile)) {
					try {
						(new File(noSdFile)).delete();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			if (IoUtils.isEmpty(JNI.findStoragePath(this, "com.meltanix.dginstall"))) {
				toast = Toast.makeText(this, R.string.dgInstallMissingOrNoSdcard, Toast.LENGTH_LONG);
			} else {
				appDir = StoragePaths.getMeltaNixDir(this);
				id = IoUtils.getDeviceId(this);
				if (IoUtils.isEmpty(id)) {
					toast = Toast.makeText(this, R.string.NoHardwareSerialAvail, Toast.LENGTH_LONG);
				} else {
					String deviceId = IoUtils.getDeviceId(this);
					licenseFile = StoragePaths.getLicenseFile(this);
					if (!IoUtils.isEmpty(licenseFile) && (new File(licenseFile)).exists() && License.checkLicense(deviceId, licenseFile)) {
						(new File(dataDir.substring(0, dataDir.length() - 1))).mkdir();
						if (!(new File(dataDir.substring(0, dataDir.length() - 1))).exists()) {
							toast = Toast.makeText(this, getString(R.string.DifferentAppReportMeltanix) + getFilesDir().getAbsolutePath(), Toast.LENGTH_LONG);
						} else {
							String mapsDir = StoragePaths.getMapsDir(this);
							if (!IoUtils.isEmpty(mapsDir)) {
								File directory = new File(mapsDir);
								if (!directory.exists()) {
									directory.mkdirs();
								}
							}
							String language = Locale.getDefault().getLanguage();
							String initResult = NDK.init(language, dataDir);
							// The first tab field of the init reply is the version shown in the
							// log; an optional second field is shown as a toast.
							String tokens[] = initResult.split("\t");
							if (tokens.length > 0) {
								logMessage("dUpdate " + tokens[0]);
								String wifiEnabled = "0";
								if (isWifiConnected()) wifiEnabled = "1";
								logMessage("SN: " + id);
								logMessage("WiFi: " + wifiEnabled);
								if (tokens.length > 1) {
									Toast.makeText(this, tokens[1], Toast.LENGTH_SHORT).show();
								}
							}
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
							String sdCardId = prefs.getString("id", "");
							// The device id is generated once and stored under "id", where
							// startSync reads it as deviceId.
							if (IoUtils.isEmpty(sdCardId)) {
								sdCardId = NDK.generateID();
								Toast.makeText(this, "SDCard ID " + sdCardId, Toast.LENGTH_SHORT).show();
								prefs.edit().putString("id", sdCardId).apply();
							}
							return;
						}
					} else {
						toast = Toast.makeText(this, R.string.noLicense, Toast.LENGTH_LONG);
					}
				}
			}
		}
		toast.show();
		finish();
	}

	/**
	 * Debug lines are posted only when the "debug" preference is on.
	 */
	public void logDebug(String debug) {
		if (this.debugMode == false) {
			return;
		}
		uiHandler.post(new ShowErrorRunnable(this, debug, 1));
	}

	/**
	 * The keep-screen-on flag changes only on a real state change; the button stays checked and
	 * disabled while a sync runs.
	 */
	public void setSyncing(boolean syncing) {
		if (syncRunning != syncing) {
			if (syncing) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		syncRunning = syncing;
		connectButton.setChecked(syncRunning);
		connectButton.setEnabled(!syncRunning);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		logView = (TextView) findViewById(R.id.edLog);
		logScroll = (ScrollView) findViewById(R.id.edScroll);
		connectButton = (ToggleButton) findViewById(R.id.btnConnection);
		connectButton.setOnClickListener(this);
		this.setSyncing(this.syncRunning);
		// When the license file is missing, it is copied from the first of two fallback locations
		// where "dg.lic" exists.
		String licenseFile = StoragePaths.getLicenseFile(this);
		if (!IoUtils.isEmpty(licenseFile)) {
			File src = new File(licenseFile);
			if (!src.exists()) {
				File dst = null;
				String licDir = JNI.findStoragePath(this, "com.meltanix.dginstall");
				if (IoUtils.isEmpty(licDir) || !(dst = new File(licDir = licDir + "meltanix/dg.lic")).exists()) {
					licDir = StoragePaths.getMeltaNixDir(this);
					if (IoUtils.isEmpty(licDir) || !(dst = new File(licDir = licDir + "dg.lic")).exists()) {
						licDir = null;
					}
				}
				if (!IoUtils.isEmpty(licDir)) {
					try {
						IoUtils.copyFile(dst, src);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		boolean permissionGranted = true;
		String[] permissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> missingPermissions = new ArrayList<>();

			for (int i = 0; i < permissions.length; ++i) {
				String permission = permissions[i];
				// The background-location permission would be skipped below Android Q; the list
				// here holds only coarse location.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || !permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
					if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						missingPermissions.add(permission);
					}
				}
			}

			if (missingPermissions.size() > 0) {
				int itemPos = missingPermissions.size();
				String[] permissionList = new String[itemPos];
				itemPos = 0;
				for (String permissionName : missingPermissions) {
					permissionList[itemPos++] = permissionName;
				}

				// The request code 1234 is matched in onRequestPermissionsResult, which then
				// continues to initializeInstall.
				requestPermissions(permissionList, 1234);
				permissionGranted = false;
			}
		}
		if (permissionGranted) {
			initializeInstall();
		}
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean startApp = true;
		switch (requestCode) {
			case 1234: {
				ArrayList<String> denied = new ArrayList<>();
				for (int i = 0; i < grantResults.length; ++i) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						denied.add(permissions[i]);
					}
				}
				if (denied.size() > 0) {
					String deniedPermissions = null;
					for (String name : denied) {
						if (deniedPermissions == null) {
							deniedPermissions = "";
						} else {
							deniedPermissions = deniedPermissions + ",\n";
						}
						int p = name.lastIndexOf('.');
						if (p > 0) {
							name = name.substring(p + 1);
						}
						deniedPermissions += name;
					}
					String msg = getString(R.string.permissionsDenied) + '\n' + deniedPermissions;
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					startApp = false;
				}
			}
			break;
		}
		if (!startApp) {
			this.finish();
		}
		if (startApp) {
			this.initializeInstall();
		}
	}

	/**
	 * Clears the log, loads the sync settings from preferences, sends the installed app versions
	 * to recalcHashes and starts SyncThread.
	 */
	public void startSync() {
		this.logView.setText("");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		serverUrl = prefs.getString("server", "");
		deviceId = prefs.getString("id", "");
		sendPhotos = prefs.getBoolean("foto", true);
		fetchMaps = prefs.getBoolean("map", true);
		debugMode = prefs.getBoolean("debug", false);
		hasRadioDatabase = "mea.db".equals(prefs.getString("dgRadioDatabase", ""));
		String[][] apps = new String[][] {
			{ "dI.apk", "com.meltanix.di2" },
			{ "dUpdate.apk", "com.meltanix.dupdate2" },
			{ "MZE.apk", "com.meltanix.mze" },
			{ "MEA.apk", "com.meltanix.mea" },
			{ "BarcodeScanner.apk", "com.google.zxing.client.android" },
			{ "dgBarcode.apk", "com.meltanix.dgbarcode" },
			{ "ILesen.apk", "com.meltanix.ilesen" },
			{ "dgRadio.apk", "com.meltanix.dgradio" },
			{ "dTrack.apk", "com.meltanix.dtrack" },
			{ "dgImage.apk", "com.meltanix.dgimage2" },
			{ "dgInstall.apk", "com.meltanix.dginstall" },
			{ "dNote.apk", "com.meltanix.dnote" },
			{ "dTest.apk", "com.meltanix.test" }
		};
		// Builds "\nname=versionCode" for each known app, with 0 for any package that is not
		// installed.
		StringBuilder packageList = new StringBuilder();
		for (String[] pkg : apps) {
			packageList.append((char)10);
			packageList.append(pkg[0]);
			packageList.append('=');
			try {
				packageList.append(this.getPackageManager().getPackageInfo(pkg[1], 0).versionCode);
			} catch (PackageManager.NameNotFoundException nnfex) {
				packageList.append('0');
			}
		}
		String hashResult = recalcHashes(appDir, packageList.toString());
		this.logView.append("recalc hash " + hashResult + '\n');
		Thread sync = new SyncThread();
		sync.start();
	}

	/**
	 * UTF-8 is always supported, so the empty-string fallback is not reached in practice.
	 */
	public String urlEncode(String text) {
	    try {
            return URLEncoder.encode(text, "UTF-8");
        }
        catch(UnsupportedEncodingException ex) {
    	    return "";
        }
	}

	/**
	 * From Android M the active network's capabilities are checked for Wi-Fi transport; older
	 * versions compare the active network type.
	 */
	public boolean isWifiConnected() {
		boolean result = false;
		ConnectivityManager cm =
		    (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network network = cm.getActiveNetwork();
				if (network == null) {
					result = false;
				} else {
					NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
					result = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
				}
			} else {
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				result = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI);
			}
		}
		return result;
	}

	/**
	 * Log lines use mode 1 of ShowErrorRunnable, progress uses mode 2.
	 */
	public void logMessage(String msg) {
		uiHandler.post(new ShowErrorRunnable(this, msg, 1));
	}

	public void logProgress(String msg) {
		uiHandler.post(new ShowErrorRunnable(this, msg, 2));
	}

	/**
	 * Index 0 first checks that the installer package exists and prompts otherwise. An index past
	 * the queue is treated as a click on the connect button; the self-update APK is handed to
	 * ShowErrorRunnable with mode 0 instead of the install runnable.
	 */
	public void installApk(int index) {
		if (index == 0 && !IoUtils.isPackageInstalled(this,"com.meltanix.di2")) {
			uiHandler.post(new InstallPromptRunnable(this, 0));
		} else if (index < 0 || index >= pendingApks.size()) {
			onClick(connectButton);
		} else {
			String path = pendingApks.get(index);
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.endsWith("dUpdate.apk")) {
				uiHandler.post(new ShowErrorRunnable(this, pendingApks.get(index), 0));
			} else {
				uiHandler.post(new InstallApkRunnable(this, pendingApks.get(index), index));
			}
		}
	}

	/**
	 * Prefixes that server replies must start with; their remainder is passed to native code.
	 */
	public String maxMinPrefix = "Uberprufen ";
	public String billingDatePrefix = "DatumAbrechnung ";
	public String registrationPrefix = "Registrierung" + (char)(31);
	public String registration2Prefix = "Registrierung2" + (char)(31);
	public String wrongAnswerText = "Wrong answer";

    /**
     * Shows the user list with two signature pads of height 300; the OK button hands both pads and
     * the list to SignatureConfirmListener.
     */
    public void showSignatureDialog(final String[] user_list) {
        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        SignaturePad sigPad1 = new SignaturePad(this, null);
        sigPad1.setTitle("Unterschrift 1");
        dialogLayout.addView(sigPad1, LinearLayout.LayoutParams.FILL_PARENT, 300);

        SignaturePad sigPad2 = new SignaturePad(this, null);
        sigPad2.setTitle("Unterschrift 2");
        dialogLayout.addView(sigPad2, LinearLayout.LayoutParams.FILL_PARENT, 300);

        new AlertDialog.Builder(this)
                .setTitle("\u00dcberpr\u00fcfung")
                .setItems(user_list, null)
                .setView(dialogLayout)
                .setPositiveButton(android.R.string.ok, new SignatureConfirmListener(this, sigPad1, sigPad2, user_list))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes from 1000 carry the queue index plus 1000; after a successful install the
        // next index follows. Example: 1002 continues with index 3. The APK file is deleted in
        // either case.
        if (requestCode >= 1000) {
			if (data == null) {
				return;
			}
			boolean ok = resultCode == RESULT_OK;
			String apk = data.getStringExtra("apk");
			(new File(apk)).delete();
			if (!ok) {
				logMessage(apk.substring(apk.lastIndexOf('/') + 1) + getString(R.string.notInstalledCanceled));
			} else {
				installApk(requestCode - 1000 + 1);
			}
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void onClick(View view) {
		// While idle, a non-empty SignOnSync reply lists users separated by ";" and opens the
		// signature dialog instead of syncing. While running, the click only clears the flag.
		if (view == this.connectButton) {
			if (!this.syncRunning) {
				try {
					String signatureData = NDK.SignOnSync();
					if(!IoUtils.isEmpty(signatureData)) {
						String[] user_list = signatureData.split(";"); // existing users

                        showSignatureDialog(user_list);
					} else {
						this.startSync();
					}
				} catch(Exception ex) {
					JNI.showException(this, ex);
				}
			} else {
				syncRunning = false;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuSettings:
			startActivity(new Intent(this, Settings.class));
			return true;
		case R.id.mnuSelectPrinter:
			startActivity(new Intent(this, BTSelectDevice.class).putExtra("device", "Printer"));
			return true;
		case R.id.mnuSelectInfra:
			startActivity(new Intent(this, BTSelectDevice.class).putExtra("device", "Infra"));
			return true;
		case R.id.mnuSelectRadio:
			final CharSequence[] options = getResources().getTextArray(R.array.radio_titles);
            final CharSequence[] types = getResources().getTextArray(R.array.radio_types);
			new AlertDialog.Builder(this)
				.setItems(options, new RadioSelectListener(this, options, types))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			return true;
		case R.id.mnuWartung:
			startActivity(new Intent(this, Wartung.class));
			return true;
		case R.id.mnuUpload:
			startActivity(new Intent(this, Wartung.class).putExtra("upload", 1));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Starts the installer activity with extras "apk" and "package". The package is fixed for four
	 * file names and otherwise built from the fixed prefix plus the lowercased file name without
	 * ".apk", so "ILesen.apk" gives the prefix plus "ilesen".
	 */
	public Intent createInstallIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String pkgName = "com.meltanix.di2";
		intent = intent.setClassName(pkgName, "com.meltanix.di2.dI").putExtra("apk", path);
		String apk = path.substring(path.lastIndexOf('/') + 1);
		if (apk.startsWith("BarcodeScanner")) {
			pkgName = "com.google.zxing.client.android";
		} else if (apk.equals("dUpdate.apk")) {
			pkgName = "com.meltanix.dupdate2";
		} else if (apk.equals("dgImage.apk")) {
			pkgName = "com.meltanix.dgimage2";
		} else if (!apk.equals("dI.apk")) {
			pkgName = "com.meltanix." + apk.substring(0, apk.length() - 4).toLowerCase(Locale.US);
		}
		intent = intent.putExtra("package", pkgName);
		return intent;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		startTime = savedInstanceState.getLong("startTime");
		// Restores the install queue so that the index returned in onActivityResult still matches
		// after the activity is recreated.
		pendingApks = savedInstanceState.getStringArrayList("vAPK");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("startTime", startTime);
		outState.putStringArrayList("vAPK", pendingApks);
		super.onSaveInstanceState(outState);
	}
}
