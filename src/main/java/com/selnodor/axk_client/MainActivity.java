/*
 * Shows XrayVpnService's static status, current server and last message as three lines of one
 * TextView, rebuilt on each resume.
 */
package com.selnodor.axk_client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The screen the notification opens: the service's status, current server and last message. */
public final class MainActivity extends Activity {

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        setContentView(statusView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A snapshot: the text does not change while the screen stays visible.
        statusView.setText(XrayVpnService.status + "\n" + XrayVpnService.currentServer + "\n"
                + XrayVpnService.lastMessage);
    }
}
