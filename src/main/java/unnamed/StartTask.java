package unnamed;

import com.selnodor.axk_client.XrayVpnService;

/** Connects the service with a saved server. */
public final class StartTask implements Runnable {

    private final XrayVpnService service;
    private final ServerEntry entry;

    public StartTask(int unused, XrayVpnService service, ServerEntry entry) {
        this.service = service;
        this.entry = entry;
    }

    @Override
    public void run() {
        service.startVpn(entry.config);
    }
}
