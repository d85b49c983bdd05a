/*
 * Wraps one chat message: plain fields filled by the constructors or setters, plus a metadata JSON
 * string from which most getters derive call, media, payment and verification details. Every
 * metadata-based getter calls getMetadataObj, which re-parses the string on each call and first
 * unwraps string-quoted JSON. It returns null when the text is blank or unparseable, and getters
 * then fall back to fields, message text or built-in defaults. Payment amounts flow through
 * getPaymentAmountUsd, getPaymentAmountBdt and getVerificationAmount, which share the rate from
 * getUsdToBdtRate. Nothing is cached, so setMetadata changes every derived value at once.
 */
package com.solvavo.solvavo.models;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChatMessage {
    /**
     * Read by isPaymentEnabled only when metadata is missing or unparseable. Once metadata parses,
     * the metadata flags decide and this value is ignored.
     */
    private boolean isPaymentEnabled = false;
    /**
     * Reads only metadata avatar_url. A blank value or the literal text null, in any case, yields
     * null. resolvedAvatarUrl is a separate field this method never consults.
     */
    public String getAvatarUrl() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String url = meta.optString("avatar_url", null);
            if (url != null && !url.trim().isEmpty() && !"null".equalsIgnoreCase(url)) {
                return url;
            }
        }

        return null;
    }
    /**
     * With metadata present, caller_id alone decides, giving 0 when absent, even if senderId is
     * numeric. Without metadata, senderId is parsed, and a null or non-numeric id such as "abc"
     * gives 0.
     */
    public int getCallCallerId() {
        JSONObject meta = getMetadataObj();
        if (meta != null) return meta.optInt("caller_id", 0);
        try { return senderId != null ? Integer.parseInt(senderId) : 0; } catch (Exception e) { return 0; }
    }
    /**
     * Text value, empty when missing. getCallDurationSeconds reads a separate numeric key, and
     * neither value is derived from the other.
     */
    public String getCallDuration() {
        JSONObject meta = getMetadataObj();
        if (meta != null) return meta.optString("duration", "");
        return "";
    }
    public int getCallDurationSeconds() {
        JSONObject meta = getMetadataObj();
        if (meta != null) return meta.optInt("duration_seconds", 0);
        return 0;
    }
    /**
     * A non-empty metadata permission_status wins, except that an active status whose
     * sent_timestamp is over ten minutes old becomes expired. With an empty or missing status, age
     * alone decides: sent 3 minutes ago gives expired, 90 seconds ago gives active. No timestamp,
     * or no metadata, gives active.
     */
    public String getCallPermissionStatus() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String status = meta.optString("permission_status");
            long sentTs = meta.optLong("sent_timestamp", 0);
            if ("active".equalsIgnoreCase(status)) {
                // Lock if older than 10 minutes (600000 ms)
                if (sentTs > 0 && (System.currentTimeMillis() - sentTs > 10 * 60 * 1000)) {
                    return "expired";
                }
            }
            // Non-active statuses, such as a stored expired, pass through unchanged whatever the
            // timestamp.
            if (status != null && !status.isEmpty()) return status;
        }
        
        // 2 minutes (120 seconds) from metadata sent_timestamp
        long sentTs = getSentTimestamp();
        if (sentTs > 0) {
            long diff = System.currentTimeMillis() - sentTs;
            if (diff > 120 * 1000) return "expired";
        }
        
        return "active";
    }
    /**
     * Gives 0 when missing. Unlike getCallCallerId, there is no senderId fallback.
     */
    public int getCallReceiverId() {
        JSONObject meta = getMetadataObj();
        if (meta != null) return meta.optInt("receiver_id", 0);
        return 0;
    }
    /**
     * A missing call_status and missing metadata both read as ended.
     */
    public String getCallStatus() {
        JSONObject meta = getMetadataObj();
        if (meta != null) return meta.optString("call_status", "ended");
        return "ended";
    }
    /**
     * Plain values set through the constructors or setters. When set, imageUrl, videoUrl,
     * instructionText and paymentMethodsJson take precedence over the matching metadata keys.
     */
    private String createdAt;

    private String id;
    private String imageUrl;
    private String instructionText;
    private String messageText;
    /**
     * Raw JSON text, possibly string-encoded. It is never parsed on assignment, only when read
     * through getMetadataObj.
     */
    private String metadata;
    private String paymentMethodsJson;
    private String resolvedAvatarUrl;
    private String resolvedSenderName;
    private String roomId;
    private String senderId;
    private String senderType;
    private String status;
    private String videoUrl;

    public ChatMessage() {}
    public String getCreatedAt() {
        return createdAt;
    }
    public String getId() {
        return id;
    }
    /**
     * A non-null imageUrl field is returned as is, even when empty. Only a null field falls back
     * to metadata image_url, where an empty value or the literal null yields null.
     */
    public String getImageUrl() {
        if (imageUrl != null) return imageUrl;
        
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("image_url", null);
            if (val != null && !val.isEmpty() && !"null".equals(val)) return val;
        }
        
        return null; 
    }
    /**
     * Unlike the image and video getters, an empty or literal null field is skipped here, so
     * metadata instruction_text can supply the text.
     */
    public String getInstructionText() {
        if (instructionText != null && !instructionText.isEmpty() && !"null".equals(instructionText)) return instructionText;
        
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("instruction_text", null);
            if (val != null && !val.isEmpty() && !"null".equals(val)) return val;
        }
        
        return null; 
    }
    /**
     * Video wins: when isVideoMessage is true, the video URL is returned even if an image URL also
     * exists.
     */
    public String getMediaUrl() {
        if (isVideoMessage()) return getVideoUrl();
        return getImageUrl();
    }
    public String getMessageText() {
        return messageText;
    }
    public String getMetadata() {
        return metadata;
    }

    /**
     * Returns a fresh JSONObject on each call, or null for null, blank or unparseable text.
     */
    public JSONObject getMetadataObj() {
        if (metadata == null || metadata.trim().isEmpty()) return null;
        try {
            String cleaned = metadata.trim();
            // Handle double-encoded JSON strings (e.g. "{\"type\":...}")
            while (cleaned.startsWith("\"") && cleaned.endsWith("\"") && cleaned.length() > 2) {
                try {
                    Object val = new JSONTokener(cleaned).nextValue();
                    if (val instanceof String) {
                        cleaned = ((String) val).trim();
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }
            // What remains must be a JSON object. A top-level array or plain text throws and falls
            // to the raw-text attempt below.
            return new JSONObject(cleaned);
        } catch (Exception e) {
            // Final fallback
            try { return new JSONObject(metadata); } catch (Exception e2) { return null; }
        }
    }
    /**
     * Order of lookup: amount_bdt first, even if 0. Next comes a positive verification_amount, but
     * only when there is no amount_usd. Otherwise USD is converted. Example with amount_usd 5.99
     * and no rate key: 5.99 × 122.50 = 733.775, rounded half up to 733.78.
     */
    public double getPaymentAmountBdt() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            // If explicitly provided in BDT, use it
            if (meta.has("amount_bdt")) {
                return meta.optDouble("amount_bdt", 0);
            }
            // verification_amount is only used when no amount_usd is present
            if (meta.has("verification_amount") && !meta.has("amount_usd")) {
                // optInt truncates a fractional value, so 750.9 becomes 750.
                int val = meta.optInt("verification_amount", 0);
                if (val > 0) return val; // Assume it is in BDT
            }
        }
        // Fallback to USD conversion
        double usd = getPaymentAmountUsd();
        double rate = getUsdToBdtRate();
        // BigDecimal.valueOf uses each double's shortest decimal text, so the product is exact
        // before rounding to two places.
        return BigDecimal.valueOf(usd).multiply(BigDecimal.valueOf(rate)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
    /**
     * amount_usd is returned whenever the key exists, even as 0. amount and verification_amount
     * count only when positive. verification_amount is treated as BDT and divided by the rate to
     * two places, e.g. 1225 / 122.50 = 10.00.
     */
    public double getPaymentAmountUsd() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            if (meta.has("amount_usd")) {
                return meta.optDouble("amount_usd", 0);
            }
            // Generic 'amount' field
            if (meta.has("amount")) {
                double amt = meta.optDouble("amount", 0);
                if (amt > 0) return amt;
            }
            // Convert BDT verification_amount to USD
            if (meta.has("verification_amount")) {
                int val = meta.optInt("verification_amount", 0);
                if (val > 0) {
                    return BigDecimal.valueOf(val).divide(BigDecimal.valueOf(getUsdToBdtRate()), 2, RoundingMode.HALF_UP).doubleValue();
                }
            }
        }
        // Only the exact type kyc, in any case, maps to 10.00. Every other type, kyc_verification
        // included, gets 5.99.
        String type = getRawVerificationType();
        if ("kyc".equalsIgnoreCase(type)) {
            return 10.00; // KYC is 10 USD ($10.00)
        } else if ("blue_badge".equalsIgnoreCase(type)) {
            return 5.99; // Blue Badge is 5.99 USD
        }
        return 5.99; // Default fallback
    }
    /**
     * A trimmed metadata button_text wins. Otherwise the label follows getRawVerificationType,
     * with kyc_verification grouped with kyc and auto_badge with blue_badge.
     */
    public String getPaymentButtonText() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("button_text", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
        }
        String type = getRawVerificationType();
        if ("kyc".equalsIgnoreCase(type) || "kyc_verification".equalsIgnoreCase(type)) {
            return "Verify KYC";
        } else if ("blue_badge".equalsIgnoreCase(type) || "auto_badge".equalsIgnoreCase(type)) {
            return "Get Blue Badge";
        } else {
            return "Pay Now";
        }
    }
    /**
     * Same lookup order and type grouping as getPaymentButtonText, using the description key.
     */
    public String getPaymentDescription() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("description", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
        }
        String type = getRawVerificationType();
        if ("kyc".equalsIgnoreCase(type) || "kyc_verification".equalsIgnoreCase(type)) {
            return "Verify your account KYC to enhance security.";
        } else if ("blue_badge".equalsIgnoreCase(type) || "auto_badge".equalsIgnoreCase(type)) {
            return "Upgrade your account and activate your Blue Verified Badge.";
        } else {
            return "Complete your payment to activate this service.";
        }
    }
    /**
     * Trimmed icon value, or null when it is missing, blank or the literal null.
     */
    public String getPaymentIcon() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("icon", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
        }
        return null;
    }

    /**
     * logo is preferred. payment_logo is read only when logo is unusable.
     */
    public String getPaymentLogo() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("logo", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
            // Fallback to legacy payment_logo
            val = meta.optString("payment_logo", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
        }
        return null; 
    }
    
    /**
     * paymentMethodsJson wins when it parses as an array. A parse failure is swallowed and
     * metadata payment_methods is tried instead, where a non-array value also ends in null.
     */
    public JSONArray getPaymentMethods() {
        if (paymentMethodsJson != null && !paymentMethodsJson.isEmpty() && !"null".equals(paymentMethodsJson)) {
            try { return new JSONArray(paymentMethodsJson); } catch (Exception ignored) {}
        }
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            try { 
                if (meta.has("payment_methods") && !meta.isNull("payment_methods")) {
                    return meta.getJSONArray("payment_methods"); 
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * payment_reason comes before reason; each is trimmed and skipped when blank or the literal
     * null.
     */
    public String getPaymentReason() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("payment_reason", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
            val = meta.optString("reason", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
        }
        return null;
    }
    /**
     * Always trimmed and lower-cased, so "Verified" and " VERIFIED " both come back as verified.
     * No metadata gives unverified.
     */
    public String getPaymentStatus() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String status = meta.optString("payment_status", "unverified");
            if (status != null) return status.trim().toLowerCase();
            return "unverified";
        }
        return "unverified";
    }
    public String getPaymentSubtitle() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("subtitle", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
        }
        return null;
    }
    /**
     * An explicit title comes first, then a fixed title per known type. Any other type except none
     * or empty is shown with underscores as spaces, e.g. gift_card gives gift card. none or empty
     * gives Payment Request.
     */
    public String getPaymentTitle() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String val = meta.optString("title", null);
            if (val != null && !val.trim().isEmpty() && !"null".equalsIgnoreCase(val)) return val.trim();
        }
        String type = getRawVerificationType();
        if ("kyc".equalsIgnoreCase(type) || "kyc_verification".equalsIgnoreCase(type)) {
            return "KYC Verification";
        } else if ("blue_badge".equalsIgnoreCase(type) || "auto_badge".equalsIgnoreCase(type)) {
            return "Blue Verification";
        } else if ("premium".equalsIgnoreCase(type)) return "Premium Membership";
        else if ("subscription".equalsIgnoreCase(type)) return "Subscription";
        else if ("verification".equalsIgnoreCase(type)) return "Account Verification";
        else if ("custom_payment".equalsIgnoreCase(type) || "custom".equalsIgnoreCase(type)) return "Custom Payment";
        else if ("deposit".equalsIgnoreCase(type)) return "Deposit";
        else if ("other".equalsIgnoreCase(type)) return "Other";
        
        if (type != null && !type.isEmpty() && !"none".equalsIgnoreCase(type)) {
            return type.replace('_', ' ');
        }
        return "Payment Request";
    }
    /**
     * Alias of getRawVerificationType.
     */
    public String getPaymentType() {
        return getRawVerificationType();
    }
    /**
     * payment_type wins unless it is blank or none. Otherwise verification_type is used, trimmed,
     * with none when that key or the metadata is missing. Case is kept, and callers in this class
     * compare case-insensitively.
     */
    public String getRawVerificationType() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String type = meta.optString("payment_type", null);
            if (type != null && !type.trim().isEmpty() && !"none".equalsIgnoreCase(type)) return type.trim();
            type = meta.optString("verification_type", "none");
            if (type != null) return type.trim();
        }
        return "none";
    }
    /**
     * Returns the raw value, neither trimmed nor filtered. A missing key or missing metadata gives
     * null.
     */
    public String getRejectionReason() {
        JSONObject meta = getMetadataObj();
        if (meta != null) return meta.optString("rejection_reason", null);
        return null;
    }
    public String getResolvedAvatarUrl() {
        return resolvedAvatarUrl;
    }
    public String getResolvedSenderName() {
        return resolvedSenderName;
    }
    public String getRoomId() {
        return roomId;
    }
    public String getSenderId() {
        return senderId;
    }
    /**
     * Maps the user sender type, in any case, to customer. Every other value, null included,
     * passes through unchanged.
     */
    public String getSenderType() {
        if ("user".equalsIgnoreCase(senderType)) {
            return "customer";
        }
        return senderType;
    }
    /**
     * 0 stands for no timestamp, and getCallPermissionStatus then skips its age check.
     */
    public long getSentTimestamp() {
        JSONObject meta = getMetadataObj();
        if (meta != null) return meta.optLong("sent_timestamp", 0);
        return 0;
    }
    public String getStatus() {
        return status;
    }
    /**
     * A missing, zero or negative usd_to_bdt_rate falls back to 122.50, so the division in
     * getPaymentAmountUsd never divides by zero.
     */
    public double getUsdToBdtRate() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            double rate = meta.optDouble("usd_to_bdt_rate", 0);
            if (rate > 0) return rate;
        }
        return 122.50; // Default rate
    }
    /**
     * Whole BDT amount, rounded half up by Math.round. Example: amount_usd 5.99 at the default
     * rate gives 733.78, which becomes 734.
     */
    public int getVerificationAmount() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            // Priority 1: BDT amount
            if (meta.has("amount_bdt")) {
                double val = meta.optDouble("amount_bdt", 0);
                if (val > 0) return (int) Math.round(val);
            }
            // Priority 2: USD amount -> convert to BDT
            if (meta.has("amount_usd") || meta.has("amount")) {
                 return (int) Math.round(BigDecimal.valueOf(getPaymentAmountUsd()).multiply(BigDecimal.valueOf(getUsdToBdtRate())).setScale(2, RoundingMode.HALF_UP).doubleValue());
            }
            // Priority 3: Legacy plain field (assume BDT)
            int val = meta.optInt("verification_amount", 0);
            if (val > 0) return val;
        }
        // Reached with no metadata or no usable key. With no metadata this is 5.99 × 122.50 =
        // 733.78, returned as 734.
        return (int) Math.round(getPaymentAmountBdt());
    }
    /**
     * Defaults to an empty string when the key or the metadata is missing.
     */
    public String getVerificationCode() {
        JSONObject meta = getMetadataObj();
        if (meta != null) return meta.optString("verification_code", "");
        return "";
    }
    /**
     * Like getImageUrl, a non-null videoUrl field wins even when empty. Metadata values that are
     * empty or the literal null count as missing.
     */
    public String getVideoUrl() {
        if (videoUrl != null) return videoUrl;
        
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            // Fall back to 'media_url' when 'video_url' is missing
            String val = meta.optString("video_url", null);
            if (val == null || val.isEmpty() || "null".equals(val)) {
                val = meta.optString("media_url", null);
            }
            if (val != null && !val.isEmpty() && !"null".equalsIgnoreCase(val)) return val;
        }
        
        return null; 
    }
    /**
     * Any of three type values marks a call record. No metadata means false.
     */
    public boolean isCallHistory() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String type = meta.optString("type");
            return "call".equalsIgnoreCase(type) || "call_log".equalsIgnoreCase(type) || "call_history".equalsIgnoreCase(type);
        }
        return false;
    }
    /**
     * Both must hold: the message is a helpline card, and the status is still active after the age
     * checks in getCallPermissionStatus.
     */
    public boolean isCallPermissionActive() {
        return isHelplineCard() && "active".equalsIgnoreCase(getCallPermissionStatus());
    }
    /**
     * Metadata type is checked first. The text match is still tried when metadata has another
     * type, so a plain message containing that sentence also counts.
     */
    public boolean isHelplineCard() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String type = meta.optString("type");
            if ("helpline_card".equalsIgnoreCase(type) || "call_card".equalsIgnoreCase(type) || "call_request".equalsIgnoreCase(type) || "helpline".equalsIgnoreCase(type)) {
                return true;
            }
        }
        return messageText != null && messageText.contains("activated a 2-minute free app-to-app calling session");
    }
    /**
     * The [Image] placeholder text decides first. With metadata, only the type or the presence of
     * an image_url key counts, so an imageUrl set on the field is ignored. Without metadata, a
     * non-null imageUrl field decides.
     */
    public boolean isImageMessage() {
        if ("[Image]".equalsIgnoreCase(messageText)) return true;
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String type = meta.optString("type");
            return "image".equalsIgnoreCase(type) || meta.has("image_url");
        }
        return getImageUrl() != null;
    }
    /**
     * Once metadata parses, its flags replace the stored field entirely. For example, metadata
     * with neither is_payment_metadata nor a payment type returns false even after
     * setPaymentEnabled(true).
     */
    public boolean isPaymentEnabled() {
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String type = meta.optString("type");
            return meta.optBoolean("is_payment_metadata", false) || 
                   "deposit_form".equalsIgnoreCase(type) || 
                   "payment".equalsIgnoreCase(type) || 
                   "instant_payment".equalsIgnoreCase(type) || 
                   "payment_form".equalsIgnoreCase(type) || 
                   "payment_card".equalsIgnoreCase(type);
        }
        return isPaymentEnabled;
    }
    /**
     * Same rules as isImageMessage, using the [Video] placeholder and the video_url key. When
     * metadata exists, media_url alone does not mark a video here.
     */
    public boolean isVideoMessage() {
        if ("[Video]".equalsIgnoreCase(messageText)) return true;
        JSONObject meta = getMetadataObj();
        if (meta != null) {
            String type = meta.optString("type");
            return "video".equalsIgnoreCase(type) || meta.has("video_url");
        }
        return getVideoUrl() != null;
    }
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInstructionText(String instructionText) {
        this.instructionText = instructionText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    /**
     * Stored unparsed. Every derived getter sees the new value on its next call.
     */
    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public void setPaymentEnabled(boolean paymentEnabled) {
        isPaymentEnabled = paymentEnabled;
    }

    public void setPaymentMethodsJson(String paymentMethodsJson) {
        this.paymentMethodsJson = paymentMethodsJson;
    }

    public void setResolvedAvatarUrl(String resolvedAvatarUrl) {
        this.resolvedAvatarUrl = resolvedAvatarUrl;
    }

    public void setResolvedSenderName(String resolvedSenderName) {
        this.resolvedSenderName = resolvedSenderName;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSenderType(String senderType) {
        this.senderType = senderType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    // Constructor without metadata
    public ChatMessage(String id, String roomId, String senderId, String senderType, String messageText, String createdAt) {
        // Leaves metadata null, so every metadata getter returns its fallback until setMetadata is
        // called.
        this.id = id;
        this.roomId = roomId;
        this.senderId = senderId;
        this.senderType = senderType;
        this.messageText = messageText;
        this.createdAt = createdAt;
        this.metadata = null;
    }

    // Constructor with metadata
    public ChatMessage(String id, String roomId, String senderId, String senderType, String messageText, String createdAt, String metadata) {
        this.id = id;
        this.roomId = roomId;
        this.senderId = senderId;
        this.senderType = senderType;
        this.messageText = messageText;
        this.createdAt = createdAt;
        this.metadata = metadata;
    }
}
