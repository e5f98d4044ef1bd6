/*
 * Uploads files to the fixed transfer host in the background, in one of two modes set at
 * construction. Mode 0 sends the backup folders under the dginstall storage path into a new
 * timestamped remote folder and keeps the local copies. Any other mode sends the files of the
 * dgradio Zenner directory and deletes each one the server accepts. The constructor logs the start
 * and builds the connection from the device id and the license password. Each published file name
 * and the final summary go to the activity's log.
 */
package app.ui;

import android.os.AsyncTask;
import android.text.format.DateFormat;

import app.io.ConnectionConfig;
import app.io.IoUtils;
import app.io.StoragePaths;

import com.meltanix.dupdate2.NDK;
import com.meltanix.dupdate2.R;
import com.meltanix.dupdate2.Wartung;
import com.meltanix.shared.JNI;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;

public class UploadTask extends AsyncTask<Void, String, String> {
    public Wartung activity;
    public ConnectionConfig connection;
    /**
     * Mode 0 is started by PinConfirmListener after the upload PIN, and mode 1 by code 3 in
     * ActionClickListener.
     */
    public final int mode;

    public UploadTask(Wartung wartung, int mode) {
        this.mode = mode;
        // Both branches do the same work apart from the start message: uploadZ for mode 1 and
        // uploadBak for any other mode.
        switch (this.mode) {
            case 1: {
                activity = wartung;
                wartung.appendLogResource(R.string.uploadZ);
                String deviceId = IoUtils.getDeviceId(activity);
                String password = NDK.getPassword(StoragePaths.getLicenseFile(wartung));
                connection = ConnectionFactory.createConnection(activity, deviceId, password);
            }
            break;
            default:
                activity = wartung;
                wartung.appendLogResource(R.string.uploadBak);
                String deviceId = IoUtils.getDeviceId(activity);
                String password = NDK.getPassword(StoragePaths.getLicenseFile(wartung));
                connection = ConnectionFactory.createConnection(activity, deviceId, password);
                break;
        }
    }


    /**
     * Runs on the background thread and returns one summary text. A postFile reply of exactly "ok"
     * counts as a success and any other reply as an error. The first exception stops the uploads
     * and is added to the summary.
     */
    public String uploadFiles() {
        int successfully = 0;
        int error = 0;
        String exception = null;

        switch (this.mode) {
            case 0: {
                String bakdir = JNI.findStoragePath(activity, "com.meltanix.dginstall") + "dgbak/";
                StoragePaths.ensureDirectory(bakdir);
                File dir = new File(bakdir);
                File[] files = dir.listFiles();
                StringBuilder info = new StringBuilder();
                if (files != null) {
                    Arrays.sort(files);
                    // All folders of one run share this remote prefix: "b_", the current time as
                    // year-month-day_hours-minutes-seconds, and a slash.
                    String dest = "b_" + DateFormat.format("yyyy-MM-dd_HH-mm-ss", new Date()) + "/";
                    for (File parentDir : files) {
                        // Plain files directly in dgbak are skipped; only the files one level
                        // inside each subfolder are sent.
                        if (parentDir.isFile()) continue;

                        // The success count restarts for each folder's "name(count)" entry, while
                        // error keeps adding up across folders. For example, folder A with 3
                        // accepted files and folder B with 2 accepted and 1 refused give "Uploaded
                        // = [ A(3), B(2) ], with error=1".
                        successfully = 0;
                        String p = "&path=" + dest + parentDir.getName();
                        File[] files2 = parentDir.listFiles();
                        if (files2 != null) {
                            for (File file : files2) {
                                publishProgress(parentDir.getName() + "/" + file.getName());
                                try {
                                    String fi = "&file=" + URLEncoder.encode(file.getName(), "UTF-8");
                                    String m = "&modified=" + file.lastModified();
                                    String s = IoUtils.postFile(file, "https://transfer.example/g?act=file&op=put" + p + fi + m, connection, "application/octet-stream");
                                    if (s.equals("ok")) {
                                        successfully++;
                                    } else {
                                        error++;
                                    }
                                } catch (Exception e) {
                                    exception = e.getClass().getName() + " " + e.getMessage();
                                    break;
                                }
                            }
                        }
                        // The inner break only leaves the file loop, so this break also ends the
                        // folder loop, and the failing folder gets no entry.
                        if (exception != null) break;

                        if (info.length() > 0) info.append(", ");
                        info.append(parentDir.getName()).append("(").append(successfully).append(")");
                    }
                }
                String text = "Uploaded = [ " + info.toString() + " ], with error=" + error;
                if (!IoUtils.isEmpty(exception)) {
                    text += "\n\nstopped with exception = " + exception;
                }
                return text;
            }
            default: {
                // A null lookup is left without "Zenner/" added, so the emptiness check below can
                // catch it.
                String zennerDir = StoragePaths.getMountedExternalDir(activity, "com.meltanix.dgradio");
                if (zennerDir != null) {
                    zennerDir += "Zenner/";
                    StoragePaths.ensureDirectory(zennerDir);
                }
                if (IoUtils.isEmpty(zennerDir)) {
                    return "No Zenner dir!";
                }
                File dir = new File(zennerDir);
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        publishProgress(file.getName());
                        try {
                            String s = IoUtils.postFile(file, "https://transfer.example/g?act=file&op=put&file=" + URLEncoder.encode(file.getName(), "UTF-8"), connection, "application/octet-stream");
                            if (s.equals("ok")) {
                                successfully++;
                                // Only accepted files are deleted; refused files stay for a later
                                // run.
                                file.delete();
                            } else {
                                error++;
                            }
                        } catch (Exception e) {
                            exception = e.getClass().getName() + " " + e.getMessage();
                            break;
                        }
                    }
                }
                String result = "Upload files: successfully=" + successfully + ", with error=" + error;
                if (!IoUtils.isEmpty(exception)) {
                    result += "\n\nstopped with exception = " + exception;
                }
                return result;
            }
        }
    }

    /**
     * Called from onProgressUpdate on the UI thread; both modes log the first value the same way.
     */
    public void showProgress(String... values) {
        switch (this.mode) {

            case 0:
                activity.appendLog(values[0]);
                break;
            default:
                activity.appendLog(values[0]);
                break;
        }
    }

    @Override
    public String doInBackground(Void... voids) {
        switch (this.mode) {
            case 0:
                return this.uploadFiles();
            default:
                return this.uploadFiles();
        }
    }

    @Override
    public void onPostExecute(String result) {
        // onPostExecute runs on the UI thread, so the summary can be written to the activity's log
        // here.
        switch (this.mode) {
            case 0:
                switch (this.mode) {

                    case 0:
                        activity.appendLog(result);
                        break;
                    default:
                        activity.appendLog(result);
                        break;
                }
                break;
            default:
                switch (this.mode) {

                    case 0:
                        activity.appendLog(result);
                        break;
                    default:
                        activity.appendLog(result);
                        break;
                }
                break;
        }
    }

    @Override
    public void onProgressUpdate(String[] values) {
        switch (this.mode) {
            case 0:
                this.showProgress(values);
                break;
            default:
                this.showProgress(values);
                break;
        }
    }
}
