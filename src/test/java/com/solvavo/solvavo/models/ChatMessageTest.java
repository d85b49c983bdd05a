/*
 * Checks how a chat message derives its kind and extra fields from its text and a JSON metadata
 * string. It covers media detection and URLs, call-log fields, helpline permission expiry, payment
 * titles and statuses, and USD to BDT amount conversion. Every message is built by the message
 * helper, which sets only the text and the metadata.
 */
package com.solvavo.solvavo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ChatMessageTest {

    private static ChatMessage message(String text, String metadata) {
        ChatMessage message = new ChatMessage();
        message.setMessageText(text);
        message.setMetadata(metadata);
        return message;
    }

    @Test
    public void mediaComesFromPlaceholderTextMetadataOrFields() {
        // A bare placeholder text with no metadata is enough for the image check.
        assertTrue(message("[Image]", null).isImageMessage());

        ChatMessage video = message("clip", "{\"type\":\"video\",\"media_url\":\"v.mp4\"}");
        assertTrue(video.isVideoMessage());
        assertFalse(video.isImageMessage());
        assertEquals("v.mp4", video.getMediaUrl());

        // Quoting twice gives a JSON string literal that holds a quoted JSON string, so both
        // layers have to be unwrapped before image_url can be found.
        String encoded = JSONObject.quote(JSONObject.quote("{\"image_url\":\"a.png\"}"));
        ChatMessage twiceEncoded = message("photo", encoded);
        assertTrue(twiceEncoded.isImageMessage());
        assertEquals("a.png", twiceEncoded.getImageUrl());

        // An explicitly set empty image URL is returned as is and does not fall back to the
        // metadata value.
        twiceEncoded.setImageUrl("");
        assertEquals("", twiceEncoded.getImageUrl());
    }

    @Test
    public void callLogReadsMetadataAndFallsBackToTheSender() {
        ChatMessage call = message("", "{\"type\":\"call_log\",\"caller_id\":5,\"receiver_id\":7,"
                + "\"duration\":\"01:05\",\"duration_seconds\":65}");
        assertTrue(call.isCallHistory());
        assertEquals(5, call.getCallCallerId());
        assertEquals(7, call.getCallReceiverId());
        assertEquals("01:05", call.getCallDuration());
        assertEquals(65, call.getCallDurationSeconds());
        // The metadata gives no status, so the expected status is the default, ended.
        assertEquals("ended", call.getCallStatus());

        ChatMessage plain = message("hi", null);
        plain.setSenderId("12");
        assertFalse(plain.isCallHistory());
        // Without call-log metadata, the caller id falls back to the sender id, parsed from the
        // string 12.
        assertEquals(12, plain.getCallCallerId());
    }

    @Test
    public void helplinePermissionExpires() {
        long now = System.currentTimeMillis();
        String active = "{\"type\":\"helpline_card\",\"permission_status\":\"active\",\"sent_timestamp\":";
        // A card sent one minute ago is active. One sent eleven minutes ago reads expired although
        // its stored status is active. A plain helpline type with no status already reads expired
        // after three minutes.
        assertTrue(message("", active + (now - 60_000) + "}").isCallPermissionActive());
        assertEquals("expired", message("", active + (now - 11 * 60_000) + "}").getCallPermissionStatus());
        assertEquals("expired", message("", "{\"type\":\"helpline\",\"sent_timestamp\":" + (now - 3 * 60_000) + "}")
                .getCallPermissionStatus());
        // The helpline card is also recognised from the message text alone, while metadata typed
        // text does not make one.
        assertTrue(message("Support activated a 2-minute free app-to-app calling session", null).isHelplineCard());
        assertFalse(message("hello", "{\"type\":\"text\"}").isHelplineCard());
    }

    @Test
    public void paymentTitlesFollowTheType() {
        ChatMessage kyc = message("", "{\"type\":\"payment_card\",\"payment_type\":\"none\",\"verification_type\":\"kyc\"}");
        // A payment_type of none does not win here: the verification_type kyc becomes the payment
        // type and picks the title and the button text.
        assertTrue(kyc.isPaymentEnabled());
        assertEquals("kyc", kyc.getPaymentType());
        assertEquals("KYC Verification", kyc.getPaymentTitle());
        assertEquals("Verify KYC", kyc.getPaymentButtonText());

        assertEquals("Blue Verification", message("", "{\"payment_type\":\"auto_badge\"}").getPaymentTitle());
        assertEquals("gift card", message("", "{\"payment_type\":\"gift_card\"}").getPaymentTitle());
        assertEquals("Payment Request", message("", null).getPaymentTitle());
        // An explicit title overrides the type's default and is trimmed of its surrounding spaces.
        assertEquals("Custom", message("", "{\"payment_type\":\"kyc\",\"title\":\" Custom \"}").getPaymentTitle());
        assertEquals("unverified", message("", "{}").getPaymentStatus());
    }

    @Test
    public void amountsConvertBetweenUsdAndBdtAtTheRate() {
        ChatMessage kyc = message("", "{\"payment_type\":\"kyc\"}");
        // With only the kyc type set, the expected amount is 10 USD, which at the default rate of
        // 122.50 gives 1225 BDT.
        assertEquals(10.00, kyc.getPaymentAmountUsd(), 0);
        assertEquals(1225.00, kyc.getPaymentAmountBdt(), 0);

        // A zero rate is replaced by the default 122.50. The expected 733.78 BDT equals 5.99 times
        // 122.50 (733.775) rounded to cents, and the whole verification amount rounds that to 734.
        ChatMessage badge = message("", "{\"payment_type\":\"blue_badge\",\"usd_to_bdt_rate\":0}");
        assertEquals(122.50, badge.getUsdToBdtRate(), 0);
        assertEquals(733.78, badge.getPaymentAmountBdt(), 0);
        assertEquals(734, badge.getVerificationAmount());

        // Metadata with only verification_amount treats it as BDT and divides it by its own rate:
        // 1100 / 110 gives 10 USD.
        ChatMessage legacy = message("", "{\"verification_amount\":1100,\"usd_to_bdt_rate\":110}");
        assertEquals(1100, legacy.getPaymentAmountBdt(), 0);
        assertEquals(10.00, legacy.getPaymentAmountUsd(), 0);

        // A zero amount_bdt does not stand in for the converted USD amount.
        assertEquals(1225, message("", "{\"amount_bdt\":0,\"amount_usd\":10}").getVerificationAmount());
    }
}
