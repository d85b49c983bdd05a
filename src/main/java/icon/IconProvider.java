package icon;

/** Supplies currency icons; CurrencyFlowConfig keeps none. */
public interface IconProvider {
}
