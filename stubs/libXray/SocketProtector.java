/*
 * Part of the stand-in for the Xray core (see LibXray). The core hands a socket's fd to this
 * before it dials DNS, so the VPN can keep that socket out of its own tunnel.
 */
package libXray;

public interface SocketProtector {

    boolean protect(int fd);
}
