/*
 * Uploads the files of the MZE MTR directory in the background to the configured server's "d"
 * endpoint and deletes each file the server answers "ok" to. The constructor runs on the calling
 * thread: it derives the URL and connection from preferences and logs the start. doInBackground
 * then posts the files one by one and publishes each name, and the name and the final tally are
 * written to the activity's log.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.io.ConnectionConfig;
import app.io.IoUtils;
import app.io.StoragePaths;

import app.util.PathJoiner;

import com.meltanix.dupdate2.R;
import com.meltanix.dupdate2.Wartung;

import java.io.File;
import java.net.URLEncoder;

public class MtrUploadTask extends AsyncTask<Void, String, String> {
    public Wartung activity;
    public ConnectionConfig connection;
    public String uploadUrl;

    public MtrUploadTask(Wartung wartung) {
        super();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(wartung);
        String server = prefs.getString("server", "");
        if (!server.startsWith("http://") && !server.startsWith("https://")) {
            server = "http://" + server + "/d";
        } else {
            if (!server.endsWith("/")) server = PathJoiner.join(server, "/");
            server = PathJoiner.join(server, "d");
        }
        uploadUrl = prefs.getString("server", "").isEmpty() ? "" : server + "?act=mtr&file=";

        String pcid = prefs.getString("id", "");

        activity = wartung;
        wartung.appendLogResource(R.string.uploadMtr);
        // The fixed name "pda" fills the pcid slot and the stored id fills the password slot.
        connection = ConnectionFactory.createConnection(activity, "pda", pcid);
    }

    @Override
    public String doInBackground(Void... voids) {
        int successfully = 0;
        int error = 0;
        String exception = null;
        String mzedir = StoragePaths.getMzeDir(activity);
        if (IoUtils.isEmpty(mzedir)) {
            return "No MZE MTR dir!";
        }
        if (uploadUrl.isEmpty()) {
            return "Server setting is empty!";
        } else {
            File dir = new File(mzedir);
            File[] files = dir.listFiles();
            if (files != null) {
                // An exception ends the loop with the counts so far: files already accepted stay
                // deleted and the rest stay in place.
                for (File file : files) {
                    publishProgress(file.getName());
                    try {
                        String s = IoUtils.postFile(file, uploadUrl + URLEncoder.encode(file.getName(), "UTF-8"), connection, "application/octet-stream");
                        if (s.equals("ok")) {
                            successfully++;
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

    @Override
    public void onPostExecute(String result) {
        activity.appendLog(result);
    }

    @Override
    public void onProgressUpdate(String[] values) {
        activity.appendLog(values[0]);
    }
}
