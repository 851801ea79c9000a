/*
 * Holds a ConfigStartTask built at construction from a ServerEntry's config; running it starts the
 * VPN with that config, and the entry's name goes unused.
 */
package unnamed;

import com.selnodor.axk_client.XrayVpnService;

/** Connects the service with a saved server. */
public final class StartTask implements Runnable {

    private final ConfigStartTask start;

    public StartTask(XrayVpnService service, ServerEntry entry) {
        this.start = new ConfigStartTask(service, entry.config);
    }

    @Override
    public void run() {
        start.run();
    }
}
