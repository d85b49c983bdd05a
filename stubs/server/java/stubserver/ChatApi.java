/*
 * Worker chat endpoints of the stand-in server (see StubServer): a room's messages, sending text
 * (JSON) or a file (multipart: image, voice or video part), deleting one's own message, the read
 * receipt and the typing status. Each change is announced on private-worker-user-chat.<room> as
 * WorkerUserMessageSent, WorkerUserMessageDeleted, WorkerUserMessageRead or WorkerUserTyping, so
 * that the other side sees it. Uploaded files are served back under api/chat-files/.
 */
package stubserver;

import static stubserver.StubServer.json;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatApi {
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);

    /** A chat room between a customer and a worker, with its messages, oldest first. */
    static final class Room {
        final int id;
        final int customerId;
        final int workerId;
        final List<JSONObject> messages = new ArrayList<>();

        Room(int id, int customerId, int workerId) {
            this.id = id;
            this.customerId = customerId;
            this.workerId = workerId;
        }

        boolean has(State.User user) {
            return user.id == customerId || user.id == workerId;
        }
    }

    private ChatApi() {
    }

    static String channel(int roomId) {
        return "private-worker-user-chat." + roomId;
    }

    /** One part of a multipart body: its name, file name (null for a field) and bytes. */
    private static final class Part {
        String name;
        String fileName;
        byte[] data;
    }

    private static List<Part> multipart(StubServer.Call call) {
        String type = call.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        List<Part> parts = new ArrayList<>();
        if (!type.startsWith("multipart/form-data") || at < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = call.rawBody;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = attribute(headers, "name");
            part.fileName = attribute(headers, "filename");
            part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static void register(StubServer server) {
        State state = server.state;

        server.route("GET", "worker-connects/conversations/{room}/messages", call -> {
            Room room = room(state, call);
            synchronized (state) {
                return json("data", new JSONArray(room.messages));
            }
        });

        server.route("POST", "worker-connects/conversations/{room}/messages", call -> {
            Room room = room(state, call);
            State.User sender = call.user();
            Map<String, String> fields = new HashMap<>();
            Part file = null;
            for (Part part : multipart(call)) {
                if (part.fileName != null) {
                    file = part;
                } else {
                    fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
            for (java.util.Iterator<String> keys = call.body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, call.body.optString(key));
            }
            String text = fields.getOrDefault("message_text", "").trim();
            if (text.isEmpty() && file == null) {
                throw new StubServer.HttpError(422, json("message", "The message text field is required."));
            }
            JSONObject metadata = new JSONObject();
            String sent = fields.get("metadata");
            if (sent != null && sent.startsWith("{")) {
                metadata.put("temp_id", new JSONObject(sent).optString("temp_id"));
            }
            JSONObject message;
            synchronized (state) {
                int id = ++state.lastChatMessageId;
                if (file != null) {
                    String name = id + "-" + file.fileName;
                    state.chatFiles.put(name, file.data);
                    String url = "http://" + call.headers.get("host") + "/api/chat-files/" + name;
                    switch (file.name) {
                        case "image":
                            metadata.put("type", "image").put("image_url", url);
                            break;
                        case "voice":
                            metadata.put("type", "voice_message").put("voice_message_url", url)
                                    .put("duration", Integer.parseInt(fields.getOrDefault("duration", "0")));
                            break;
                        case "video":
                            metadata.put("type", "video").put("video_url", url);
                            break;
                        default:
                            metadata.put("type", "file").put("file_url", url);
                            break;
                    }
                }
                message = json("id", id, "conversation_id", room.id, "sender_id", sender.id,
                        "sender_name", sender.name, "message_text", text, "status", "sent",
                        "created_at", SECONDS.format(Instant.now()), "metadata", metadata);
                String replyTo = fields.getOrDefault("reply_to_message_id", "");
                for (JSONObject parent : room.messages) {
                    if (replyTo.equals(parent.optString("id"))) {
                        message.put("reply_to_message_id", parent.getInt("id"));
                        message.put("reply_to_message", json("id", parent.getInt("id"),
                                "sender_id", parent.getInt("sender_id"), "sender_name", parent.getString("sender_name"),
                                "message_text", parent.getString("message_text"), "metadata", parent.get("metadata")));
                    }
                }
                room.messages.add(message);
            }
            server.reverb.trigger(channel(room.id), "WorkerUserMessageSent", json("message", message));
            return json("data", message);
        });

        server.route("DELETE", "worker-connects/conversations/{room}/messages/{id}", call -> {
            Room room = room(state, call);
            synchronized (state) {
                JSONObject message = null;
                for (JSONObject m : room.messages) {
                    if (m.optString("id").equals(call.params.get("id"))) {
                        message = m;
                    }
                }
                if (message == null) {
                    throw new StubServer.HttpError(404, json("message", "Message not found."));
                }
                if (message.getInt("sender_id") != call.user().id) {
                    throw new StubServer.HttpError(403, json("message", "Only the sender can delete a message."));
                }
                room.messages.remove(message);
            }
            server.reverb.trigger(channel(room.id), "WorkerUserMessageDeleted",
                    json("conversation_id", room.id, "message_id", Integer.parseInt(call.params.get("id"))));
            return json("status", true);
        });

        server.route("POST", "worker-connects/conversations/{room}/read", call -> {
            Room room = room(state, call);
            State.User reader = call.user();
            JSONArray read = new JSONArray();
            synchronized (state) {
                for (JSONObject m : room.messages) {
                    if (m.getInt("sender_id") != reader.id && !"read".equals(m.optString("status"))) {
                        m.put("status", "read");
                        read.put(m.getInt("id"));
                    }
                }
            }
            server.reverb.trigger(channel(room.id), "WorkerUserMessageRead",
                    json("conversation_id", room.id, "reader_id", reader.id, "message_ids", read));
            return json("status", true, "message_ids", read);
        });

        server.route("POST", "worker-connects/conversations/{room}/typing", call -> {
            Room room = room(state, call);
            server.reverb.trigger(channel(room.id), "WorkerUserTyping", json("conversation_id", room.id,
                    "user_id", call.user().id, "is_typing", call.body.optBoolean("is_typing")));
            return json("status", true);
        });

        server.route("GET", "chat-files/{name}", call -> {
            synchronized (state) {
                byte[] data = state.chatFiles.get(call.params.get("name"));
                if (data == null) {
                    throw new StubServer.HttpError(404, json("message", "Not found."));
                }
                return data;
            }
        });
    }

    /** The room of the path, for a signed-in member of it: 401, 404 or 403 otherwise. */
    private static Room room(State state, StubServer.Call call) {
        State.User user = call.requireUser();
        synchronized (state) {
            Room room = state.rooms.get(Integer.parseInt(call.params.get("room")));
            if (room == null) {
                throw new StubServer.HttpError(404, json("message", "Conversation not found."));
            }
            if (!room.has(user)) {
                throw new StubServer.HttpError(403, json("message", "Not a member of this conversation."));
            }
            return room;
        }
    }
}
