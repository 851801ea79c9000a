/*
 * A Runnable that calls startVpn on the given service with one config string, so a connect can run
 * on a thread of its own.
 */
package unnamed;

import com.selnodor.axk_client.XrayVpnService;

/** Connects the service with a server config. */
public final class ConfigStartTask implements Runnable {

    private final XrayVpnService service;
    private final String config;

    public ConfigStartTask(XrayVpnService service, String config) {
        this.service = service;
        this.config = config;
    }

    @Override
    public void run() {
        service.startVpn(config);
    }
}
