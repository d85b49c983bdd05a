/*
 * Builds a VIEW intent for the URL and adds the Custom Tabs extras, so a browser that supports
 * them opens a tab with the given toolbar colour; any other handler just opens the link. When no
 * activity takes the intent, openUrl passes the same URI to fallbackToBrowser, which logs a
 * failure instead of throwing.
 */
package com.ralrovik.adsdk.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens ad destinations: as a Custom Tab with the toolbar colour (the Custom Tabs extras on a
 * plain VIEW intent), falling back to the browser when nothing handles it.
 */
public final class AhmCustomTabsHelper {
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

    private AhmCustomTabsHelper() {
    }

    public static void openUrl(Context context, String url, int toolbarColor) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The session key has to be present, even with a null binder, for the intent to count as a
        // Custom Tabs request.
        Bundle session = new Bundle();
        session.putBinder(EXTRA_SESSION, null);
        intent.putExtras(session);
        intent.putExtra(EXTRA_TOOLBAR_COLOR, toolbarColor);
        // An application or service context can start an activity only with
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AhmLogger.w("No Custom Tabs handler for " + url + ", opening the browser");
            fallbackToBrowser(context, uri);
        }
    }

    public static void fallbackToBrowser(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Added every time, because the caller's context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            AhmLogger.e("Could not open " + uri, e);
        }
    }
}
