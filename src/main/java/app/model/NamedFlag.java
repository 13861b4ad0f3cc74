/*
 * A Serializable pair of a name and an on/off state. Both values are fixed by the constructor and
 * only read afterwards.
 */
package app.model;

import java.io.Serializable;

/**
 * A named boolean flag.
 */
public class NamedFlag implements Serializable {
    private String name;
    private boolean enabled;

    public NamedFlag(final String name, final boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
