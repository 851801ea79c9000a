/*
 * Samples the app uid's byte counters once a second on the service's handler. Each sample, minus
 * the previous one, gives the per-second speeds; minus the base values, it gives the session
 * totals. While the status is "connected" it redraws notification 1 with the new figures, then
 * posts itself again a second later.
 */
package unnamed;

import android.app.NotificationManager;
import android.net.TrafficStats;

import com.selnodor.axk_client.XrayVpnService;

/** One tick of the live traffic figures; it posts itself again a second later. */
public final class TrafficPollTask implements Runnable {

    private final XrayVpnService service;

    public TrafficPollTask(XrayVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        int uid = android.os.Process.myUid();
        // TrafficStats returns a negative value when the counter is unavailable.
        long rx = Math.max(0, TrafficStats.getUidRxBytes(uid));
        long tx = Math.max(0, TrafficStats.getUidTxBytes(uid));
        // With lastRxBytes 5000 and a new reading of 7048, the speed for this one-second tick is
        // 2048 bytes; Math.max keeps a counter that drops below the last sample from showing as
        // negative.
        XrayVpnService.downloadSpeed = Math.max(0, rx - service.lastRxBytes);
        XrayVpnService.uploadSpeed = Math.max(0, tx - service.lastTxBytes);
        XrayVpnService.totalDownloadBytes = Math.max(0, rx - service.baseRxBytes);
        XrayVpnService.totalUploadBytes = Math.max(0, tx - service.baseTxBytes);
        service.lastRxBytes = rx;
        service.lastTxBytes = tx;
        // Counts finished ticks, so a test can tell how many ran, e.g. 2 after two idled seconds.
        service.tickCount++;
        if (XrayVpnService.status.equals("connected")) {
            service.getSystemService(NotificationManager.class)
                    .notify(1, service.buildNotification(XrayVpnService.currentServer));
        }
        service.handler.postDelayed(this, 1000);
    }
}
