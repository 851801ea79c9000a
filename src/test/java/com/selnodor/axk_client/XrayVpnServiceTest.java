/*
 * Runs XrayVpnService under Robolectric with VpnService.Builder and TrafficStats replaced by
 * shadows, covering connect, start errors, stop, revoke, system restart, traffic display, watchdog
 * failover, network change, byte formatting and the status screen. Before each test, setUp resets
 * the shared static status and the shadow state and then creates a new service; tearDown destroys
 * it and closes the sockets the test opened. A server is a JSON config aimed at a localhost port:
 * an open ServerSocket makes pingBatch reach it, and a port that was just closed makes it
 * unreachable. Connects run off the test thread, so tests poll with await instead of asserting at
 * once.
 */
package com.selnodor.axk_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;

import unnamed.DefaultNetworkCallback;
import unnamed.FileUtils;
import unnamed.XrayBridge;

/**
 * Registers both shadows, so every service in these tests gets the recording tun and the settable
 * counters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XrayVpnServiceTest.ShadowTun.class, XrayVpnServiceTest.ShadowCounters.class})
public class XrayVpnServiceTest {

    /** The system's tun: records what the service asks of it; null from establish is "no permission". */
    @Implements(VpnService.Builder.class)
    public static class ShadowTun {
        /**
         * Set before each start; when false, the service cannot get a tun even though everything
         * else works.
         */
        static volatile boolean permitted;
        /**
         * Counts tuns handed out; a second one shows that the core was restarted.
         */
        static volatile int established;
        /**
         * Excluded packages in call order; only packages the package manager knows reach this
         * list.
         */
        static final List<String> disallowed = new ArrayList<>();
        @RealObject VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName)
                throws PackageManager.NameNotFoundException {
            // getPackageInfo throws NameNotFoundException for a package that is not installed
            // before anything is recorded, which is how org.example.missing stays out of the list.
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            disallowed.add(packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            if (!permitted) return null;
            established++;
            // Opens a real file under target, so the service gets a usable descriptor; MODE_CREATE
            // makes the file on first use.
            return ParcelFileDescriptor.open(new File("target/tun"),
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The kernel's per-uid traffic counters. */
    @Implements(TrafficStats.class)
    public static class ShadowCounters {
        /**
         * The raw values returned for any uid; tests move them between looper ticks to produce
         * known differences.
         */
        static volatile long rx;
        static volatile long tx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    // The action that onStartCommand treats as a user start carrying the config and name extras.
    private static final String START = "com.selnodor.client.START";

    // These sockets stay open until tearDown, so servers on their ports stay reachable for the
    // whole test.
    private final List<ServerSocket> listeners = new ArrayList<>();
    private ServiceController<XrayVpnService> controller;
    private XrayVpnService service;

    @Before
    public void setUp() {
        // Status and server are static, so a value left over from the previous test could satisfy
        // an await too early.
        XrayBridge.setStatus("stopped", "");
        XrayVpnService.currentServer = "";
        ShadowTun.permitted = true;
        ShadowTun.established = 0;
        ShadowTun.disallowed.clear();
        ShadowCounters.rx = 0;
        ShadowCounters.tx = 0;
        // create() runs only onCreate; each test drives onStartCommand itself.
        controller = Robolectric.buildService(XrayVpnService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() throws IOException {
        // Runs onDestroy, then frees the ports that listeningPort opened.
        controller.destroy();
        for (ServerSocket listener : listeners) listener.close();
    }

    /** A server config whose proxy is on this port of this machine. */
    private static String server(int port) {
        // pingBatch reads only the first outbound's first vnext address and port and times a TCP
        // connect to it.
        return "{\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":"
                + "[{\"address\":\"127.0.0.1\",\"port\":" + port + "}]}}]}";
    }

    private int listeningPort() throws IOException {
        // Port 0 makes the system pick a free port; the socket stays open, so connects to it
        // succeed.
        ServerSocket listener = new ServerSocket(0);
        listeners.add(listener);
        return listener.getLocalPort();
    }

    private static int closedPort() throws IOException {
        // Closing the socket at the end of the try block frees the port, so a later connect to it
        // is refused unless something else takes the port.
        try (ServerSocket listener = new ServerSocket(0)) {
            return listener.getLocalPort();
        }
    }

    private int start(String config, String name) {
        // Flags 0 and start id 1; returns what onStartCommand returns, e.g. START_NOT_STICKY for a
        // user start.
        return service.onStartCommand(
                new Intent(START).putExtra("config", config).putExtra("name", name), 0, 1);
    }

    private void connect(String name) throws Exception {
        start(server(listeningPort()), name);
        // The connect finishes on another thread, so the test waits for the shared status.
        await(() -> XrayVpnService.status.equals("connected"));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, then asserts, so a timeout fails on
        // the condition's last value.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Notification n) {
        // EXTRA_TEXT holds the body line, such as the connecting text or the traffic summary.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void writeFallback(String... nameAndConfig) throws Exception {
        JSONArray servers = new JSONArray();
        // Arguments alternate name then config; with none, the file holds an empty array.
        for (int i = 0; i < nameAndConfig.length; i += 2) {
            servers.put(new JSONObject().put("name", nameAndConfig[i]).put("config", nameAndConfig[i + 1]));
        }
        // Puts fallback_servers.json in the service's files dir, the list that the failover tests
        // expect switchToFastestServer to choose from.
        FileUtils.writeText(new File(service.getFilesDir(), "fallback_servers.json"), servers.toString());
    }

    @Test
    public void startConnectsThroughTheCore() throws Exception {
        // Installs only one of the two excluded packages, so only that one may reach
        // addDisallowedApplication.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        shadowOf(service.getPackageManager()).installPackage(browser);
        XrayBridge.prefs(service).edit()
                .putStringSet("excluded", Set.of("org.example.browser", "org.example.missing")).commit();
        // A reachable server with two routing rules: the metrics_in rule is expected to be dropped
        // and the direct rule kept, behind a dns-out rule that comes first.
        String config = new JSONObject(server(listeningPort())).put("routing", new JSONObject(
                "{\"rules\":[{\"inboundTag\":[\"metrics_in\"],\"outboundTag\":\"api\"},"
                        + "{\"domain\":[\"example.org\"],\"outboundTag\":\"direct\"}]}")).toString();

        // While the test holds the service's monitor, the connect cannot finish, so the
        // "Подключение" notification is still the last foreground one when it is read.
        synchronized (service) { // holds startVpn back while the first notification is read
            assertEquals(Service.START_NOT_STICKY, start(config, "Berlin"));
            assertEquals("Подключение: Berlin", text(shadowOf(service).getLastForegroundNotification()));
        }
        await(() -> XrayVpnService.status.equals("connected"));

        assertEquals("Berlin", XrayBridge.loadSavedServer(service).name);
        // The counters are 0 at connect, so the first traffic line shows zero speeds and zero
        // totals.
        assertEquals("↓ 0 Б/с   ↑ 0 Б/с   ·   0 Б / 0 Б", text(shadowOf(service).getLastForegroundNotification()));
        // The app's own package comes first, then only the excluded package that is installed.
        assertEquals(Arrays.asList("com.selnodor.client", "org.example.browser"), ShadowTun.disallowed);
        // Connect is expected to copy geosite.dat into the files dir.
        assertTrue(new File(service.getFilesDir(), "geosite.dat").exists());
        // Exactly one default-network callback is registered while connected.
        assertEquals(1, shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        JSONObject running = new JSONObject(LibXray.runningConfig);
        assertEquals("tun", running.getJSONArray("inbounds").getJSONObject(0).getString("tag"));
        // The running config has the tun inbound first and a second inbound on port 10853.
        assertEquals(10853, running.getJSONArray("inbounds").getJSONObject(1).getInt("port"));
        JSONArray rules = running.getJSONObject("routing").getJSONArray("rules");
        assertEquals(2, rules.length());
        assertEquals("dns-out", rules.getJSONObject(0).getString("outboundTag"));
        assertEquals("direct", rules.getJSONObject(1).getString("outboundTag"));
    }

    @Test
    public void startErrorsEndTheService() throws Exception {
        // With no tun available, the start must fail with the permission message.
        ShadowTun.permitted = false;
        start(server(listeningPort()), "Berlin");
        await(() -> XrayVpnService.status.equals("error"));
        assertEquals("нет разрешения на VPN", XrayVpnService.lastMessage);
        // After an error no foreground notification is left and the service has stopped itself.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isStoppedBySelf());

        ShadowTun.permitted = true;
        // Resetting the status keeps the second await from passing on the first error.
        XrayBridge.setStatus("stopped", "");
        // This time the tun works but the core refuses the config, and the core's error text
        // becomes the last message.
        start("{\"outbounds\":[{\"tag\":\"proxy\"}]}", "Broken");
        await(() -> XrayVpnService.status.equals("error"));
        assertEquals("outbound 0 has no protocol", XrayVpnService.lastMessage);
    }

    @Test
    public void stopFromTheNotificationDisconnects() throws Exception {
        connect("Berlin");
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Takes the Intent wrapped in the first action's PendingIntent and delivers it directly,
        // as a tap on the button would.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("Отключить", n.actions[0].title);

        service.onStartCommand(stop, 0, 2);
        await(() -> XrayVpnService.status.equals("stopped"));
        // Stopping is expected to zero the totals, clear the watchdog thread and the running
        // config, unregister the network callback and remove the foreground notification.
        assertEquals(0L, XrayVpnService.totalDownloadBytes);
        assertNull(service.watchdogThread);
        assertNull(LibXray.runningConfig);
        assertTrue(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void systemStartReconnectsToTheSavedServer() throws Exception {
        // A system start with no saved server returns START_NOT_STICKY and stops the service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent("android.net.VpnService"), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());

        XrayBridge.saveCurrent(service, server(listeningPort()), "Saved");
        // A null intent, as on a sticky restart, reconnects to the saved server and returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        await(() -> XrayVpnService.status.equals("connected"));
        assertEquals("Saved", XrayVpnService.currentServer);
    }

    @Test
    public void unknownActionAndStartWithoutConfigAreIgnored() throws Exception {
        connect("Berlin");
        service.onStartCommand(new Intent("org.example.UNKNOWN"), 0, 2);
        service.onStartCommand(new Intent(START).putExtra("name", "Other"), 0, 3);
        // Gives any connect started by mistake time to show up before the checks.
        Thread.sleep(200);
        assertEquals("connected", XrayVpnService.status);
        assertEquals("Berlin", XrayVpnService.currentServer);
        // Still one tun, so nothing was set up again.
        assertEquals(1, ShadowTun.established);
    }

    @Test
    public void revokeStopsTheVpn() throws Exception {
        connect("Berlin");
        // onRevoke stops the VPN off this thread, so the test waits for the status.
        service.onRevoke();
        await(() -> XrayVpnService.status.equals("stopped"));
        assertNull(LibXray.runningConfig);
    }

    @Test
    public void trafficIsShownEverySecond() throws Exception {
        // Counter values from before the connect become the base, so totals start at 0.
        ShadowCounters.rx = 5000;
        ShadowCounters.tx = 700;
        connect("Berlin");
        NotificationManager nm = service.getSystemService(NotificationManager.class);

        ShadowCounters.rx = 5000 + 2048;
        ShadowCounters.tx = 700 + 1024;
        // Moving the main looper on one second runs one poll tick: differences of 2048 and 1024
        // show as 2 КБ/с and 1 КБ/с, and the totals match them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("↓ 2 КБ/с   ↑ 1 КБ/с   ·   2 КБ / 1 КБ", text(shadowOf(nm).getNotification(1)));

        // Only rx grows, by 1024: download speed 1 КБ/с, upload 0 Б/с, and the download total 3072
        // shows as 3 КБ.
        ShadowCounters.rx = 5000 + 2048 + 1024;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("↓ 1 КБ/с   ↑ 0 Б/с   ·   3 КБ / 1 КБ", text(shadowOf(nm).getNotification(1)));
        // One tick for each idled second, so two.
        assertEquals(2, service.tickCount);
    }

    @Test
    public void watchdogFailsOverWhenTheCheckFails() throws Exception {
        // Berlin's port is closed and Paris's is open, so failover can land only on Paris.
        writeFallback("Berlin", server(closedPort()), "Paris", server(listeningPort()));
        connect("Berlin");
        // With connectTime 0 the 30-second wait is already over, so the check runs on the
        // watchdog's next one-second loop, and a failed check switches servers.
        service.connectTime = 0; // the grace period after the connect is over
        await(() -> XrayVpnService.currentServer.equals("Paris"));
        await(() -> XrayVpnService.status.equals("connected"));
    }

    @Test
    public void failOverPicksAReachableServerOtherThanTheCurrentOne() throws Exception {
        connect("Berlin");
        // With no fallback file, or an empty one, there is nothing to switch to.
        assertFalse(service.switchToFastestServer()); // no fallback file
        writeFallback();
        assertFalse(service.switchToFastestServer());

        // Berlin is reachable but current and Rome is unreachable, so Paris is the only choice.
        writeFallback("Berlin", server(listeningPort()), "Rome", server(closedPort()),
                "Paris", server(listeningPort()));
        assertTrue(service.switchToFastestServer());
        assertEquals("Paris", XrayVpnService.currentServer);
        // The new server is saved too, so a system restart reconnects to Paris.
        assertEquals("Paris", XrayBridge.loadSavedServer(service).name);
        // Notification 2 announces the switch, apart from the foreground notification 1.
        Notification notice = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals("Переключились на Paris", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void newDefaultNetworkRestartsTheCore() throws Exception {
        connect("Berlin");
        DefaultNetworkCallback callback = service.networkCallback;
        // The first network after the connect is only recorded; with no restart there is still one
        // tun after a pause.
        callback.onAvailable(ShadowNetwork.newInstance(100));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(1, ShadowTun.established);

        // A different network posts the network task, which restarts the core on a new thread; a
        // second tun shows the restart.
        callback.onAvailable(ShadowNetwork.newInstance(101));
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> ShadowTun.established == 2 && XrayVpnService.status.equals("connected"));
        // The latest network is kept as the underlying one.
        assertEquals(ShadowNetwork.newInstance(101), service.underlyingNetwork);
    }

    @Test
    public void formatBytesAtItsThresholds() {
        // Below 1024 the count is printed as it is; 1536 shows as 1 КБ with no fraction; 1572864
        // is 1.5 MiB, shown with one decimal and a comma; 2684354560 is 2.5 GiB, shown with two
        // decimals.
        assertEquals("1023 Б", XrayVpnService.formatBytes(1023));
        assertEquals("1 КБ", XrayVpnService.formatBytes(1536));
        assertEquals("1,5 МБ", XrayVpnService.formatBytes(1572864));
        assertEquals("2,50 ГБ", XrayVpnService.formatBytes(5L * 512 * 1024 * 1024));
    }

    @Test
    public void activityShowsTheServiceState() {
        // The shared state is set before the activity is built, so its onResume reads these
        // values.
        XrayBridge.setStatus("error", "нет разрешения на VPN");
        XrayVpnService.currentServer = "Berlin";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's content holds only the TextView it set.
        assertEquals("error\nBerlin\nнет разрешения на VPN", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
