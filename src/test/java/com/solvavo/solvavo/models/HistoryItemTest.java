/*
 * Checks the formatting fallbacks of a history item's VAT details and VAT entries, and the order
 * in which the discount status is chosen.
 */
package com.solvavo.solvavo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class HistoryItemTest {

    @Test
    public void vatTextFallsBackToFormattedAmounts() {
        // The entry has no name and no formatted values, so a generic VAT label is expected, and
        // the raw 7.0 and 3 come back as 7.0% and $3.00.
        HistoryItem.VatItemEntry entry = new HistoryItem.VatItemEntry(null, "fee", 7.0, null, 3, null);
        HistoryItem.VatDetails vat = new HistoryItem.VatDetails(12.5, null, "now",
                Collections.singletonList(entry), true, null, 2, null, "promo", 10.5, null);
        // No currency is passed, so USD is expected, and hasVat stays false until VAT details are
        // attached.
        HistoryItem item = new HistoryItem(1, "deposit", "100", "done", "today", null);
        assertEquals("USD", item.getCurrency());
        assertFalse(item.hasVat());
        item.setVatDetails(vat);
        assertTrue(item.hasVat());

        // With no formatted total given, 12.5 is expected as $12.50 for both the total and the
        // payable amount, and the discount text is shown as negative.
        assertEquals("$12.50", vat.getTotalVatFormatted());
        assertEquals("$12.50", vat.getVatPayableFormatted());
        assertEquals("-$2.00", vat.getDiscountAmountFormatted());
        assertEquals("active", vat.getDiscountStatus());
        assertEquals("VAT / Charge", entry.getName());
        assertEquals("7.0%", entry.getRateFormatted());
        assertEquals("$3.00", entry.getAmountFormatted());
    }

    @Test
    public void discountStatusPrefersTheExplicitStatusOverTheExpiredFlag() {
        // The four-argument constructor gives the status none, and that explicit status still wins
        // after the expired flag is set; only once the status is cleared to null does the flag
        // yield expired.
        HistoryItem.VatDetails vat = new HistoryItem.VatDetails(1, "$1", "now", null);
        assertEquals("none", vat.getDiscountStatus());
        vat.setDiscountExpired(true);
        assertEquals("none", vat.getDiscountStatus());
        vat.setDiscountStatus(null);
        assertEquals("expired", vat.getDiscountStatus());
        assertFalse(vat.hasItems());
    }
}
