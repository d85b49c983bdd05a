/*
 * Exchange-rate endpoint of the stand-in server (see StubServer), in the shape the currency
 * converter reads: GET api/rates/<base code> gives every rate of its own table against that base.
 */
package stubserver;

import static stubserver.StubServer.json;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class RatesApi {

    private RatesApi() {
    }

    /** Units of each currency per US dollar. */
    static Map<String, BigDecimal> usdTable() {
        Map<String, BigDecimal> table = new LinkedHashMap<>();
        String[][] rows = {{"USD", "1"}, {"BDT", "121.45"}, {"EUR", "0.92"}, {"GBP", "0.79"}, {"INR", "83.20"},
                {"JPY", "151.30"}, {"SAR", "3.75"}, {"AED", "3.6725"}, {"MYR", "4.72"}, {"SGD", "1.35"}};
        for (String[] row : rows) {
            table.put(row[0], new BigDecimal(row[1]));
        }
        return table;
    }

    static void register(StubServer server) {
        State state = server.state;
        server.route("GET", "rates/{base}", call -> {
            String base = call.params.get("base").toUpperCase(Locale.US);
            synchronized (state) {
                if (!state.ratesAvailable) {
                    throw new StubServer.HttpError(503, json("message", "Rates are unavailable."));
                }
                BigDecimal perUsd = state.usdRates.get(base);
                if (perUsd == null) {
                    throw new StubServer.HttpError(404, json("message", "Unknown currency " + base));
                }
                JSONObject rates = new JSONObject();
                for (Map.Entry<String, BigDecimal> entry : state.usdRates.entrySet()) {
                    rates.put(entry.getKey(), entry.getValue().divide(perUsd, 6, RoundingMode.HALF_UP).stripTrailingZeros());
                }
                return json("provider", "solvavo-stand-in", "base", base,
                        "date", LocalDate.now(ZoneOffset.UTC).toString(),
                        "time_last_updated", System.currentTimeMillis() / 1000, "rates", rates);
            }
        });
    }
}
