/*
 * Runs an Android VPN service that opens a tun interface, passes its file descriptor to the Xray
 * core inside a generated JSON config, and keeps the connection alive. onStartCommand sorts
 * intents into an explicit start with a config, a stop, or a system or action-less launch that
 * reuses the saved server; the slow work is handed to task objects on new threads. startVpn and
 * stopVpn are synchronized on the service, and teardown stops the core, resets the DNS hook and
 * closes the tun, in that order. Connection status, server name and traffic counters sit in static
 * volatile fields so other threads and components can read them.
 */
package com.selnodor.axk_client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.selnodor.client.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.XrayBridge;
import unnamed.ObjectEquals;
import unnamed.DefaultNetworkCallback;
import unnamed.ServerEntry;
import unnamed.StringContains;
import unnamed.FileUtils;
import unnamed.DnsCallback;
import unnamed.EmptyList;
import unnamed.CoreHolder;
import unnamed.EmptySet;
import unnamed.LogSink;
import unnamed.StreamUtils;
import unnamed.ListPartitioner;
import unnamed.TrafficPollTask;
import unnamed.AssetNames;
import unnamed.StatusFormatter;
import unnamed.RangeSize;
import unnamed.NotificationBuilders;
import unnamed.IntIterator;
import unnamed.IntRange;
import unnamed.ServiceTask;
import unnamed.StartTask;
import unnamed.ConfigStartTask;
import unnamed.StateLock;

public final class XrayVpnService extends VpnService {

    /**
     * Read across threads, hence volatile; the text values are compared as plain strings, and this
     * file tests for "connected" when building notifications and after a server switch.
     */
    public static volatile String status = "stopped";
    public static volatile String lastMessage = "";
    public static volatile String currentServer = "";
    public static volatile Context appContext;

    /**
     * Speeds and totals shown in the notification; stopVpn and onDestroy reset them to zero.
     */
    public static volatile long downloadSpeed = 0L;
    public static volatile long uploadSpeed = 0L;
    public static volatile long totalDownloadBytes = 0L;
    public static volatile long totalUploadBytes = 0L;
    public static volatile long startTime = 0L;

    public static final XrayBridge bridge = new XrayBridge();
    public static CoreHolder core;
    public static LogSink logSink;
    public static final StateLock stateLock = new StateLock();

    public ParcelFileDescriptor tunInterface;
    public DefaultNetworkCallback networkCallback;
    public volatile Network underlyingNetwork;
    /**
     * Set only after the core starts successfully, and cleared by stopVpn, so it stays null while
     * connecting or after a failed start.
     */
    public volatile String connectedConfig;
    public volatile long connectTime;
    public volatile Thread watchdogThread;

