package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvavo.solvavo.screens.Mega5dBuyTicketActivity;
import com.solvavo.solvavo.screens.Mega5dMyTicketsActivity;

/**
 * Receiver shared by several screens; the selector tells which job it runs. 6 and 7: the unread
 * count changed, so the buy-ticket (6) or my-tickets (7) screen redraws its badge.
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
        }
    }
}
