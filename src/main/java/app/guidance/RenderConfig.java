package app.guidance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Messenger;

import app.model.FlaggedItem;
import app.model.Prognosis;
import app.model.PrognosisItem;
import app.model.TurnLane;

import java.util.LinkedList;
import java.util.Map;

/**
 * Zeichnet das Grünband im mittleren Rahmen des Gitters: 12 Zellen breit, getMarginBottom()
 * Zeilen hoch ab Zeile getGridYOffset(), unten 0 m, oben getElevation() m voraus. Jede Prognose
 * bekommt die Spalte ihres Pfeils aus ArrowLayout.buildArrows; ein Zeitfenster liegt dort auf der
 * Straße, wo das Fahrzeug mit der aktuellen Geschwindigkeit während des Fensters ist, bis zur
 * Haltelinie. Die Farbe an der Haltelinie ist also die bei Ankunft.
 */
public class RenderConfig extends BaseGuidanceView {

    /**
     * Kreuzungslänge in m, solange die Prognose keine eigene liefert.
     */
    private static final float CROSSING_SIZE = 20f;

    private final ArrowLayout layout = new ArrowLayout();
    private final boolean speaking;
    private final String greenUncertain;
    private final String watchTraffic;
    private final Bitmap watchTrafficIcon;
    private final Paint paint = new Paint();

    /**
     * speaking is what isSpeaking() reports. The messenger and the three bicycle drawables are not
     * drawn in this form.
     */
    public RenderConfig(boolean speaking, String greenUncertain, String watchTraffic, Bitmap watchTrafficIcon,
                        Messenger messenger, Drawable bikeLeft, Drawable bikeMid, Drawable bikeRight) {
        this.speaking = speaking;
        this.greenUncertain = greenUncertain;
        this.watchTraffic = watchTraffic;
        this.watchTrafficIcon = watchTrafficIcon;
    }

    /**
     * @param prognoses     Prognosen der nächsten LSA
     * @param nextPrognoses Prognosen der LSA danach
     * @param lanes         Abbiegespuren
     */
    @Override
    public void draw(Canvas canvas, LinkedList prognoses, LinkedList nextPrognoses, LinkedList lanes, Float minDistance,
                     float crossingDistance, boolean showSignalGroups, Drawable turnIcon, boolean inCrossing) {
        float cell = style.getPaddingLeft();
        float left = style.getDistance() + (style.getPriority() / 2 - 6) * cell;
        float top = style.getOpacity() + style.getGridYOffset() * cell;
        RectF frame = new RectF(left, top, left + 12 * cell, top + style.getMarginBottom() * cell);

        drawColumns(canvas, frame, nextPrognoses, new LinkedList(), showSignalGroups);
        drawColumns(canvas, frame, prognoses, lanes, showSignalGroups);

        // Hinweis unter dem Schatten oben, wenn das laufende Grün unsicher oder das Ende von Rot
        // nicht absehbar ist
        String text = null;
        boolean watch = false;
        for (Object o : prognoses) {
            Prognosis p = (Prognosis) o;
            FlaggedItem state = p.getItems().isEmpty() ? null : layout.buildState(p, false);
            if (state == null)
                continue;
            if (!state.isFixed() && layout.quantize(state.getItem().getProbability()) < 1f) {
                text = greenUncertain;
                break;
            }
            if (state.isFixed() && !state.isValid()) {
                text = watchTraffic;
                watch = true;
                break;
            }
        }
        if (text != null) {
            if (watch)
                canvas.drawBitmap(watchTrafficIcon, null, new RectF(frame.centerX() - cell, frame.top + 4 * cell,
                        frame.centerX() + cell, frame.top + 6 * cell), null);
            paint.setColor(style.getWidth());
            paint.setTextSize(style.getAngle());
            canvas.drawText(text, frame.centerX() - paint.measureText(text) / 2, frame.top + 7 * cell, paint);
        }

        if (turnIcon != null) {
            turnIcon.setBounds(Math.round(frame.centerX() - cell), Math.round(frame.bottom - 2 * cell),
                    Math.round(frame.centerX() + cell), Math.round(frame.bottom));
            turnIcon.draw(canvas);
        }
    }

    /**
     * Zeichnet die Spalten der Prognosen mit ihren Zeitfenstern und die Pfeile der Abbiegespuren,
     * jeweils mit Haltelinie.
     */
    private void drawColumns(Canvas canvas, RectF frame, LinkedList prognoses, LinkedList lanes, boolean labels) {
        Map arrows = layout.buildArrows(prognoses, lanes);
        float perMetre = frame.height() / style.getElevation();
        for (Object o : prognoses) {
            Prognosis p = (Prognosis) o;
            ArrowSprite arrow = (ArrowSprite) arrows.get(p.getSgUid());
            if (arrow == null || p.getDistance() <= 0)
                continue;
            float end = Math.min(p.getDistance(), style.getElevation());
            for (Object i : p.getItems()) {
                PrognosisItem item = (PrognosisItem) i;
                float from = Math.min(getSpeed() * item.getSecStart() / 1000f, end);
                float to = Math.min(getSpeed() * item.getSecEnd() / 1000f, end);
                paint.setColor(layout.blendColor(style, layout.quantize(item.getProbability())));
                canvas.drawRect(left(frame, arrow), frame.bottom - to * perMetre, right(frame, arrow),
                        frame.bottom - from * perMetre, paint);
            }
            drawStopLine(canvas, frame, arrow, frame.bottom - end * perMetre, labels);
        }
        for (Object o : lanes) {
            TurnLane lane = (TurnLane) o;
            ArrowSprite arrow = (ArrowSprite) arrows.get(lane.getKey());
            if (arrow != null && lane.getDistance() > 0)
                drawStopLine(canvas, frame, arrow,
                        frame.bottom - Math.min(lane.getDistance(), style.getElevation()) * perMetre, labels);
        }
    }

    /**
     * Haltelinie, darunter der Abbiegepfeil und auf Wunsch die SG-Kennung.
     */
    private void drawStopLine(Canvas canvas, RectF frame, ArrowSprite arrow, float y, boolean labels) {
        float x1 = left(frame, arrow);
        float x2 = right(frame, arrow);
        float cell = style.getPaddingLeft();
        paint.setColor(style.getWidth());
        canvas.drawRect(x1, y - style.getTextSize2(), x2, y, paint);
        Drawable icon = arrow.isLeft() ? (arrow.isSoft() ? style.getIconNormal() : style.getIconDisabled())
                : arrow.isRight() ? (arrow.isSoft() ? style.getBackground() : style.getIconFocused()) : null;
        if (icon != null) {
            float x = (x1 + x2) / 2;
            icon.setBounds(Math.round(x - cell), Math.round(y), Math.round(x + cell), Math.round(y + 2 * cell));
            icon.draw(canvas);
        }
        if (labels) {
            paint.setTextSize(style.getAngle());
            canvas.drawText(arrow.getText(), x1, frame.bottom, paint);
        }
    }

    /**
     * Die Versätze des Pfeils teilen die Rahmenbreite: die Kante liegt bei Mitte + Breite / Versatz,
     * -2 ist also der linke, 2 der rechte Rand.
     */
    private static float left(RectF frame, ArrowSprite arrow) {
        return frame.centerX() + frame.width() / arrow.getOffsetX();
    }

    private static float right(RectF frame, ArrowSprite arrow) {
        return frame.centerX() + frame.width() / arrow.getOffsetY();
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public boolean isSpeaking() {
        return speaking;
    }

    @Override
    public float getProgress() {
        return CROSSING_SIZE;
    }
}
