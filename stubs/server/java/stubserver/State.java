/*
 * In-memory state of the stand-in server (see StubServer): accounts and their tokens.
 */
package stubserver;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class State {

    public static final class User {
        public final int id;
        public final String name;
        public final String email;
        public final String password;
        public final String role;
        public BigDecimal balance;
        public int unreadCount;
        public boolean frozen;
        /** Set while a winner must withdraw before anything else; null otherwise. */
        public String winnerOutstandingAmount;

        User(int id, String name, String email, String password, String role, String balance) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
            this.role = role;
            this.balance = new BigDecimal(balance);
        }
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    /** The remote ad config: its data, whether it answers status true, or a raw body instead. */
    public org.json.JSONObject adConfig = AdsApi.defaultConfig();
    public boolean adConfigEnabled = true;
    public String adConfigBody;
    /** The rates table (units per US dollar) and whether the rates endpoint answers. */
    public final Map<String, java.math.BigDecimal> usdRates = RatesApi.usdTable();
    public boolean ratesAvailable = true;
    /** Mega 5D: every user's tickets, the past results and whether the results endpoint answers. */
    public final java.util.List<org.json.JSONObject> tickets = new java.util.ArrayList<>();
    public final java.util.List<org.json.JSONObject> results = Mega5dApi.pastResults();
    public boolean resultsAvailable = true;
    /** The Mega 5D draw the server runs, or null. */
    public volatile LiveDraw liveDraw;
    /** Worker chat: the rooms by id, the last message id given and the uploaded files by name. */
    public final Map<Integer, ChatApi.Room> rooms = new LinkedHashMap<>();
    public int lastChatMessageId;
    public final Map<String, byte[]> chatFiles = new LinkedHashMap<>();
    /** Worker calls by id, and the support-call signals sent to the help line. */
    public final Map<Integer, org.json.JSONObject> calls = new LinkedHashMap<>();
    public final java.util.List<org.json.JSONObject> signals = new java.util.ArrayList<>();
    private final Map<String, User> tokens = new LinkedHashMap<>();

    State() {
        add(new User(1, "Demo Customer", "demo@solvavo.test", "demo1234", "customer", "250.00"));
        add(new User(2, "Support Worker", "worker@solvavo.test", "worker1234", "worker", "0.00"));
        rooms.put(1, new ChatApi.Room(1, 1, 2));
    }

    private void add(User user) {
        users.put(user.id, user);
    }

    /** Records a ticket of the user; its QR code is what the printed ticket carries. */
    public synchronized org.json.JSONObject addTicket(User user, String numbers, String status, java.time.Instant at) {
        int id = tickets.size() + 1;
        org.json.JSONObject ticket = StubServer.json("id", id, "user_id", user.id,
                "ticket_number", String.format("T-%06d", id), "numbers", numbers,
                "amount", Mega5dApi.TICKET_PRICE.toPlainString(), "status", status,
                "draw_id", java.time.LocalDate.ofInstant(Mega5dApi.nextDraw(at), java.time.ZoneOffset.UTC).toString().replace("-", ""),
                "qr_code", "SLV-" + String.format("T-%06d", id) + "-" + Integer.toHexString((numbers + id).hashCode()),
                "created_at", Mega5dApi.iso(at));
        tickets.add(ticket);
        return ticket;
    }

    public synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** Empties every chat room. */
    public synchronized void clearChats() {
        rooms.values().forEach(room -> room.messages.clear());
        chatFiles.clear();
    }

    /** Signs the user in: a new token that user-info and the other calls accept. */
    public synchronized String issueToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    public synchronized User userForToken(String token) {
        return tokens.get(token);
    }

    /** Ends every session of the user, so that their tokens get 401 from then on. */
    public synchronized void revokeTokens(User user) {
        tokens.values().removeIf(u -> u == user);
    }
}
