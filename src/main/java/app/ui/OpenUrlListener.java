/*
 * Click handler that asks Android to view a fixed host's HTTPS URL, with the stored user and
 * password embedded as credentials, launched from the given activity.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.meltanix.dupdate2.Wartung;

public final class OpenUrlListener implements View.OnClickListener {
    public final Wartung activity;
    public final String user;
    public final String password;

    public OpenUrlListener(Wartung activity, String user, String password) {
        this.activity = activity;
        this.user = user;
        this.password = password;
    }

    @Override
    public final void onClick(View v) {
        // Both values are concatenated as given, so a colon or at sign inside them changes where
        // the URL's user info ends.
        String url = "https://" + user + ":" + password + "@transfer.example";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }
}
