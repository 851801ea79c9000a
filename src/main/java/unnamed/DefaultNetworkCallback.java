/*
 * Mirrors the system's default network into the service: each network that becomes available is
 * made the service's underlying network. A switch from one known network to a different one posts
 * the service's network task to its handler. Losing any network other than the current one changes
 * nothing.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import com.selnodor.axk_client.XrayVpnService;

/** Follows the default network the tunnel runs over. */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

    private final XrayVpnService service;

    public DefaultNetworkCallback(XrayVpnService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        Network previous = service.underlyingNetwork;
        service.underlyingNetwork = network;
        service.setUnderlyingNetworks(new Network[]{network});
        // The first network after a connect (previous null) starts no restart; only a real change
        // does, such as network 100 followed by 101.
        if (previous != null && !previous.equals(network)) {
            service.handler.post(service.networkTask);
        }
    }

    @Override
    public void onLost(Network network) {
        if (network.equals(service.underlyingNetwork)) {
            service.underlyingNetwork = null;
            service.setUnderlyingNetworks(null);
        }
    }
}
