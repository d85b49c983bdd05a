/*
 * Ad endpoints of the stand-in server (see StubServer): the remote ad config that
 * AhmAdManager.fetchRemoteConfig reads, and the landing page its direct links open. The config's
 * creatives are plain HTML snippets; the ad networks' scripts are not rebuilt.
 */
package stubserver;

import static stubserver.StubServer.json;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdsApi {

    private AdsApi() {
    }

    /** The config data served under "data", as AhmAdManager.updateConfigFromJson reads it. */
    static JSONObject defaultConfig() {
        JSONArray placements = new JSONArray();
        placements.put(json("id", "solvavo_native_card", "format", "NATIVE_BANNER", "network", "CUSTOM_SCRIPT",
                "weight", 100, "html_script", "<div class=\"ad\">Mega 5D: pick five digits, win the jackpot</div>"));
        return json(
                "ads_enabled", true,
                "ad_network_priority", "custom",
                "ad_interstitial_capping_minutes", 10,
                "interstitial_timer_seconds", 5,
                "rewarded_timer_seconds", 15,
                "banner_auto_refresh_seconds", 30,
                "feed_ad_interval", 4,
                "ticket_ad_frequency", 3,
                "custom_banner_script", "<div class=\"ad\">Solvavo: today's Mega 5D draw at 8 pm</div>",
                "custom_native_script", "<div class=\"ad\">Solvavo native: buy a ticket in two taps</div>",
                "custom_rewarded_script", "<div class=\"ad\">Watch to unlock your tickets</div>",
                "interstitial_code", "<div class=\"ad\">Solvavo interstitial</div>",
                "placements", placements);
    }

    static void register(StubServer server) {
        State state = server.state;

        server.route("GET", "ads/config", call -> {
            synchronized (state) {
                if (state.adConfigBody != null) {
                    return state.adConfigBody;
                }
                JSONObject data = new JSONObject(state.adConfig.toString());
                data.put("direct_link_url", "http://" + call.headers.get("host") + "/api/ads/landing");
                return json("status", state.adConfigEnabled && !call.headers.getOrDefault("code-key", "").isEmpty(),
                        "data", data);
            }
        });

        server.route("GET", "ads/landing", call ->
                "<!doctype html><html><body><h1>Solvavo Mega 5D</h1><p>Today's draw is open.</p></body></html>");
    }
}
