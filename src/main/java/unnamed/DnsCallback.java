package unnamed;

import android.net.VpnService;

import libXray.SocketProtector;

/** Keeps the core's DNS sockets out of the tunnel, so they do not loop back into it. */
public final class DnsCallback implements SocketProtector {

    private final VpnService service;

    public DnsCallback(VpnService service) {
        this.service = service;
    }

    @Override
    public boolean protect(int fd) {
        return service.protect(fd);
    }
}
