package unnamed;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilders {

    /** A builder on the "vpn" channel that the service creates. */
    public static Notification.Builder create(Context context) {
        return new Notification.Builder(context, "vpn");
    }
}
