package handlers;

import android.view.View;

import com.solvavo.solvavo.screens.Mega5dBuyTicketActivity;

/**
 * Taps of the buy-ticket screen: a digit of the pad (mode 0) goes into the selected slot and, with
 * autoPick, the next empty slot is selected; a slot (mode 1, or its frame, mode 2) is selected,
 * and tapping the selected slot again empties it.
 */
public final class NumberClickListener implements View.OnClickListener {
    private final Mega5dBuyTicketActivity screen;
    private final int index;
    private final int mode;

    public NumberClickListener(Mega5dBuyTicketActivity screen, int index, int mode) {
        this.screen = screen;
        this.index = index;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        String[] slots = screen.selectedNumbers;
        if (mode == 0) {
            slots[screen.selectedIndex] = String.valueOf(index);
            if (screen.autoPick) {
                for (int step = 1; step <= slots.length; step++) {
                    int next = (screen.selectedIndex + step) % slots.length;
                    if (slots[next].isEmpty()) {
                        screen.selectedIndex = next;
                        break;
                    }
                }
            }
        } else {
            if (screen.selectedIndex == index) {
                slots[index] = "";
            }
            screen.selectedIndex = index;
        }
        screen.updateSelection();
    }
}