    public long lastRxBytes = 0;
    public long lastTxBytes = 0;
    /**
     * Byte counters for this app's UID taken on the first updateTrafficStats call; a value of 0
     * means no baseline yet, so stopVpn and onDestroy zero them to force a fresh baseline on the
     * next connection.
     */
    public long baseRxBytes = 0;
    public long baseTxBytes = 0;
    public int tickCount;
    /**
     * Bound to the main looper, so trafficTask and networkTask run on the UI thread even when they
     * are posted from worker threads.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TrafficPollTask trafficTask = new TrafficPollTask(this);
    public final ServiceTask networkTask = new ServiceTask(this, 0);

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (the system restarting a sticky service) and an intent with no action both
        // skip the switch and fall through to the saved-server path below.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                // The system binds VPN services with this action; the break leaves the switch, so
                // it is handled like a system launch and reconnects to the saved server.
                case "android.net.VpnService":
                    break;
                case "com.selnodor.client.START": {
                    String config = intent.getStringExtra("config");
                    // Without a config extra nothing is started, but START_NOT_STICKY is still
                    // returned.
                    if (config != null) {
                        String name = intent.getStringExtra("name");
                        currentServer = name == null ? "VPN" : name;
                        XrayBridge.log("подключение: " + currentServer);
                        // The foreground notification is posted before the start thread runs, so
                        // the service is already in the foreground while the core is brought up.
                        startForegroundNotification(currentServer);
                        registerNetworkWatch();
                        new Thread(new ConfigStartTask(this, config)).start();
                    }
                    return START_NOT_STICKY;
                }
                case "com.selnodor.client.STOP":
                    new Thread(new ServiceTask(this, 1)).start();
                    return START_NOT_STICKY;
                default:
                    return START_NOT_STICKY;
            }
        }

        // Started by the system (always-on VPN) or without an action: reconnect to the saved server
        ServerEntry savedServer = XrayBridge.loadSavedServer(this);
        // If no server was ever saved, the service stops itself at once so it does not linger
        // without a notification.
        if (savedServer == null) {
            XrayBridge.log("системный запуск, но сервер ещё не выбирали — пропускаем");
            stopSelf();
            return START_NOT_STICKY;
        }
        currentServer = savedServer.name;
        XrayBridge.log("системный запуск (постоянная VPN): " + currentServer);
        startForegroundNotification(currentServer);
        registerNetworkWatch();
        new Thread(new StartTask(this, savedServer)).start();
        // START_STICKY only on this path, so the system may restart the service with a null
        // intent, which lands here again.
        return START_STICKY;
    }

    /**
     * Units step by 1024 and the KB case uses integer division: 1536 gives "1 КБ", 5242880 gives
     * "5,0 МБ" because the Russian locale uses a comma as the decimal separator.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " Б";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " КБ";
        if (bytes < 1024 * 1024 * 1024)
            return String.format(new Locale("ru"), "%.1f МБ", bytes / (1024.0 * 1024.0));
        return String.format(new Locale("ru"), "%.2f ГБ", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * Removing pending callbacks before posting keeps at most one trafficTask queued, whatever the
     * number of calls.
     */
    public void updateTrafficStats() {
        int uid = android.os.Process.myUid();
        handler.removeCallbacks(trafficTask);
        // TrafficStats returns a negative value when the counters are unsupported; that is clamped
        // to 0, which also leaves the baseline at 0 so it is taken again on the next call.
        if (baseRxBytes == 0) {
            long rx = TrafficStats.getUidRxBytes(uid);
            baseRxBytes = rx < 0 ? 0 : rx;
            long tx = TrafficStats.getUidTxBytes(uid);
            baseTxBytes = tx < 0 ? 0 : tx;
        }
        long rx = TrafficStats.getUidRxBytes(uid);
        lastRxBytes = rx < 0 ? 0 : rx;
        long tx = TrafficStats.getUidTxBytes(uid);
        lastTxBytes = tx < 0 ? 0 : tx;
        handler.postDelayed(trafficTask, 1000);
    }

    private static final String GEO_VERSION_FILE = "geo.version";

