/*
 * Account endpoints of the stand-in server (see StubServer): sign-in, user-info and the
 * broadcasting auth that private Reverb channels need.
 */
package stubserver;

import static stubserver.StubServer.json;

import org.json.JSONObject;

final class AccountApi {

    private AccountApi() {
    }

    static void register(StubServer server) {
        State state = server.state;

        server.route("POST", "login", call -> {
            String email = call.require("email");
            String password = call.require("password");
            State.User user = state.userByEmail(email);
            if (user == null || !user.password.equals(password)) {
                throw new StubServer.HttpError(401, json("message", "Invalid email or password."));
            }
            return json("token", state.issueToken(user), "user", userJson(user));
        });

        server.route("GET", "user-info", call -> userJson(call.requireUser()));

        server.route("POST", "broadcasting/auth", call -> {
            State.User user = call.user();
            if (user == null) {
                throw new StubServer.HttpError(401, json("message", "Unauthenticated."));
            }
            String channel = call.require("channel_name");
            String socketId = call.require("socket_id");
            // A chat room's channel is open to its two members; a user's own channels end in their
            // id (private-worker-user-call.<id> ...); draw channels are open to every signed-in user.
            boolean allowed;
            if (channel.startsWith("private-worker-user-chat.")) {
                synchronized (state) {
                    ChatApi.Room room = state.rooms.get(Integer.valueOf(channel.substring(25)));
                    allowed = room != null && room.has(user);
                }
            } else {
                allowed = !channel.matches("private-.*user.*\\.\\d+") || channel.endsWith("." + user.id)
                        || "worker".equals(user.role);
            }
            if (!allowed) {
                throw new StubServer.HttpError(403, json("message", "Forbidden channel."));
            }
            return json("auth", server.reverb.sign(socketId, channel));
        });
    }

    static JSONObject userJson(State.User user) {
        synchronized (user) {
            return json("id", user.id, "name", user.name, "email", user.email, "role", user.role,
                    "balance", user.balance.setScale(2).toPlainString(), "unread_count", user.unreadCount);
        }
    }
}
