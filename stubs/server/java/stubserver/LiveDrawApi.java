/*
 * Live draw endpoints of the stand-in server (see StubServer): the live state, the worker's
 * digits, the winner result and the media settings, plus the runner that announces each phase
 * change of the current draw on its channels.
 */
package stubserver;

import static stubserver.StubServer.json;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveDrawApi {

    private LiveDrawApi() {
    }

    static void register(StubServer server) {
        State state = server.state;

        server.route("GET", "mega5d/live-state", call -> {
            call.requireUser();
            LiveDraw draw = state.liveDraw;
            if (draw == null) {
                return json("draw_status", "WAITING", "current_phase", "WAITING", "server_time", System.currentTimeMillis());
            }
            return draw.state(System.currentTimeMillis());
        });

        server.route("GET", "mega5d/live-state/worker", call -> {
            call.requireUser();
            LiveDraw draw = state.liveDraw;
            if (draw == null) {
                throw new StubServer.HttpError(404, json("message", "No draw is running."));
            }
            return json("draw_id", draw.drawId, "worker_id", draw.workerId, "digits", draw.digits);
        });

        server.route("GET", "mega5d/winner-result", call -> {
            call.requireUser();
            LiveDraw draw = state.liveDraw;
            if (draw == null || !draw.drawId.equals(call.query.getOrDefault("draw_id", draw.drawId))) {
                throw new StubServer.HttpError(404, json("message", "No result for this draw."));
            }
            JSONArray winners = new JSONArray();
            synchronized (state) {
                for (JSONObject ticket : state.tickets) {
                    if (draw.digits.equals(ticket.optString("numbers"))) {
                        winners.put(json("ticket_number", ticket.optString("ticket_number"),
                                "name", state.users.get(ticket.optInt("user_id")).name));
                    }
                }
            }
            return json("draw_id", draw.drawId, "winning_number", draw.digits, "has_winner", winners.length() > 0,
                    "winners", winners, "prize", "$5,000.00");
        });

        server.route("GET", "mega5d/media-settings", call -> {
            call.requireUser();
            return json("start_video_url", "", "end_video_url", "", "spin_background_sound_url", "",
                    "spin_reveal_sound_url", "", "fireworks_sound_url", "");
        });

        ScheduledExecutorService runner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "stub-live-draw");
            thread.setDaemon(true);
            return thread;
        });
        runner.scheduleAtFixedRate(() -> announce(server), 100, 100, TimeUnit.MILLISECONDS);
    }

    /** Sends the current draw's state on its channels whenever its phase has changed. */
    static void announce(StubServer server) {
        LiveDraw draw = server.state.liveDraw;
        if (draw == null) {
            return;
        }
        try {
            JSONObject now = draw.state(System.currentTimeMillis());
            int version = now.optInt("state_version");
            if (version != draw.announcedVersion) {
                draw.announcedVersion = version;
                server.reverb.trigger(draw.publicChannel(), LiveDraw.STATE_EVENT, now);
                server.reverb.trigger(draw.workerChannel(), LiveDraw.WORKER_EVENT,
                        json("draw_id", draw.drawId, "digits", draw.digits));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
