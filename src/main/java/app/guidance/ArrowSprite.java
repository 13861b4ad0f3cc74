/*
 * Stores one display arrow: its position order, x/y offsets, key text and a size value, all given
 * at construction. The four setters make the direction flags mutually exclusive. The soft flag
 * separates leftish/rightish from left/right, and calling a setter later replaces the earlier
 * direction. Arrows compare by ascending order value.
 */
package app.guidance;

/**
 * Hilfsklasse.
 * Ein Pfeil der Anzeige mit Reihenfolge, Position, Schluessel und Richtung.
 */
class ArrowSprite implements Comparable {
    /**
     * The position rank that compareTo uses for sorting.
     */
    private final int order;
    private float offsetX;
    private float offsetY;
    private final String text;
    private final int textSize;
    private boolean left;
    private boolean right;
    private boolean soft;

    /**
     * Both direction flags start false, so an arrow with no setter call is left unflagged.
     */
    ArrowSprite(int order, float offsetX, float offsetY, String text, int textSize) {
        this.order = order;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.textSize = textSize;
        this.text = text;
    }

    /**
     * Compares by order value only, so arrows at the same position compare as equal.
     */
    public int compareByOrder(ArrowSprite o2) {
        Integer order1 = Integer.valueOf(this.order);
        Integer order2 = Integer.valueOf(o2.getOrder());
        return order1.compareTo(order2);
    }

    int getTextSize() {
        return textSize;
    }

    float getOffsetX() {
        return offsetX;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByOrder((ArrowSprite) o);
    }

    public int getOrder() {
        return order;
    }

    float getOffsetY() {
        return offsetY;
    }

    public String getText() {
        return text;
    }

    boolean isSoft() {
        return soft;
    }

    boolean isLeft() {
        return left;
    }

    boolean isRight() {
        return right;
    }

    /**
     * Example: setRight followed by setLeftish leaves left true, right false and soft true.
     */
    void setLeftish() {
        left = true;
        right = false;
        soft = true;
    }

    void setRightish() {
        right = true;
        left = false;
        soft = true;
    }

    void setLeft() {
        left = true;
        right = false;
        soft = false;
    }

    void setRight() {
        right = true;
        left = false;
        soft = false;
    }
}
