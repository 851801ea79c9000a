package unnamed;

import com.selnodor.axk_client.XrayVpnService;

/** The service's background jobs: 0 network change, 1 stop, 2 revoke, 3 watchdog. */
public final class ServiceTask implements Runnable {

    /** How long the core gets after a connect before the first check, and between checks. */
    private static final long CHECK_INTERVAL_MS = 30_000;

    private final XrayVpnService service;
    private final int kind;

    public ServiceTask(XrayVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // A new default network: the core's sockets are bound to the old one, so restart it.
                String config = service.connectedConfig;
                if (config != null) {
                    XrayBridge.log("сеть сменилась — переподключаемся");
                    new Thread(new ConfigStartTask(service, config)).start();
                }
                break;
            }
            case 1:
                service.stopVpn();
                break;
            case 2:
                XrayBridge.log("VPN отозвана: её заняло другое приложение");
                service.stopVpn();
                break;
            case 3:
                watch();
                break;
        }
    }

    /** Checks the connection through the core until interrupted; on a failure, fails over. */
    private void watch() {
        long lastCheck = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(1000);
                long now = System.currentTimeMillis();
                if (now - Math.max(lastCheck, service.connectTime) < CHECK_INTERVAL_MS) continue;
                lastCheck = now;
                if (XrayVpnService.status.equals("connected") && !XrayVpnService.probeProxy()) {
                    service.switchToFastestServer();
                }
            }
        } catch (InterruptedException e) {
            // stopVpn or onDestroy ended the watchdog.
        }
    }
}
