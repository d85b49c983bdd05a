/*
 * Mega 5D endpoints of the stand-in server (see StubServer): the draw status, the signed-in
 * user's tickets and their purchase, the paged daily results and the QR verification of a
 * ticket. Timestamps are ISO-8601 with microseconds, as the real backend sends them.
 */
package stubserver;

import static stubserver.StubServer.json;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Mega5dApi {
    static final BigDecimal TICKET_PRICE = new BigDecimal("29.00");
    private static final DateTimeFormatter MICROS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
            .withZone(ZoneOffset.UTC);

    private Mega5dApi() {
    }

    static String iso(Instant instant) {
        return MICROS.format(instant);
    }

    /** The next draw: every day at 20:00 UTC. */
    static Instant nextDraw(Instant now) {
        Instant today = LocalDate.ofInstant(now, ZoneOffset.UTC).atTime(20, 0).toInstant(ZoneOffset.UTC);
        return now.isBefore(today) ? today : today.plus(1, ChronoUnit.DAYS);
    }

    /** Thirty days of past results, newest first. */
    static List<JSONObject> pastResults() {
        List<JSONObject> results = new ArrayList<>();
        LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        for (int i = 0; i < 30; i++) {
            LocalDate date = day.minusDays(i);
            int number = (date.getDayOfYear() * 7919 + date.getYear()) % 100000;
            results.add(json("draw_id", date.toString().replace("-", ""), "draw_date", date.toString(),
                    "winning_number", String.format("%05d", number), "winners", (number % 4)));
        }
        return results;
    }

    static void register(StubServer server) {
        State state = server.state;

        server.route("GET", "mega5d/status", call -> {
            call.requireUser();
            Instant now = Instant.now();
            Instant draw = nextDraw(now);
            synchronized (state) {
                return json("draw_id", LocalDate.ofInstant(draw, ZoneOffset.UTC).toString().replace("-", ""),
                        "draw_number", "#" + draw.atZone(ZoneOffset.UTC).getDayOfYear(),
                        "status", "open",
                        "ticket_price", TICKET_PRICE.toPlainString(),
                        "prize", "$5,000.00",
                        "jackpot", "$250,000.00",
                        "draw_date", LocalDate.ofInstant(draw, ZoneOffset.UTC).toString(),
                        "sales_end_at", iso(draw.minus(5, ChronoUnit.MINUTES)),
                        "next_draw_at", iso(draw),
                        "server_time", iso(now),
                        "tickets_sold", state.tickets.size(),
                        "total_pool", TICKET_PRICE.multiply(BigDecimal.valueOf(state.tickets.size())).toPlainString());
            }
        });

        server.route("GET", "mega5d/tickets", call -> {
            State.User user = call.requireUser();
            JSONArray mine = new JSONArray();
            synchronized (state) {
                for (JSONObject ticket : state.tickets) {
                    if (ticket.optInt("user_id") == user.id) {
                        mine.put(ticket);
                    }
                }
            }
            return json("tickets", mine);
        });

        server.route("POST", "mega5d/tickets", call -> {
            State.User user = call.requireUser();
            String numbers = call.require("numbers");
            if (!numbers.matches("\\d{5}")) {
                throw new StubServer.HttpError(422, json("message", "Pick five digits."));
            }
            synchronized (state) {
                if (user.balance.compareTo(TICKET_PRICE) < 0) {
                    throw new StubServer.HttpError(422, json("message", "Insufficient balance."));
                }
                user.balance = user.balance.subtract(TICKET_PRICE);
                JSONObject ticket = state.addTicket(user, numbers, "pending", Instant.now());
                return json("ticket", ticket, "balance", user.balance.setScale(2).toPlainString());
            }
        });

        server.route("POST", "mega5d/tickets/verify", call -> {
            call.requireUser();
            String code = call.require("code");
            synchronized (state) {
                for (JSONObject ticket : state.tickets) {
                    if (code.equals(ticket.optString("qr_code"))) {
                        boolean won = "won".equals(ticket.optString("status"));
                        return json("valid", true, "ticket", ticket, "verification_url", won
                                ? "http://" + call.headers.get("host") + "/api/mega5d/tickets/" + ticket.optInt("id") + "/claim"
                                : "");
                    }
                }
            }
            throw new StubServer.HttpError(404, json("valid", false, "message", "This ticket could not be verified."));
        });

        server.route("GET", "mega5d/daily-results", call -> {
            call.requireUser();
            int perPage = Math.max(1, Integer.parseInt(call.query.getOrDefault("per_page", "20")));
            int page = Math.max(1, Integer.parseInt(call.query.getOrDefault("page", "1")));
            synchronized (state) {
                if (!state.resultsAvailable) {
                    throw new StubServer.HttpError(503, json("message", "Results are unavailable."));
                }
                List<JSONObject> all = state.results;
                int lastPage = Math.max(1, (all.size() + perPage - 1) / perPage);
                JSONArray data = new JSONArray();
                for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) {
                    data.put(all.get(i));
                }
                return json("data", data, "current_page", page, "last_page", lastPage, "per_page", perPage,
                        "total", all.size());
            }
        });
    }
}
