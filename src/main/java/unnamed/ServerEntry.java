package unnamed;

/** A server the service can connect to: its name and its Xray JSON config. */
public final class ServerEntry {

    public final String name;
    public final String config;

    public ServerEntry(String name, String config) {
        this.name = name;
        this.config = config;
    }
}
