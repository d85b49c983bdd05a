package J0;

import android.content.Context;

import E0.ConverterStyle;
import E0.PickerSelectionListener;

/** What a currency picker is opened with. */
public final class PickerRequestBuilder {
    public Context context;
    public String selectedCode;
    public PickerSelectionListener selectionListener;
    public ConverterStyle style;
}
