/*
 * A signal group identified by name within traffic light tlName. Three flags decide whether each
 * key getter returns a derived key or null.
 */
package app.model;

/**
 * Class for a traffic signal group.
 */
public class SignalGroup extends NamedEntity {
    private String tlName;
    private boolean hasProg;
    private boolean hasProgUp;
    private boolean hasError;

    public SignalGroup(final String tlName, final String name, final boolean hasProg,
                       final boolean hasProgUp, final boolean hasError) {
        super(name);
        this.tlName = tlName;
        this.hasProg = hasProg;
        this.hasProgUp = hasProgUp;
        this.hasError = hasError;
    }

    public String getTlName() {
        return tlName;
    }

    /**
     * Example: name "K1" with hasError gives "K1_error", and without it gives null. getProgKey and
     * getProgUpKey follow the same pattern.
     */
    public String getErrorKey() {
        return hasError ? name + "_error" : null;
    }

    public String getDisplayName() {
        return name;
    }

    public String getProgUpKey() {
        return hasProgUp ? name + "_progup" : null;
    }

    public String getProgKey() {
        return hasProg ? name + "_prog" : null;
    }

    @Override
    public String toString() {
        // An asterisk marks groups that have both prog and progup set.
        return name + ((hasProg && hasProgUp) ? "*" : "");
    }
}
