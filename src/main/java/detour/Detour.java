package detour;

import java.io.Serializable;

/**
 * A detour from the prognosis server: its id, which is sent back with each position, the sign to
 * show, and distance and ratio along it. The field names are the JSON keys the parser reads.
 */
public class Detour implements Serializable {

    private final String detourId;
    private final DetourSign detourSign;
    private final float distance;
    private final float ratio;

    public Detour(String detourId, DetourSign detourSign, float distance, float ratio) {
        this.detourId = detourId;
        this.detourSign = detourSign;
        this.distance = distance;
        this.ratio = ratio;
    }

    public String getDetourId() {
        return detourId;
    }

    public DetourSign getSign() {
        return detourSign;
    }

    public float getDistance() {
        return distance;
    }

    public float getRatio() {
        return ratio;
    }

    @Override
    public String toString() {
        return "Detour [id=" + detourId + ", sign=" + detourSign + ", distance=" + distance + ", ratio=" + ratio + "]";
    }
}
