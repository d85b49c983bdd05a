package callsupport;

/**
 * The support call's state as the notification service reads it (voip.CallManager keeps it in
 * step; 2 and 3 mean the call was answered). Read and written under this class's lock.
 */
public final class CallStateMirror {
    public static int callState;

    private CallStateMirror() {
    }
}
