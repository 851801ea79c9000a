/*
 * A plain stand-in for the Xray core. The real core is a whole proxy engine written in Go and
 * bound into the app as a native library; no registry serves it. This stand-in keeps only the
 * members the service calls: it checks and holds the config it is asked to run (it forwards no
 * traffic), and pingBatch really times a TCP connect to each config's server. Requests and
 * replies are JSON text; a reply is {"success": ..., "data": ..., "error": ...}.
 */
package libXray;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {

    /** The config the core runs now, null while it is stopped. */
    public static volatile String runningConfig;

    /** The DNS server and the callback that protects its sockets; the stand-in dials no DNS. */
    public static void setDNS(SocketProtector protector, String server) {
    }

    public static void resetDNS() {
    }

    /** Request {"xrayJson": config}: starts the config, or refuses it with an error. */
    public static String runXray(String request) throws JSONException {
        JSONObject config;
        try {
            config = new JSONObject(new JSONObject(request).getString("xrayJson"));
        } catch (JSONException e) {
            return reply(false, null, "config is not a JSON object: " + e.getMessage());
        }
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            return reply(false, null, "config has no outbound");
        }
        for (int i = 0; i < outbounds.length(); i++) {
            if (!outbounds.getJSONObject(i).has("protocol")) {
                return reply(false, null, "outbound " + i + " has no protocol");
            }
        }
        runningConfig = config.toString();
        return reply(true, null, null);
    }

    public static String stopXray(String request) throws JSONException {
        runningConfig = null;
        return reply(true, null, null);
    }

    /**
     * Request {"configs": [{"xrayJson": config}], "timeout": seconds, "url": ...}: for each config,
     * the delay in ms of a TCP connect to its first outbound's server, -1 when it fails; the
     * stand-in measures the connect only and does not fetch the url.
     */
    public static String pingBatch(String request) throws JSONException {
        JSONObject req = new JSONObject(request);
        JSONArray configs = req.getJSONArray("configs");
        int timeoutMs = req.optInt("timeout", 5) * 1000;
        JSONArray results = new JSONArray();
        for (int i = 0; i < configs.length(); i++) {
            results.put(new JSONObject()
                    .put("delay", ping(configs.getJSONObject(i).getString("xrayJson"), timeoutMs)));
        }
        return reply(true, new JSONObject().put("results", results), null);
    }

    private static long ping(String xrayJson, int timeoutMs) {
        try {
            JSONObject settings = new JSONObject(xrayJson).getJSONArray("outbounds")
                    .getJSONObject(0).getJSONObject("settings");
            JSONObject server = (settings.has("vnext")
                    ? settings.getJSONArray("vnext") : settings.getJSONArray("servers"))
                    .getJSONObject(0);
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.getString("address"),
                        server.getInt("port")), timeoutMs);
            }
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }

    private static String reply(boolean success, Object data, String error) throws JSONException {
        return new JSONObject().put("success", success).put("data", data).put("error", error)
                .toString();
    }
}
