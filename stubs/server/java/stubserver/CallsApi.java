/*
 * Worker-call endpoints of the stand-in server (see StubServer): the invite that rings the other
 * side, its answer (connected or rejected) and the end of the call. Each change is announced as
 * worker_call_state_changed ({call_id, status, ...}) on the other party's
 * private-worker-user-call.<user id>: the receiver hears "ringing", the caller "connected" or
 * "rejected", and whoever did not hang up "ended". Support calls send their signals (answer,
 * hang-up) to call/signal, which keeps them for the help line.
 */
package stubserver;

import static stubserver.StubServer.json;

import org.json.JSONObject;

final class CallsApi {

    private CallsApi() {
    }

    static String channel(int userId) {
        return "private-worker-user-call." + userId;
    }

    static void register(StubServer server) {
        State state = server.state;

        server.route("POST", "call/signal", call -> {
            State.User from = call.requireUser();
            int to = call.body.optInt("to_user_id");
            String type = call.require("type");
            synchronized (state) {
                if (!state.users.containsKey(to)) {
                    throw new StubServer.HttpError(422, json("message", "The to user id is invalid."));
                }
                state.signals.add(json("from_user_id", from.id, "to_user_id", to, "type", type,
                        "payload", call.body.optString("payload")));
            }
            return json("status", true);
        });

        server.route("POST", "worker-connects/calls", call -> {
            State.User caller = call.requireUser();
            int receiverId = call.body.optInt("receiver_id");
            JSONObject created;
            synchronized (state) {
                if (!state.users.containsKey(receiverId) || receiverId == caller.id) {
                    throw new StubServer.HttpError(422, json("message", "The receiver id is invalid."));
                }
                int id = state.calls.size() + 1;
                created = json("id", id, "caller_id", caller.id, "caller_name", caller.name, "receiver_id", receiverId,
                        "call_type", call.body.optString("call_type", "voice"),
                        "room_id", call.body.optString("chat_room_id"), "status", "ringing", "duration", 0);
                state.calls.put(id, created);
            }
            server.reverb.trigger(channel(receiverId), "worker_call_state_changed", event(created));
            return json("data", created);
        });

        server.route("POST", "worker-connects/calls/{id}/respond", call -> {
            State.User user = call.requireUser();
            String status = call.require("status");
            JSONObject found;
            synchronized (state) {
                found = find(state, call, user);
                if (found.getInt("receiver_id") != user.id || !"ringing".equals(found.getString("status"))) {
                    throw new StubServer.HttpError(409, json("message", "This call can't be answered."));
                }
                if (!status.equals("connected") && !status.equals("rejected")) {
                    throw new StubServer.HttpError(422, json("message", "The status is invalid."));
                }
                found.put("status", status);
            }
            server.reverb.trigger(channel(found.getInt("caller_id")), "worker_call_state_changed", event(found));
            return json("data", found);
        });

        server.route("POST", "worker-connects/calls/{id}/end", call -> {
            State.User user = call.requireUser();
            JSONObject found;
            synchronized (state) {
                found = find(state, call, user);
                if ("ended".equals(found.getString("status"))) {
                    // A call ends once; a second end keeps what the first recorded.
                    return json("data", found);
                }
                found.put("status", "ended").put("duration", call.body.optInt("duration"));
            }
            int other = found.getInt("caller_id") == user.id ? found.getInt("receiver_id") : found.getInt("caller_id");
            server.reverb.trigger(channel(other), "worker_call_state_changed", event(found));
            return json("data", found);
        });
    }

    private static JSONObject event(JSONObject call) {
        JSONObject event = new JSONObject();
        for (java.util.Iterator<String> keys = call.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                event.put(key.equals("id") ? "call_id" : key, key.equals("id") ? String.valueOf(call.opt(key)) : call.opt(key));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    /** The call of the path, for one of its two parties: 404 otherwise. */
    private static JSONObject find(State state, StubServer.Call call, State.User user) throws org.json.JSONException {
        JSONObject found = state.calls.get(Integer.parseInt(call.params.get("id")));
        if (found == null || (found.getInt("caller_id") != user.id && found.getInt("receiver_id") != user.id)) {
            throw new StubServer.HttpError(404, json("message", "Call not found."));
        }
        return found;
    }
}
