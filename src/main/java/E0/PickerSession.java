package E0;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ralrovik.currencyflow.config.CurrencyFlowConfig;
import com.ralrovik.currencyflow.model.Currency;

import D0.CurrencyRepository;
import J0.PickerRequestBuilder;
import z0.CurrencyServices;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** One opening of the currency picker: what it shows and where a choice goes. */
public final class PickerSession {
    public final Context context;
    public final ConverterStyle style;
    public final String selectedCode;
    public final PickerSelectionListener selectionListener;
    public BottomSheetDialog dialog;

    public PickerSession(PickerRequestBuilder builder) {
        context = builder.context;
        style = builder.style;
        selectedCode = builder.selectedCode;
        selectionListener = builder.selectionListener;
    }

    /**
     * The currencies to list for a search: the allowed codes (the repository's, else the
     * config's; none means all) less the disabled ones, matching the query on code or name, with
     * the popular ones first and the rest sorted by code when the config says so.
     */
    public ArrayList<Currency> filterCurrencies(CurrencyRepository repository, String query) {
        CurrencyFlowConfig config = CurrencyServices.getInstance().config;
        List<String> allowed = !repository.allowedCodes.isEmpty() ? repository.allowedCodes
                : CurrencyRepository.normalizeCodes(config.getAllowedCurrencies());
        List<String> disabled = CurrencyRepository.normalizeCodes(config.getDisabledCurrencies());
        List<String> popular = CurrencyRepository.normalizeCodes(config.getPopularCurrencies());
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);

        List<Currency> source = new ArrayList<>();
        if (allowed.isEmpty()) {
            source.addAll(repository.all());
        } else {
            for (String code : allowed) {
                Currency currency = repository.findByCode(code);
                if (currency != null) {
                    source.add(currency);
                }
            }
        }
        ArrayList<Currency> result = new ArrayList<>();
        for (Currency currency : source) {
            if (currency.isEnabled() && !disabled.contains(currency.getCode())
                    && (q.isEmpty() || currency.getCode().toLowerCase(Locale.US).contains(q)
                    || currency.getName().toLowerCase(Locale.US).contains(q))) {
                result.add(currency);
            }
        }
        Comparator<Currency> order = Comparator.comparingInt(c -> {
            int index = popular.indexOf(c.getCode());
            return index < 0 ? Integer.MAX_VALUE : index;
        });
        if (config.isSortAlphabetical()) {
            order = order.thenComparing(Currency::getCode);
        }
        result.sort(order);
        return result;
    }

    /**
     * The flag of the currency's country as regional-indicator letters (EUR gives the EU flag),
     * or a white flag when the code is too short to have one.
     */
    public static String flagEmoji(String code) {
        if (code == null || code.length() < 2) {
            return "\uD83C\uDFF3\uFE0F";
        }
        String country = "EUR".equalsIgnoreCase(code) ? "EU" : code.substring(0, 2).toUpperCase(Locale.US);
        if (!Character.isLetter(country.charAt(0)) || !Character.isLetter(country.charAt(1))) {
            return "\uD83C\uDFF3\uFE0F";
        }
        StringBuilder flag = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            flag.appendCodePoint(0x1F1E6 + country.charAt(i) - 'A');
        }
        return flag.toString();
    }
}
