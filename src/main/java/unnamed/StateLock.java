package unnamed;

/** The monitor that XrayBridge.setStatus holds while it sets the status and message. */
public final class StateLock {
}
