/*
 * Pairs a PrognosisItem with two flags, fixed and valid, which are set once in the constructor and
 * only read afterwards.
 */
package app.model;

/**
 * Contains a PrognosisItem and the state of this item.
 */
public class FlaggedItem {
    private PrognosisItem item;
    private boolean fixed;
    private boolean valid;

    public FlaggedItem(final PrognosisItem item, final boolean fixed, final boolean valid) {
        this.item = item;
        this.fixed = fixed;
        this.valid = valid;
    }

    public PrognosisItem getItem() {
        return item;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isFixed() {
        return fixed;
    }
}
