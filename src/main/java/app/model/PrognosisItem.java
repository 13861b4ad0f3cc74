/*
 * A single forecast interval. Its start and end are millisecond offsets from the owning
 * prognosis's current time, and it carries a kind and the probability behind that kind. The four
 * coordinate fields are never assigned here and are only carried over by the copy constructor.
 * elapseBy moves the interval toward zero as time passes, and Prognosis removes it once secEnd is
 * zero or below.
 */
package app.model;

/**
 * Represents an individual prognosis item and its timing within a signal group
 * prognosis.
 */
public class PrognosisItem {
    private int secStart;
    // End of prognosis item
    private int secEnd;
    // Prediction kind
    private PrognosisKind kind;
    private float probability;
    private double coordY1;
    private double coordY2;
    private double coordX1;
    private double coordX2;

    public PrognosisItem(final int secStart, final int secEnd, final PrognosisKind kind,
                         final float probability) {
        this.secStart = secStart;
        this.secEnd = secEnd;
        this.kind = kind;
        this.probability = probability;
    }

    /**
     * Copies field by field, so the copy and the source change independently.
     */
    public PrognosisItem(final PrognosisItem other) {
        secStart = other.getSecStart();
        secEnd = other.getSecEnd();
        kind = other.getKind();
        coordY1 = other.getCoordY1();
        coordY2 = other.getCoordY2();
        coordX1 = other.getCoordX1();
        coordX2 = other.getCoordX2();
        probability = other.getProbability();
    }

    /**
     * A start of 0 counts as already begun and stays at 0 while the end keeps shrinking. Example:
     * 0–2000 advanced by 500 becomes 0–1500, while 1000–3000 becomes 500–2500. The long ms is
     * narrowed to int by the compound assignment.
     */
    public void elapseBy(final long ms) {
        if (secStart != 0) secStart -= ms;
        secEnd -= ms;
    }

    public double getCoordX1() {
        return coordX1;
    }

    public double getCoordX2() {
        return coordX2;
    }

    public double getCoordY1() {
        return coordY1;
    }

    public double getCoordY2() {
        return coordY2;
    }

    public float getProbability() {
        return probability;
    }

    public PrognosisKind getKind() {
        return kind;
    }

    public int getSecEnd() {
        return secEnd;
    }

    public int getSecStart() {
        return secStart;
    }

    public void setSecStart(final int secStart) {
        this.secStart = secStart;
    }

    @Override
    public String toString() {
        return "PrognosisItem [secStart=" + secStart + ", secEnd=" + secEnd
                + ", prognosisKind=" + kind + ", probability="
                + probability + ", coordY1=" + coordY1 + ", coordY2="
                + coordY2 + "]";
    }
}