    /** Copies the geo databases from the assets when the app was updated or a file is missing. */
    public void installGeoAssets() throws PackageManager.NameNotFoundException, IOException {
        // The app's last update time serves as the version stamp, so any reinstall or update
        // changes it and forces a fresh copy.
        String appVersion = String.valueOf(
                getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
        java.io.File marker = new java.io.File(getFilesDir(), GEO_VERSION_FILE);
        List<String> geoFiles = AssetNames.listOf(new String[]{"geoip.dat", "geosite.dat"});
        // A fresh copy is needed if the marker is missing or holds a different stamp; otherwise
        // each listed file is checked and one missing file is enough to force it.
        boolean needUpdate = !(marker.exists() && FileUtils.readText(marker).equals(appVersion));
        if (!needUpdate && !geoFiles.isEmpty()) {
            for (String name : geoFiles) {
                if (!new java.io.File(getFilesDir(), name).exists()) {
                    needUpdate = true;
                    break;
                }
            }
        }
        if (!needUpdate) {
            return;
        }
        for (String name : geoFiles) {
            // Each database is written to a .tmp file first and renamed afterwards, so the core
            // never reads a half-written file under the final name.
            java.io.File tmp = new java.io.File(getFilesDir(), name + ".tmp");
            try (InputStream in = getAssets().open(name);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                StreamUtils.copy(in, out);
            }
            tmp.renameTo(new java.io.File(getFilesDir(), name));
        }
        // The marker is written only after every file has been copied; an IOException earlier
        // skips it, so the next call tries again.
        FileUtils.writeText(marker, appVersion);
    }

    /** Pings the fallback servers and reconnects to the fastest reachable one. */
    public boolean switchToFastestServer() {
        java.io.File fallbackFile = new java.io.File(getFilesDir(), "fallback_servers.json");
        List<ServerEntry> servers;
        try {
            // Any failure while reading or parsing the fallback file, including a missing file or
            // entry field, gives an empty server list.
            JSONArray arr = new JSONArray(FileUtils.readText(fallbackFile));
            int length = arr.length();
            IntRange progression;
            if (length <= Integer.MIN_VALUE) {
                progression = IntRange.EMPTY;
            } else {
                progression = new IntRange(0, length - 1, 1);
            }
            java.util.ArrayList<ServerEntry> list =
                    new java.util.ArrayList<>(RangeSize.sizeOrDefault(progression));
            IntIterator it = progression.iterator();
            // The loop steps the range iterator by hand: it reads nextValue, then either clears
            // hasNext at finalElement or advances by step, so indices 0 to length-1 are visited
            // once each.
            while (it.hasNext) {
                int idx = it.nextValue;
                if (idx == it.finalElement) {
                    if (!it.hasNext) {
                        throw new NoSuchElementException();
                    }
                    it.hasNext = false;
                } else {
                    it.nextValue = it.step + idx;
                }
                JSONObject o = arr.getJSONObject(idx);
                String name = o.getString("name");
                String config = o.getString("config");
                list.add(new ServerEntry(name, config));
            }
            servers = list;
        } catch (Exception e) {
            servers = EmptyList.INSTANCE;
        }
        java.util.ArrayList<ServerEntry> others = new java.util.ArrayList<>();
        for (ServerEntry element : servers) {
            // Servers are matched on name, so every entry named like the current server is left
            // out of the candidates.
            if (!ObjectEquals.areEqual(element.name, currentServer)) {
                others.add(element);
            }
        }
        if (others.isEmpty()) return false;
        XrayBridge.log(currentServer + " не отвечает — проверяем другие серверы (" + others.size() + ")");
        java.util.ArrayList<Integer> delays = new java.util.ArrayList<>();
        // Candidates are pinged in chunks; each member of a chunk gets exactly one delay entry, in
        // chunk order, so the delays line up with the candidates by position.
        List<List<ServerEntry>> chunks = ListPartitioner.partition(others);
        for (List<ServerEntry> chunk : chunks) {
            try {
                JSONArray cfgs = new JSONArray();
                for (ServerEntry s : chunk) {
                    cfgs.put(new JSONObject().put("xrayJson", s.config));
                }
                JSONObject req = new JSONObject().put("configs", cfgs)
                        .put("timeout", 4)
                        .put("url", "http://www.gstatic.com/generate_204");
                // The results array is taken from data.results if present, otherwise from data
                // itself; a missing result or missing delay becomes 10000, the value used here for
                // "unreachable".
                JSONObject resp = XrayBridge.call("pingBatch", req);
                JSONObject data = resp.optJSONObject("data");
                JSONArray results = (data != null) ? data.optJSONArray("results") : null;
                if (results == null) results = resp.optJSONArray("data");
                for (int i = 0; i < chunk.size(); i++) {
                    int delay = 10000;
                    if (results != null) {
                        JSONObject r = results.optJSONObject(i);
                        if (r != null) delay = r.optInt("delay", 10000);
                    }
                    delays.add(delay);
                }
            } catch (Exception e) {
                // If a whole batch call fails, each server in that chunk gets the 10000 sentinel
                // so the positions stay aligned.
                for (ServerEntry ignored : chunk) {
                    delays.add(10000);
                }
            }
        }
        IntRange range = new IntRange(0, others.size() - 1, 1);
        java.util.ArrayList<Integer> reachableIndices = new java.util.ArrayList<>();
        IntIterator indexIterator = range.iterator();
        while (indexIterator.hasNext) {
            int idx = indexIterator.next();
            int delay = delays.get(idx);
            // A delay counts as reachable only in 1..9999, so 0 and the 10000 sentinel are both
            // excluded.
            if (1 <= delay && delay < 10000) {
                reachableIndices.add(idx);
            }
        }
        // Picks the lowest delay among reachable indices; the strict comparison keeps the earlier
        // one on ties. Example: delays [10000, 320, 150, 0] leave indices 1 and 2, and index 2
        // with 150 ms wins.
        Integer minIdx = null;
        java.util.Iterator<Integer> reachableIterator = reachableIndices.iterator();
        if (reachableIterator.hasNext()) {
            minIdx = reachableIterator.next();
            if (reachableIterator.hasNext()) {
                Integer minDelay = delays.get(minIdx);
                do {
                    Integer candidate = reachableIterator.next();
                    Integer candidateDelay = delays.get(candidate);
                    if (minDelay.compareTo(candidateDelay) > 0) {
                        minIdx = candidate;
                        minDelay = candidateDelay;
                    }
                } while (reachableIterator.hasNext());
            }
        }
        if (minIdx == null) return false;
        String oldName = currentServer;
        ServerEntry chosen = others.get(minIdx);
        String newName = chosen.name;
        String newConfig = chosen.config;
        XrayBridge.log("переключаемся: " + oldName + " → " + newName + " (" + delays.get(minIdx) + " мс)");
        currentServer = newName;
        // The new server is saved before startVpn, so it stays the saved server even if the start
        // fails.
        XrayBridge.saveCurrent(this, newConfig, newName);
        startVpn(newConfig);
        if (status.equals("connected")) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? NotificationBuilders.create(this) : new Notification.Builder(this))
                    .setContentTitle("Переключились на " + newName)
                    .setContentText(oldName + " не отвечал — VPN работает через другой сервер")
                    .setSmallIcon(R.drawable.ic_vpn)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build());
            // Id 2 keeps this auto-cancelling notice apart from the foreground notification, which
            // uses id 1.
            nm.notify(2, n);
        }
        // The result reflects the status field after startVpn has returned, not merely that a
        // candidate was found.
        return status.equals("connected");
    }

    /** Adds the tun and check inbounds, DNS handling and logging settings to a server config. */
    public JSONObject buildXrayConfig(int tunFd, String serverConfigJson) throws JSONException {
        JSONObject config = new JSONObject(serverConfigJson);

        JSONArray inbounds = new JSONArray()
                .put(new JSONObject()
                        .put("tag", "tun")
                        .put("protocol", "tun")
                        .put("settings", new JSONObject()
                                .put("name", "xray0")
                                .put("mtu", 1500))
                        .put("sniffing", new JSONObject()
                                .put("enabled", true)
                                .put("routeOnly", true)
                                .put("destOverride", new JSONArray()
                                        .put("http")
                                        .put("tls")
                                        .put("quic"))))
                .put(new JSONObject()
                        .put("tag", "check")
                        .put("listen", "127.0.0.1")
                        .put("port", 10853)
                        .put("protocol", "http"));
        config.put("inbounds", inbounds);

        JSONObject env = config.optJSONObject("env");
        if (env == null) env = new JSONObject();
        // The tun descriptor and the asset directory reach the core through env; the directory is
        // where installGeoAssets puts the geo files.
        env.put("xray.tun.fd", String.valueOf(tunFd));
        env.put("xray.location.asset", getFilesDir().getAbsolutePath());
        config.put("env", env);

        config.remove("metrics");

        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null) outbounds = new JSONArray();
        // Appended after the server's outbounds, so whichever outbound was first in the server
        // config stays first.
        outbounds.put(new JSONObject().put("protocol", "dns").put("tag", "dns-out"));
        config.put("outbounds", outbounds);

        JSONObject routing = config.optJSONObject("routing");
        if (routing == null) routing = new JSONObject();
        JSONArray rules = routing.optJSONArray("rules");
        if (rules == null) rules = new JSONArray();
        // The port-53 rule is placed before every kept rule so DNS arriving on the tun is sent to
        // the dns-out outbound ahead of any server rule.
        JSONArray newRules = new JSONArray()
                .put(new JSONObject()
                        .put("type", "field")
                        .put("inboundTag", new JSONArray().put("tun"))
                        .put("port", "53")
                        .put("outboundTag", "dns-out"));
        // Keep existing rules except those bound to the removed metrics inbound
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            JSONArray tags = rule.optJSONArray("inboundTag");
            String tagStr = (tags != null) ? tags.toString() : null;
            // The match is a substring test on the serialized inboundTag array, so any tag whose
            // text contains metrics_in drops the rule; rules without inboundTag are kept.
            if (tagStr == null || !StringContains.contains(tagStr, "metrics_in")) {
                newRules.put(rule);
            }
        }
        routing.put("rules", newRules);
        config.put("routing", routing);

        JSONObject dns = config.optJSONObject("dns");
        if (dns == null) dns = new JSONObject();
        // queryStrategy and loglevel are overwritten, while other keys already in the server's dns
        // and log objects are kept.
        dns.put("queryStrategy", "UseIPv4");
        config.put("dns", dns);

        JSONObject log = config.optJSONObject("log");
        if (log == null) log = new JSONObject();
        log.put("loglevel", "warning");
        config.put("log", log);

        return config;
    }

    public void startForegroundNotification(String serverName) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not make a second one, so
            // this can run on every start.
            NotificationChannel ch = new NotificationChannel(
                    "vpn", "VPN", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        Notification n = buildNotification(serverName);
        // From Android 14 a foreground service type has to be given; the special-use type is
        // passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
    }

    public Notification buildNotification(String serverName) {
        PendingIntent openActivity = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Request codes 0 and 1 keep the open-activity and stop PendingIntents distinct so one
        // does not replace the other.
        PendingIntent stopIntent = PendingIntent.getService(this, 1,
                new Intent(this, XrayVpnService.class).setAction("com.selnodor.client.STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationBuilders.create(this)
                : new Notification.Builder(this);

        String title;
        String text;
        // The text depends on status at build time, so the notification must be rebuilt to show
        // the live speeds after connecting.
        if (status.equals("connected")) {
            title = StatusFormatter.concat("4AXK VPN · ", serverName);
            text = "↓ " + formatBytes(downloadSpeed) + "/с" + "   "
                    + "↑ " + formatBytes(uploadSpeed) + "/с" + "   ·   "
                    + formatBytes(totalDownloadBytes) + " / " + formatBytes(totalUploadBytes);
        } else {
            title = "4AXK VPN";
            text = StatusFormatter.concat("Подключение: ", serverName);
        }

        return builder
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentIntent(openActivity)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, "Отключить", stopIntent).build())
                .build();
    }

    /**
     * At most one watchdog: later calls return while the field is set, and only stopVpn or
     * onDestroy clear it. It is a daemon thread.
     */
    public void startWatchdog() {
        if (watchdogThread != null) return;
        Thread t = new Thread(new ServiceTask(this, 3));
        t.setDaemon(true);
        t.start();
        watchdogThread = t;
    }

    /** Checks connectivity through the local HTTP check inbound, trying twice. */
    public static boolean probeProxy() {
        // Goes through the check inbound, so a 204 means traffic passed through the core. Each of
        // the two attempts may wait up to 8 s to connect and 8 s to read, and any exception just
        // counts as a failed attempt.
        for (int i = 0; i < 2; i++) {
            try {
                URL url = new URL("https://www.gstatic.com/generate_204");
                HttpURLConnection c = (HttpURLConnection) url.openConnection(new Proxy(
                        Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 10853)));
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                c.setUseCaches(false);
                int code = c.getResponseCode();
                c.disconnect();
                if (code == 204) return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public synchronized void startVpn(String serverConfigJson) {
        connectTime = System.currentTimeMillis();
        XrayBridge.setStatus("connecting", "");
        // Any previous core and tun are released before a new interface is established.
        teardown();
        try {
            installGeoAssets();

            // The app's own package is excluded, so its own sockets, such as the probe and the
            // pings, bypass the tun instead of looping back into it.
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("4AXK VPN")
                    .setMtu(1500)
                    .addAddress("172.19.0.1", 30)
                    .addRoute("0.0.0.0", 0)
                    .addAddress("fdfe:dcba:9876::1", 126)
                    .addRoute("::", 0)
                    .addDnsServer("172.19.0.2")
                    .addDisallowedApplication(getPackageName());
            SharedPreferences preferences = XrayBridge.prefs(this);
            Set<String> fallback = EmptySet.INSTANCE;
            Set<String> excluded = preferences.getStringSet("excluded", fallback);
            Set<String> packages = excluded != null ? excluded : fallback;
            for (String pkg : packages) {
                try {
                    // Adding an excluded package that is not installed throws; that package is
                    // skipped and the rest still apply.
                    builder.addDisallowedApplication(pkg);
                } catch (Exception e) {
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false);
            }
            // establish returns null when VPN permission has not been granted or was taken away,
            // and that is turned into the error path.
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null) {
                throw new IllegalStateException("нет разрешения на VPN");
            }
            tunInterface = pfd;

            JSONObject req = buildXrayConfig(pfd.getFd(), serverConfigJson);
            LibXray.setDNS(new DnsCallback(this), "77.88.8.8:53");
            JSONObject resp = XrayBridge.call("runXray",
                    new JSONObject().put("xrayJson", req.toString()));
            if (!resp.optBoolean("success")) {
                throw new IllegalStateException(
                        resp.optString("error", "ошибка запуска ядра"));
            }

            connectedConfig = serverConfigJson;
            // Saved only after runXray reports success; the foreground notification is rebuilt so
            // it now shows the connected text.
            XrayBridge.saveCurrent(this, serverConfigJson, currentServer);
            XrayBridge.setStatus("connected", "");
            XrayBridge.log("подключено: " + currentServer);
            startForegroundNotification(currentServer);
            updateTrafficStats();
            startWatchdog();
        } catch (Exception e) {
            Log.e("XrayVpn", "start failed", e);
            teardown();
            String eMsg = e.getMessage();
            if (eMsg == null) eMsg = e.toString();
            XrayBridge.setStatus("error", eMsg);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    /**
     * Each step has its own try, so a failure in one still lets the rest run; it can also be
     * called when nothing is running, since a null tun is skipped.
     */
    public void teardown() {
        try {
            XrayBridge.call("stopXray", new JSONObject());
        } catch (Exception ignored) {
        }
        try {
            LibXray.resetDNS();
        } catch (Exception ignored) {
        }
        try {
            ParcelFileDescriptor tun = tunInterface;
            if (tun != null) tun.close();
        } catch (Exception ignored) {
        }
        tunInterface = null;
    }

    /**
     * Synchronized with startVpn so a stop cannot interleave with a start in progress.
     */
    public synchronized void stopVpn() {
        XrayBridge.log("отключено");
        handler.removeCallbacks(trafficTask);
        baseRxBytes = 0;
        baseTxBytes = 0;
        downloadSpeed = 0L;
        uploadSpeed = 0L;
        totalDownloadBytes = 0L;
        totalUploadBytes = 0L;
        connectedConfig = null;
        Thread watchdog = watchdogThread;
        if (watchdog != null) watchdog.interrupt();
        watchdogThread = null;
        unregisterNetworkWatch();
        teardown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        // The stopped status is published last, after the notification is removed and the service
        // is asked to stop.
        XrayBridge.setStatus("stopped", "");
    }

    public void registerNetworkWatch() {
        // Guards against registering twice; the field is set only when registration succeeds, so
        // after a failure the next start tries again.
        if (networkCallback != null) return;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        DefaultNetworkCallback cb = new DefaultNetworkCallback(this);
        try {
            cm.registerDefaultNetworkCallback(cb);
            networkCallback = cb;
        } catch (Exception e) {
            Log.w("XrayVpn", "не удалось следить за сетью", e);
        }
    }

    public void unregisterNetworkWatch() {
        // Pending networkTask runs are removed even when no callback is registered.
        handler.removeCallbacks(networkTask);
        DefaultNetworkCallback cb = networkCallback;
        if (cb == null) return;
        networkCallback = null;
        underlyingNetwork = null;
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm != null) cm.unregisterNetworkCallback(cb);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // Does the same cleanup as stopVpn but leaves connectedConfig and the status unchanged and
        // does not call stopSelf.
        handler.removeCallbacks(trafficTask);
        baseRxBytes = 0;
        baseTxBytes = 0;
        downloadSpeed = 0L;
        uploadSpeed = 0L;
        totalDownloadBytes = 0L;
        totalUploadBytes = 0L;
        Thread watchdog = watchdogThread;
        if (watchdog != null) watchdog.interrupt();
        watchdogThread = null;
        unregisterNetworkWatch();
        teardown();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The system calls onRevoke when VPN permission is withdrawn, for example when another VPN
        // takes over; the handling runs on a new thread.
        new Thread(new ServiceTask(this, 2)).start();
    }
}
