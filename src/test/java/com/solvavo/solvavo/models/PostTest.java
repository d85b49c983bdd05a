/*
 * Checks the static number shortener and the normalising getters of a post: image totals, reaction
 * count and text, the user's reaction, and recognition of live draw posts.
 */
package com.solvavo.solvavo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PostTest {

    @Test
    public void formatNumberShortensThousandsAndMillions() {
        // Values under a thousand stay as they are, 1500 becomes 1.5K, a whole 2000 drops its
        // decimal, and 999950 rounds up to 1M rather than to 1000K.
        assertEquals("999", Post.formatNumber(999));
        assertEquals("1.5K", Post.formatNumber(1500));
        assertEquals("2K", Post.formatNumber(2000));
        assertEquals("1M", Post.formatNumber(999_950));
        assertEquals("1.2M", Post.formatNumber(1_200_000));
    }

    @Test
    public void reactionsAndImageCountsFallBackToLocalValuesAndNormalise() {
        Post post = new Post();
        // Unset image counts derive from the list, plus the extra count.
        post.setImages(Arrays.asList("a", "b", "c"));
        post.setExtraImageCount(2);
        assertEquals(5, post.getTotalImageCount());

        // A negative count with the literal text null shows 0. A real count is shortened when no
        // usable text is set, and any other text is kept as given.
        post.setReactionsCount(-4);
        post.setFormattedReactionCount("null");
        assertEquals("0", post.getFormattedReactionCount());
        post.setReactionsCount(1500);
        assertEquals("1.5K", post.getFormattedReactionCount());
        post.setFormattedReactionCount("2 reactions");
        assertEquals("2 reactions", post.getFormattedReactionCount());

        // A reaction is trimmed and lowercased, and none reads as no reaction at all.
        post.setUserReaction(" Like ");
        assertEquals("like", post.getUserReaction());
        post.setUserReaction("none");
        assertNull(post.getUserReaction());
    }

    @Test
    public void liveDrawPostsAreRecognisedButNeverAds() {
        Post post = new Post();
        // A draw id that is the string null does not count, but the mega5d post id prefix does,
        // unless the post is a native ad.
        post.setDrawId("null");
        assertFalse(post.isMega5dLive());
        post.setPostId("mega5d_42");
        assertTrue(post.isMega5dLive());
        post.setPostType("native_ad");
        assertFalse(post.isMega5dLive());
    }
}
