/*
 * Holds one feed post and turns raw counts and text into display values. Most fields are plain
 * properties, but several getters and setters normalise input. For the formatted counts, the draw
 * id and the user's reaction, the literal text "null" in any case is treated as absent. When no
 * preformatted count is stored, formatNumber builds compact K and M strings. Image counts fall
 * back from stored values to the image list, and isMega5dLive and isNativeAd classify a post from
 * postType, drawId and postId.
 */
package com.solvavo.solvavo.models;

import java.util.List;
import java.util.Locale;

public class Post {
    private int id;
    private String postId;
    private String drawId;
    private String name;
    private String profile;
    private String caption;
    private String postImage;
    private String isVerified;
    private String watermark;
    private String upload_time;
    private String created_at;
    private String status;
    private String postType;

    // CTA fields
    private String ctaText;

    // Reaction fields
    private long reactionsCount;
    private List<String> topReactions;

    // View count field
    private long viewsCount;

    /**
     * Preformatted reaction text. Null means getFormattedReactionCount computes the text from
     * reactionsCount.
     */
    private String formattedReactionCount;

    // Preformatted view count
    private String formattedViewCount;

    // Multi-image fields
    private List<String> images;
    /**
     * Stored total; a value of 0 makes getTotalImageCount derive it.
     */
    private int totalImageCount;
    private int realImageCount;
    private int extraImageCount;

    private boolean isLive;

    private String customAdCode;

    // Current user's reaction on this post (null if none)
    private String userReaction;

    /**
     * Examples: 999 gives "999", 1500 gives "1.5K", 2000 gives "2K" because a trailing ".0" is
     * removed, 999_950 (which rounds to 1000.0K) gives "1M", and 1_200_000 gives "1.2M". Negative
     * values are returned unchanged.
     */
    public static String formatNumber(long count) {
        // Both branches use Locale.US so the decimal mark is a dot, which the "\\.0M$" and
        // "\\.0K$" patterns need in order to match. For example, 2_500_000 gives "2.5M", and
        // nothing is stripped.
        if (count >= 999_950L) {
            return String.format(Locale.US, "%.1fM", count / 1_000_000.0).replaceAll("\\.0M$", "M");
        } else if (count >= 1_000L) {
            return String.format(Locale.US, "%.1fK", count / 1_000.0).replaceAll("\\.0K$", "K");
        }
        return String.valueOf(count);
    }

    // ==========================================
    // GETTERS & SETTERS
    // ==========================================

