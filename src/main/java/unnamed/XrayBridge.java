package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selnodor.axk_client.XrayVpnService;

import libXray.LibXray;

import org.json.JSONObject;

/** The service's ties to the log, its shared state, the app's preferences and the core. */
public final class XrayBridge {

    private static final String TAG = "XrayVpn";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /** Sets the status and its message together, so readers never see one without the other. */
    public static void setStatus(String status, String message) {
        synchronized (XrayVpnService.stateLock) {
            XrayVpnService.status = status;
            XrayVpnService.lastMessage = message;
        }
    }

    /** The app's preferences; the string set "excluded" lists packages kept out of the tunnel. */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vpn", Context.MODE_PRIVATE);
    }

    /** Remembers the server, so the system's always-on start reconnects to it. */
    public static void saveCurrent(Context context, String config, String name) {
        prefs(context).edit().putString("server_config", config).putString("server_name", name)
                .commit();
    }

    /** The server saveCurrent remembered, or null when none was saved yet. */
    public static ServerEntry loadSavedServer(Context context) {
        SharedPreferences preferences = prefs(context);
        String config = preferences.getString("server_config", null);
        if (config == null) return null;
        return new ServerEntry(preferences.getString("server_name", "VPN"), config);
    }

    /**
     * Hands the request to the core's method of that name and parses its reply, a JSON object
     * with "success", "data" and "error".
     */
    public static JSONObject call(String method, JSONObject request) throws Exception {
        Object reply = LibXray.class.getMethod(method, String.class)
                .invoke(null, request.toString());
        return new JSONObject((String) reply);
    }
}
