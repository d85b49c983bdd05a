/*
 * Describes one ad placement as a value that cannot change, built through a nested builder. The
 * builder requires an id and format and defaults the rest: network CUSTOM_SCRIPT, weight 1, timer
 * 0, plus fallback CTA and sponsored labels. Content may come from an HTML script, a direct URL or
 * native fields, and the has* checks report which of these are non-blank. Identity rests on the id
 * alone, so equals and hashCode treat two placements with the same id as equal even when every
 * other field differs.
 */
package com.ralrovik.adsdk;

import java.util.Objects;

/** 
 * Individual Ad Placement Unit, identified by its id.
 */
public class AhmPlacement {

    private final String id;
    private final AhmAdNetwork network;
    private final AhmAdFormat format;
    private final String htmlScript;
    private final String directUrl;
    private final int weight;
    private final int timerSeconds;
    private final String nativeTitle;
    private final String nativeDescription;
    private final String nativeImageUrl;
    private final String nativeIconUrl;
    private final String nativeCtaText;
    private final String sponsoredLabel;

    public static class Builder {
        private final String id;
        private final AhmAdFormat format;
        private AhmAdNetwork network = AhmAdNetwork.CUSTOM_SCRIPT;
        private String htmlScript;
        private String directUrl;
        private int weight = 1;
        private int timerSeconds = 0;
        private String nativeTitle;
        private String nativeDescription;
        private String nativeImageUrl;
        private String nativeIconUrl;
        private String nativeCtaText = "Learn More";
        private String sponsoredLabel = "Sponsored";

        /**
         * The id and format are mandatory and fail fast with NullPointerException when the builder
         * is created. A blank id is not rejected.
         */
        public Builder(String id, AhmAdFormat format) {
            this.id = Objects.requireNonNull(id, "Placement id cannot be null");
            this.format = Objects.requireNonNull(format, "Placement format cannot be null");
        }

        /**
         * A null network is rejected here, unlike the string setters, which accept null.
         */
        public Builder network(AhmAdNetwork network) {
            this.network = Objects.requireNonNull(network, "network cannot be null");
            return this;
        }

        public Builder htmlScript(String htmlScript) {
            this.htmlScript = htmlScript;
            return this;
        }

        public Builder directUrl(String url) {
            this.directUrl = url;
            return this;
        }

        /**
         * Clamps at set time, so weight(0) or weight(-5) stores 1.
         */
        public Builder weight(int weight) {
            this.weight = Math.max(1, weight);
            return this;
        }

        /**
         * Negative seconds become 0, and zero itself is allowed, unlike the config timers that
         * floor at 1.
         */
        public Builder timerSeconds(int seconds) {
            this.timerSeconds = Math.max(0, seconds);
            return this;
        }

        public Builder nativeTitle(String title) {
            this.nativeTitle = title;
            return this;
        }

        public Builder nativeDescription(String description) {
            this.nativeDescription = description;
            return this;
        }

        public Builder nativeImageUrl(String url) {
            this.nativeImageUrl = url;
            return this;
        }

        public Builder nativeIconUrl(String url) {
            this.nativeIconUrl = url;
            return this;
        }

        /**
         * Null or blank CTA and sponsored label values are accepted here. The constructor later
         * replaces them with the defaults.
         */
        public Builder nativeCtaText(String text) {
            this.nativeCtaText = text;
            return this;
        }

        public Builder sponsoredLabel(String label) {
            this.sponsoredLabel = label;
            return this;
        }

        public AhmPlacement build() {
            return new AhmPlacement(this);
        }
    }

    /**
     * Strings are kept exactly as given, except the CTA and sponsored label. Those two are trimmed
     * and fall back to their defaults when null or blank, so "  Install " becomes "Install" and "
     * " becomes "Learn More".
     */
    private AhmPlacement(Builder builder) {
        this.id = builder.id;
        this.network = builder.network;
        this.format = builder.format;
        this.htmlScript = builder.htmlScript;
        this.directUrl = builder.directUrl;
        // Repeats the floor applied in weight(), keeping the stored weight at 1 or more.
        this.weight = Math.max(1, builder.weight);
        this.timerSeconds = builder.timerSeconds;
        this.nativeTitle = builder.nativeTitle;
        this.nativeDescription = builder.nativeDescription;
        this.nativeImageUrl = builder.nativeImageUrl;
        this.nativeIconUrl = builder.nativeIconUrl;
        this.nativeCtaText = builder.nativeCtaText == null || builder.nativeCtaText.trim().isEmpty()
                ? "Learn More"
                : builder.nativeCtaText.trim();
        this.sponsoredLabel = builder.sponsoredLabel == null || builder.sponsoredLabel.trim().isEmpty()
                ? "Sponsored"
                : builder.sponsoredLabel.trim();
    }

    public String getId() { return id; }
    public AhmAdNetwork getNetwork() { return network; }
    public AhmAdFormat getFormat() { return format; }
    public String getHtmlScript() { return htmlScript; }
    public String getDirectUrl() { return directUrl; }
    public int getWeight() { return weight; }
    public int getTimerSeconds() { return timerSeconds; }
    public String getNativeTitle() { return nativeTitle; }
    public String getNativeDescription() { return nativeDescription; }
    public String getNativeImageUrl() { return nativeImageUrl; }
    public String getNativeIconUrl() { return nativeIconUrl; }
    public String getNativeCtaText() { return nativeCtaText; }
    public String getSponsoredLabel() { return sponsoredLabel; }

    /**
     * These checks look past whitespace: a script of only spaces counts as absent, even though
     * getHtmlScript still returns it unchanged.
     */
    public boolean hasHtmlScript() { return htmlScript != null && !htmlScript.trim().isEmpty(); }
    public boolean hasDirectUrl() { return directUrl != null && !directUrl.trim().isEmpty(); }
    /**
     * True when any one of title, description, image or icon is non-blank. The CTA and sponsored
     * label are not considered, since the constructor always fills them.
     */
    public boolean hasNativeMetadata() {
        return (nativeTitle != null && !nativeTitle.trim().isEmpty())
                || (nativeDescription != null && !nativeDescription.trim().isEmpty())
                || (nativeImageUrl != null && !nativeImageUrl.trim().isEmpty())
                || (nativeIconUrl != null && !nativeIconUrl.trim().isEmpty());
    }

    /**
     * Compares ids only. The getClass comparison means an instance of a subclass never equals a
     * plain AhmPlacement.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AhmPlacement that = (AhmPlacement) o;
        return Objects.equals(id, that.id);
    }

    /**
     * Hashes only the id to stay consistent with equals. As a result, a hash set keeps just one
     * placement per id.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Leaves out the script, the URLs and most native fields, so the output stays short.
     */
    @Override
    public String toString() {
        return "AhmPlacement{" +
                "id='" + id + '\'' +
                ", network=" + network +
                ", format=" + format +
                ", weight=" + weight +
                ", timerSeconds=" + timerSeconds +
                ", nativeTitle='" + nativeTitle + '\'' +
                ", sponsoredLabel='" + sponsoredLabel + '\'' +
                '}';
    }
}
