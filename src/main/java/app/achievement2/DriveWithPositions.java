package app.achievement2;

import java.util.Collections;
import java.util.List;

public class DriveWithPositions {
    public Trip drive;
    public List positions;

    // Returns a sorted list of positions from the current driveID.
    public List getSortedPositions() {
        // Sorts the stored list in place, so later readers see the sorted order.
        Collections.sort(positions);
        return positions;
    }
}
