package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvavo.solvavo.screens.Mega5dBuyTicketActivity;
import com.solvavo.solvavo.screens.Mega5dMyTicketsActivity;
import com.solvavo.solvavo.screens.WorkerCallActivity;
import com.solvavo.solvavo.screens.WorkerIncomingCallActivity;

/**
 * Receiver shared by several screens; the selector tells which job it runs. 6 and 7: the unread
 * count changed, so the buy-ticket (6) or my-tickets (7) screen redraws its badge. 8 and 9: a
 * worker call was hung up (ACTION_HANGUP_WORKER), so its call screen (8) or ring screen (9) closes;
 * a hangup naming another call is ignored.
 */
public final class CallEndReceiver extends BroadcastReceiver {
    private final int selector;
    private final Object target;

    public CallEndReceiver(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (selector == 6) {
            Mega5dBuyTicketActivity screen = (Mega5dBuyTicketActivity) target;
            screen.unreadCount = screen.apiClient.getUnreadCount();
            screen.updateUnreadBadge();
        } else if (selector == 7) {
            Mega5dMyTicketsActivity screen = (Mega5dMyTicketsActivity) target;
            screen.unreadCount = screen.sessionManager.getUnreadCount();
            screen.updateBadge();
        } else if (selector == 8) {
            WorkerCallActivity screen = (WorkerCallActivity) target;
            if (sameCall(intent, screen.callId)) {
                screen.finish();
            }
        } else if (selector == 9) {
            WorkerIncomingCallActivity screen = (WorkerIncomingCallActivity) target;
            if (sameCall(intent, screen.callId)) {
                screen.stopRinger("HANGUP");
                screen.finish();
            }
        }
    }

    private static boolean sameCall(Intent intent, String callId) {
        String hungUp = intent.getStringExtra("call_id");
        return hungUp == null || callId == null || hungUp.equals(callId);
    }
}
