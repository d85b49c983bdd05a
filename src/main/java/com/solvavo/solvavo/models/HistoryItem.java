/*
 * Holds one account history entry for display, with optional VAT breakdown data nested inside it.
 * A HistoryItem carries string-typed amount, status and timestamp values plus a free-form details
 * map. VAT data is attached afterwards through setVatDetails, since neither constructor takes it.
 * VatDetails groups the total, the discount data and a list of VatItemEntry lines, and its getters
 * build dollar strings with Locale.US whenever a preformatted string is missing. hasVat ties the
 * two levels together: it is true only when VatDetails is set and holds at least one item.
 */
package com.solvavo.solvavo.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryItem {

    /**
     * VAT summary for one history entry. Its four public constructors chain from fewest to most
     * arguments, each filling defaults for the fields it omits, so only the 15-argument form
     * assigns fields. Only discountExpired and discountStatus can change after construction.
     */
    public static class VatDetails {
        private double totalVat;
        private String totalVatFormatted;
        private String sentAt;
        /**
         * Starts as an empty list, so getItems and hasItems see a list even when a constructor is
         * given null items.
         */
        private List<VatItemEntry> items = new ArrayList<>();

        private boolean hasDiscount;
        private String discountValueFormatted;
        private double discountAmount;
        private String discountAmountFormatted;
        private String discountPurpose;
        private String discountExpiresAt;
        private String discountValidUntilFormatted;
        private boolean discountExpired;
        private String discountStatus;
        private double vatPayable;
        private String vatPayableFormatted;

        /**
         * Builds a record with no discount: hasDiscount is false, there are no discount strings
         * and the amount is zero. The payable number and text are copied from the total, so
         * vatPayable equals totalVat.
         */
        public VatDetails(double totalVat, String totalVatFormatted, String sentAt, List<VatItemEntry> items) {
            this(totalVat, totalVatFormatted, sentAt, items, false, null, 0, null, null, totalVat, totalVatFormatted);
        }

        public double getDiscountAmount() {
            return discountAmount;
        }

        public String getDiscountAmountFormatted() {
            // Locale.US keeps a dot as the decimal separator; with no preformatted text, an amount
            // of 3 gives "-$3.00".
            return discountAmountFormatted != null ? discountAmountFormatted : String.format(Locale.US, "-$%.2f", discountAmount);
        }

        public String getDiscountExpiresAt() {
            return discountExpiresAt;
        }

        public String getDiscountPurpose() {
            return discountPurpose;
        }

        public String getDiscountStatus() {
            // A stored status wins. The shorter constructors always store "active" or "none", so
            // the fallbacks below apply only after the 15-argument form or setDiscountStatus
            // receives null. An expired flag then outranks hasDiscount.
            if (discountStatus != null) return discountStatus;
            if (discountExpired) return "expired";
            return hasDiscount ? "active" : "none";
        }

        public String getDiscountValidUntilFormatted() {
            // Null becomes an empty string here and in getDiscountValueFormatted.
            return discountValidUntilFormatted != null ? discountValidUntilFormatted : "";
        }

        public String getDiscountValueFormatted() {
            return discountValueFormatted != null ? discountValueFormatted : "";
        }

        public List<VatItemEntry> getItems() {
            return items;
        }

        public String getSentAt() {
            return sentAt;
        }

        public double getTotalVat() {
            return totalVat;
        }

        public String getTotalVatFormatted() {
            // With no preformatted text, a total of 12.5 gives "$12.50".
            return totalVatFormatted != null ? totalVatFormatted : String.format(Locale.US, "$%.2f", totalVat);
        }

        public double getVatPayable() {
            return vatPayable;
        }

        public String getVatPayableFormatted() {
            // Without its own text, the payable amount is shown as the total's text, either
            // preformatted or built from totalVat. The vatPayable number itself is not formatted
            // here.
            if (vatPayableFormatted != null) return vatPayableFormatted;
            return getTotalVatFormatted();
        }

        public boolean hasDiscount() {
            return hasDiscount;
        }

        public boolean hasItems() {
            // Checks for null as well as emptiness.
            return items != null && !items.isEmpty();
        }

        public boolean isDiscountExpired() {
            return discountExpired;
        }

        public void setDiscountExpired(boolean discountExpired) {
            this.discountExpired = discountExpired;
        }

        public void setDiscountStatus(String discountStatus) {
            this.discountStatus = discountStatus;
        }

        /**
         * Discount form without expiry data: passes null for both the expiry timestamp and the
         * valid-until text.
         */
        public VatDetails(double totalVat, String totalVatFormatted, String sentAt, List<VatItemEntry> items,
                        boolean hasDiscount, String discountValueFormatted, double discountAmount,
                        String discountAmountFormatted, String discountPurpose,
                        double vatPayable, String vatPayableFormatted) {
            this(totalVat, totalVatFormatted, sentAt, items, hasDiscount, discountValueFormatted,
                    discountAmount, discountAmountFormatted, discountPurpose, null, null,
                    vatPayable, vatPayableFormatted);
        }

        /**
         * Adds expiry data but always marks the discount as not expired. It derives the status
         * from hasDiscount: "active" when true, "none" when false.
         */
        public VatDetails(double totalVat, String totalVatFormatted, String sentAt, List<VatItemEntry> items,
                        boolean hasDiscount, String discountValueFormatted, double discountAmount,
                        String discountAmountFormatted, String discountPurpose,
                        String discountExpiresAt, String discountValidUntilFormatted,
                        double vatPayable, String vatPayableFormatted) {
            this(totalVat, totalVatFormatted, sentAt, items, hasDiscount, discountValueFormatted,
                    discountAmount, discountAmountFormatted, discountPurpose, discountExpiresAt,
                    discountValidUntilFormatted, false, hasDiscount ? "active" : "none",
                    vatPayable, vatPayableFormatted);
        }

        /**
         * Full constructor, where every other constructor ends. discountStatus may be null here,
         * in which case getDiscountStatus derives it.
         */
        public VatDetails(double totalVat, String totalVatFormatted, String sentAt, List<VatItemEntry> items,
                        boolean hasDiscount, String discountValueFormatted, double discountAmount,
                        String discountAmountFormatted, String discountPurpose,
                        String discountExpiresAt, String discountValidUntilFormatted,
                        boolean discountExpired, String discountStatus,
                        double vatPayable, String vatPayableFormatted) {
            this.totalVat = totalVat;
            this.totalVatFormatted = totalVatFormatted;
            this.sentAt = sentAt;
            // A null list keeps the empty default. A non-null list is stored as the same
            // reference, so later changes made by the caller show through getItems.
            if (items != null) this.items = items;
            this.hasDiscount = hasDiscount;
            this.discountValueFormatted = discountValueFormatted;
            this.discountAmount = discountAmount;
            this.discountAmountFormatted = discountAmountFormatted;
            this.discountPurpose = discountPurpose;
            this.discountExpiresAt = discountExpiresAt;
            this.discountValidUntilFormatted = discountValidUntilFormatted;
            this.discountExpired = discountExpired;
            this.discountStatus = discountStatus;
            this.vatPayable = vatPayable;
            this.vatPayableFormatted = vatPayableFormatted;
        }
    }

    /**
     * One VAT or charge line inside VatDetails. It has no setters, and its getters substitute
     * defaults for missing text.
     */
    public static class VatItemEntry {
        private String name;
        private String purpose;
        private double rate;
        private String rateFormatted;
        private double calculatedAmount;
        private String amountFormatted;

        public VatItemEntry(String name, String purpose, double rate, String rateFormatted, double calculatedAmount, String amountFormatted) {
            this.name = name;
            this.purpose = purpose;
            this.rate = rate;
            this.rateFormatted = rateFormatted;
            this.calculatedAmount = calculatedAmount;
            this.amountFormatted = amountFormatted;
        }

        public String getAmountFormatted() {
            // Without preformatted text, 4.2 gives "$4.20" using US formatting.
            return amountFormatted != null ? amountFormatted : String.format(Locale.US, "$%.2f", calculatedAmount);
        }

        public double getCalculatedAmount() {
            return calculatedAmount;
        }

        public String getName() {
            // A null name shows as the generic label "VAT / Charge".
            return name != null ? name : "VAT / Charge";
        }

        public String getPurpose() {
            return purpose;
        }

        public double getRate() {
            return rate;
        }

        public String getRateFormatted() {
            // Without preformatted text, the double is concatenated as is, so 7.5 gives "7.5%" and
            // 5 gives "5.0%"; no rounding is applied.
            return rateFormatted != null ? rateFormatted : rate + "%";
        }
    }

    private int id;
    private String historyType;
    private String amount;
    private String currency;
    private String status;
    private String createdAt;
    private Map<String, String> details;
    private VatDetails vatDetails;

    /**
     * Shorter form that fixes the currency to "USD". vatDetails stays null until setVatDetails is
     * called.
     */
    public HistoryItem(int id, String historyType, String amount, String status, String createdAt, Map<String, String> details) {
        this.id = id;
        this.historyType = historyType;
        this.amount = amount;
        this.currency = "USD";
        this.status = status;
        this.createdAt = createdAt;
        this.details = details;
    }

    /**
     * Same as the six-argument form, but it stores the currency as given, including null.
     */
    public HistoryItem(int id, String historyType, String amount, String currency, String status, String createdAt, Map<String, String> details) {
        this.id = id;
        this.historyType = historyType;
        this.amount = amount;
        this.currency = currency;
        this.status = status;
        this.createdAt = createdAt;
        this.details = details;
    }

    public String getAmount() {
        return amount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCurrency() {
        return currency;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public String getHistoryType() {
        return historyType;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public VatDetails getVatDetails() {
        return vatDetails;
    }

    /**
     * True only when VatDetails is attached and has at least one item. A VatDetails with a total
     * but an empty list counts as no VAT.
     */
    public boolean hasVat() {
        return vatDetails != null && vatDetails.hasItems();
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDetails(Map<String, String> details) {
        this.details = details;
    }

    public void setHistoryType(String historyType) {
        this.historyType = historyType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVatDetails(VatDetails vatDetails) {
        this.vatDetails = vatDetails;
    }

    @Override
    public String toString() {
        // Reports hasVat instead of the VAT data, so nested VatDetails content is not printed.
        return "HistoryItem{" +
                "id=" + id +
                ", historyType='" + historyType + '\'' +
                ", amount='" + amount + '\'' +
                ", currency='" + currency + '\'' +
                ", status='" + status + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", details=" + details +
                ", hasVat=" + hasVat() +
                '}';
    }
}