    public String getCaption() {
        return caption;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getCtaText() {
        return ctaText;
    }

    public String getCustomAdCode() {
        return customAdCode;
    }

    public String getDrawId() {
        return drawId;
    }

    public int getExtraImageCount() {
        return extraImageCount;
    }

    public String getFormattedReactionCount() {
        // Uses the stored text unless it is missing or the literal "null". Otherwise it formats
        // reactionsCount locally, so 12_300 gives "12.3K".
        if (formattedReactionCount != null && !"null".equalsIgnoreCase(formattedReactionCount)) {
            return formattedReactionCount;
        }
        return formatNumber(reactionsCount);
    }

    // Returns the preformatted view count, falls back to local format
    public String getFormattedViewCount() {
        // setViewsCount does not clamp, so a negative view count reaches formatNumber and is shown
        // as its plain number.
        if (formattedViewCount != null && !"null".equalsIgnoreCase(formattedViewCount)) {
            return formattedViewCount;
        }
        return formatNumber(viewsCount);
    }

    public int getId() {
        return id;
    }

    public List<String> getImages() {
        return images;
    }

    public String getIsVerified() {
        return isVerified;
    }

    public String getName() {
        return name;
    }

    public String getPostId() {
        return postId;
    }

    public String getPostImage() {
        return postImage;
    }

    public String getPostType() {
        return postType;
    }

    public String getProfile() {
        return profile;
    }

    public long getReactionsCount() {
        return reactionsCount;
    }

    public int getRealImageCount() {
        // Fall back to the image list size when no count was set
        if (realImageCount > 0) return realImageCount;
        // A stored count of 0 or below is treated as unset. With no image list either, the result
        // is 0.
        return images != null ? images.size() : 0;
    }

    public String getStatus() {
        return status;
    }

    public List<String> getTopReactions() {
        return topReactions;
    }

    public int getTotalImageCount() {
        // Fall back to real + extra if total was stored as 0
        if (totalImageCount > 0) return totalImageCount;
        // For example, a total of 0, no stored real count, three images in the list and an extra
        // count of 2 gives 5.
        return getRealImageCount() + extraImageCount;
    }

    public String getUpload_time() {
        return upload_time;
    }

    public String getUserReaction() {
        // Returns null when there is no reaction, so callers compare against null rather than the
        // words "null" or "none".
        return ("null".equalsIgnoreCase(userReaction) || "none".equalsIgnoreCase(userReaction))
                ? null : userReaction;
    }

    public long getViewsCount() {
        return viewsCount;
    }

    public String getWatermark() {
        return watermark;
    }

    public boolean isLive() {
        return isLive;
    }

    // True when postType is mega5d_live, a drawId is present, or postId starts with "mega5d_".
    // Native ads never match.
    public boolean isMega5dLive() {
        // Checked first, so a native ad that carries a draw id or a mega5d_ post id still returns
        // false.
        if (isNativeAd()) return false;
        if ("mega5d_live".equalsIgnoreCase(postType)) return true;
        // An empty draw id, or the literal text "null", does not count as present.
        if (drawId != null && !drawId.isEmpty() && !"null".equalsIgnoreCase(drawId)) return true;
        // The prefix check is case-sensitive, unlike the postType comparison above.
        return postId != null && postId.startsWith("mega5d_");
    }

    public boolean isNativeAd() {
        // Case-insensitive, so "NATIVE_AD" also matches.
        return "native_ad".equalsIgnoreCase(postType);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public void setCustomAdCode(String customAdCode) {
        this.customAdCode = customAdCode;
    }

    public void setDrawId(String drawId) {
        this.drawId = drawId;
    }

    public void setExtraImageCount(int extraImageCount) {
        this.extraImageCount = extraImageCount;
    }

    public void setFormattedReactionCount(String formattedReactionCount) {
        // Stores null for a missing value or for "null" in any case, so the getter falls back to
        // formatNumber(reactionsCount).
        if (formattedReactionCount == null || "null".equalsIgnoreCase(formattedReactionCount)) {
            this.formattedReactionCount = null;
        } else {
            this.formattedReactionCount = formattedReactionCount;
        }
    }

    // Setter for the preformatted view count
    public void setFormattedViewCount(String formattedViewCount) {
        // Same rule as the reaction count: null or "NULL" leaves the getter to format viewsCount.
        if (formattedViewCount == null || "null".equalsIgnoreCase(formattedViewCount)) {
            this.formattedViewCount = null;
        } else {
            this.formattedViewCount = formattedViewCount;
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setIsVerified(String isVerified) {
        this.isVerified = isVerified;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setPostImage(String postImage) {
        this.postImage = postImage;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public void setReactionsCount(long reactionsCount) {
        // Negative counts are clamped to 0, so -5 is stored as 0 and formats as "0".
        this.reactionsCount = Math.max(0, reactionsCount);
    }

    public void setRealImageCount(int realImageCount) {
        this.realImageCount = realImageCount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTopReactions(List<String> topReactions) {
        this.topReactions = topReactions;
    }

    public void setTotalImageCount(int totalImageCount) {
        this.totalImageCount = totalImageCount;
    }

    public void setUpload_time(String upload_time) {
        this.upload_time = upload_time;
    }

    public void setUserReaction(String userReaction) {
        // Whitespace-only input is also treated as no reaction.
        if (userReaction == null || "null".equalsIgnoreCase(userReaction)
                || "none".equalsIgnoreCase(userReaction) || userReaction.trim().isEmpty()) {
            this.userReaction = null;
        } else {
            // Trims and lowercases with Locale.US, so " Like " is stored as "like".
            this.userReaction = userReaction.trim().toLowerCase(Locale.US);
        }
    }

    // Setter for viewsCount
    public void setViewsCount(long viewsCount) {
        this.viewsCount = viewsCount;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }
}
