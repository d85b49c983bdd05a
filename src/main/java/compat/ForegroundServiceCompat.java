/*
 * Promotes a service to the foreground with typed startForeground calls, using either the
 * phone-call type alone or phone call plus microphone. The two startPhoneCall helpers always use
 * CALL_NOTIFICATION_ID, so repeated calls update one notification rather than adding more.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** startForeground with the call's service types (API 29 and later). */
public final class ForegroundServiceCompat {
    /** The support call's notification id. */
    private static final int CALL_NOTIFICATION_ID = 101;

    private ForegroundServiceCompat() {
    }

    public static void startPhoneCall(Service service, Notification notification) {
        startWithPhoneCall(service, CALL_NOTIFICATION_ID, notification);
    }

    public static void startPhoneCallMicrophone(Service service, Notification notification) {
        startWithPhoneMicrophone(service, CALL_NOTIFICATION_ID, notification);
    }

    public static void startWithPhoneCall(Service service, int id, Notification notification) {
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
    }

    public static void startWithPhoneMicrophone(Service service, int id, Notification notification) {
        // The type constants are bit flags; ORing them declares both types for the one
        // notification.
        service.startForeground(id, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
