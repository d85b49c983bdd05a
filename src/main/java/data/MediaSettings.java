package data;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import api.ApiClient;

import com.android.volley.Request;
import com.android.volley.toolbox.InterceptingHurlStack;
import com.android.volley.toolbox.Volley;

import handlers.AuthorizedRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The live draw's media settings (start and end videos, spin, reveal and fireworks sounds),
 * loaded once from the server. Listeners hear when they are ready; a failed load counts as
 * ready with no media.
 */
public final class MediaSettings {
    /** Told when the media settings are ready. */
    public interface Listener {
        void onMediaSettingsReady();
    }

    private static MediaSettings instance;

    public final List<Listener> listeners = new ArrayList<>();
    private final Context context;
    private final Map<String, String> urls = new HashMap<>();
    private boolean ready;
    private boolean loading;

    private MediaSettings(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MediaSettings getInstance(Context context) {
        if (instance == null) {
            instance = new MediaSettings(context);
        }
        return instance;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    /** The setting as an address, or null when it is unset or blank. */
    public synchronized Uri getUri(String key) {
        String url = urls.get(key);
        return url == null || url.trim().isEmpty() || "null".equals(url) ? null : Uri.parse(url.trim());
    }

    public synchronized void load() {
        if (ready || loading) {
            return;
        }
        loading = true;
        String url = new ApiClient(context).buildUrl("mega5d/media-settings");
        Volley.newRequestQueue(context, new InterceptingHurlStack(context)).add(new AuthorizedRequest(context,
                Request.Method.GET, url, null, response -> {
                    synchronized (this) {
                        for (String key : new String[] {"start_video_url", "end_video_url", "spin_background_sound_url",
                                "spin_reveal_sound_url", "fireworks_sound_url"}) {
                            urls.put(key, response.optString(key, ""));
                        }
                    }
                    finishLoading();
                }, error -> finishLoading()));
    }

    private void finishLoading() {
        List<Listener> waiting;
        synchronized (this) {
            ready = true;
            loading = false;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : waiting) {
                listener.onMediaSettingsReady();
            }
        });
    }
}
