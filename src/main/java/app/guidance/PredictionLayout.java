/*
 * Computes a square cell grid for a prediction overlay, along with the resource colours, icons and
 * line widths it is drawn with, and exposes them through the OverlayRenderer getters. The caller
 * stores the screen width through setSlot, the height through setPriority and a Context through
 * attachContext, then calls invalidate. invalidate loads drawables and colours and measures a
 * sample text. It may add grid rows on tall portrait screens, derives two perspective distances,
 * and finally fits the grid, which sets the flag returned by isEnabled. The row-count fields are
 * static, so all instances share them and invalidate rewrites them.
 */
package app.guidance;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.quataro.android.ssp.AppConstants;
import de.quataro.android.ssp.R;

import java.util.Locale;

import log.Logger;

/**
 * Fields loaded by invalidate (drawables, colours, grid counts, distances) read as null or zero
 * until its first call.
 */
public class PredictionLayout implements OverlayRenderer {

    private static final String TAG = "PredictionLayout";

    /**
     * Anzahl der Gitterzeilen, Default <code>18</code>.
     */
    public static int       gridRows            = 18;
    /**
     * Evaluated once at class load from the initial 18 rows, giving 21; this class never reassigns
     * it, so invalidate resets gridHeightFloat to 21 before any widening.
     */
    public static float     defaultGridSize     = gridRows + 3;
    /**
     * Kept in step with gridRows by invalidate; with 18 rows these are 17 and 9, the values the
     * default distance formulas use.
     */
    public static int       gridRowsMinusOne    = gridRows - 1;
    public static int       gridRowsMinusNine   = gridRows - 9;

    /**
     * Fewest columns computeGridLayout accepts; it shrinks the cell one pixel at a time until the
     * screen width holds this many.
     */
    private final int       gridLimit           = 12;

    /**
     * Winkel in Rad.
     */
    private final double    sectorAngle         = StrictMath.PI / 8;

    /**
     * Float used by the distance formulas: 21 by default, or the fitted gridHeight after
     * invalidate adds rows.
     */
    private float           gridHeightFloat     = defaultGridSize;

    /**
     * Skalierung, im Kompaktmodus verringert.
     */
    private float           compactScale        = 2;

    /**
     * Exposed by getScaleX; setSelected switches it between 3 and 1.30.
     */
    private float           penWidth            = 3;

    /**
     * Multiplier in the first distance formula of invalidate, so both derived distances scale
     * linearly with it.
     */
    private float           distanceFactor      = 300;
    /**
     * Both are derived in invalidate and exposed by getSpeed and getStrokeWidth; they stay zero
     * until then.
     */
    private float           distanceBehindStopLine = 0;
    private float distanceFromViewer = 0;
    /**
     * Gitter Pixel-Koordinate, X
     */
    private float           gridLeftX       = 0;
    /**
     * Gitter Pixel-Koordinate, Y
     */
    private float           gridTopY        = 0;
    /**
     * Gitter Pixel-Koordinate, X
     */
    private float           gridRightX      = 0;
    /**
     * Gitter Pixel-Koordinate, Y
     */
    private float           gridBottomY     = 0;
    /**
     * Strichbreite für Linien.
     */
    private float           lineWidth           = 4.75f;
    /**
     * Divided by the same factor as lineWidth when invalidate adds rows.
     */
    private float           maxLineWidth           = 6f;

    /**
     * Intern initialisiert, abgefragt über isEnabled().
     */
    private boolean         layoutReady         = false;

    /**
     * Bildschirmgröße in Pixel
     */
    private int             screenWidth;
    private int             screenHeight;

/*****************************
 *
 *      Abgeleitete Dimensionen
 *
 * ****************************
 */

    /**
     * Anzahl der Zellen Y, verursacht durch Seitenverhältnis Bildschirm und Zellgröße, Hochformat/Querformat
     */
    private int             gridHeight;
    /**
     * Y-Versatz des Gitters
     */
    private int             gridYOffset;
    /**
     * Anzahl der Zellen X, verursacht durch Seitenverhältnis Bildschirm und Zellgröße, Hochformat/Querformat.
     */
    private int             gridColumns;
    /**
     * Pixel, Kantenlänge einer Zelle.
     */
    private int             gridCellSize;

    /**
     * Drawable-Objekt für Icons.
     */
    private Drawable        halfLeftArrow;
    private Drawable        halfRightArrow;
    private Drawable        turnLeftArrow;
    private Drawable        turnRightArrow;
    private Drawable        turnLeftArrow2d;
    private Drawable        turnRightArrow2d;
    private Drawable        indirectLeftArrow;
    private Drawable        autoIcon;
    private Drawable        autoTestIcon;
    private Drawable        autoDemoIcon;

    /**
     * Farbverläufe der Hintergründe
     */
    private int backgroundGradientStart;
    private int backgroundGradientEnd;
    private int skyGradientStart;
    private int skyGradientEnd;

    /**
     * Farben aus den Ressourcen
     */
    private int basicRedColor;
    private int basicGreenColor;
    private int uncertainPredictionColor;
    private int darkGrayColor;
    private int gray27Color;
    private int errorGrayColor;
    private int errorDarkGrayColor;
    private int trLightGreenColor;
    private int trLightYellowColor;
    private int trLightRedColor;
    private int whiteColor;
    private int blackColor;
    private int debugTextColor;
    private int debugGridColor;
    private float textSize;
    private int operatesOnRequestActiveColor;
    private int operatesOnRequestActiveBackgroundColor;

    /**
     * Textgrenzen von "BPS 0" in Standardschriftgröße
     */
    private Rect textBounds = new Rect();
    /**
     * Used by every resource lookup and by getTextColor, so attachContext must come before
     * invalidate.
     */
    private Context context;
    private boolean compactMode = false;
    /**
     * Set by setVisible and read only in invalidate, so a change alters the red and green colours
     * only after the next invalidate.
     */
    private boolean debugEnabled = false;

    /**
     * Fits square cells to the screen and centres the grid, storing cell size, row and column
     * counts and pixel edges. It returns false without touching them while either screen dimension
     * is zero. Example, 1080x1920 portrait: 1920/21 gives 91-pixel cells and 11 columns, fewer
     * than gridLimit, so the loop drops to 90. There 1920/90 gives 21 rows with 30 spare pixels
     * (top edge 15), and 1080/90 gives exactly 12 columns (left edge 0).
     */
    private boolean computeGridLayout()
    {
        if( screenWidth == 0 || screenHeight == 0 )
            return false;

        // Start value that also stays in effect when the orientation is neither portrait nor
        // landscape.
        gridHeight = 21;
        // Arbeite nur im LandScape und Porträtmodus
        switch( getTextColor() )
        {
            case Configuration.ORIENTATION_PORTRAIT:
                gridHeight = 21;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                gridHeight = 19;
                break;
            default:
                Logger.warning(TAG , "Bildschirmneigung nicht erkannt, nehme Hochformat als standard Wert an="+getTextColor());
        }

        gridYOffset = 1;

        // Integer division drops the remainder, which the following lines split evenly above and
        // below the grid.
        gridCellSize = screenHeight / gridHeight;
        // Zentrierte Ausrichtung des Gitters berechnen
        if( screenHeight % gridHeight != 0 )
        {
            // Half the leftover pixels form the top margin, e.g. 1920 % 21 = 9 gives 4.5; the
            // bottom edge mirrors it.
            gridTopY = (float) (screenHeight % gridHeight) / 2.0f;
            gridBottomY = screenHeight - gridTopY;
        }
        else
        {
            gridTopY = 0.0f;    // vom oberen Rand weg
            gridBottomY = screenHeight*1.0f;
        }

        // Columns follow from the cell size fixed by the rows; the width remainder is centred the
        // same way.
        gridColumns = screenWidth / gridCellSize;
        // Zentrierte Ausrichtung des Gitters berechnen
        if( screenWidth % gridCellSize != 0 )
        {
            gridLeftX = (float) (screenWidth % gridCellSize) / 2.0f;
            gridRightX = screenWidth - gridLeftX;
        }
        else
        {
            gridLeftX = 0.0f;    // am linken Rand
            gridRightX = screenWidth * 1.0f;
        }

        // Zellgröße verkleinern, bis mindestens gridLimit Spalten passen
        while( gridColumns < gridLimit )
        {
            // Each shrink recomputes rows and columns from the new cell size, so here the row
            // count follows the cell rather than the 21 or 19 from the switch. On narrow screens
            // this yields more rows, which invalidate then checks for widening.
            gridCellSize--;

            gridHeight = screenHeight / gridCellSize;
            // Zentrierte Ausrichtung des Gitters berechnen
            if( screenHeight % gridCellSize != 0 )
            {
                gridTopY = (float) (screenHeight % gridCellSize) / 2.0f;
                gridBottomY = screenHeight - gridTopY;
            }
            else
            {
                gridTopY = 0.0f;    // vom oberen Rand weg
                gridBottomY = screenHeight*1.0f;
            }

            gridColumns = screenWidth / gridCellSize;
            // Zentrierte Ausrichtung des Gitters berechnen
            if( screenWidth % gridCellSize != 0 )
            {
                gridLeftX = (float) (screenWidth % gridCellSize) / 2.0f;
                gridRightX = screenWidth - gridLeftX;
            }
            else
            {
                gridLeftX = 0.0f;    // am linken Rand
                gridRightX = screenWidth * 1.0f;
            }
        }

        Logger.info(TAG, "Bildschirm BxH="+ screenWidth +","+ screenHeight +", Gitter BxH="+gridColumns+", "+ gridHeight);
        Logger.info(TAG, "Gitter Y Offset = "+gridYOffset+", Gitterfeldgröße = "+ this.gridCellSize +" Pixel");
        Logger.info(TAG, "Szenenbreite (x * Gittergröße) = "+(gridColumns* gridCellSize)+" Szenenhöhe   (y * Gittergröße) = "+(gridHeight* gridCellSize));
        Logger.info(TAG, "Gitter links oben (x,y)="+gridLeftX+","+gridTopY+" Gitter rechts untern (x,y)="+gridRightX+","+gridBottomY);

        return true;
    }

    @Override
    public int getMarginTop() {
        return darkGrayColor;
    }

    @Override
    public int getMarginBottom() {
        return gridRows;
    }

    @Override
    public int getMarginStart() {
        return gridRowsMinusNine;
    }

    @Override
    public int getMarginEnd() {
        return uncertainPredictionColor;
    }

    @Override
    public int getPaddingLeft() {
        return gridCellSize;
    }

    @Override
    public int getPaddingRight() {
        return skyGradientStart;
    }

    @Override
    public float getTextSize2() {
        return lineWidth;
    }

    @Override
    public Drawable getIconNormal() {
        return halfLeftArrow;
    }

    @Override
    public int getTextColor() {
        // Returns the Configuration orientation constant of the attached Context, which
        // computeGridLayout and invalidate compare with ORIENTATION_PORTRAIT and
        // ORIENTATION_LANDSCAPE.
        return context.getResources().getConfiguration().orientation;
    }

    @Override
    public float getStrokeWidth() {
        return distanceFromViewer;
    }

    @Override
    public int getStrokeColor() {
        return basicRedColor;
    }

    @Override
    public Drawable getIconActive() {
        return indirectLeftArrow;
    }

    @Override
    public int getCornerRadius() {
        return errorDarkGrayColor;
    }

    @Override
    public float getElevation() {
        return distanceFactor;
    }

    @Override
    public Drawable getIconDisabled() {
        return turnLeftArrow;
    }

    @Override
    public Rect getBounds() {
        // Hands out the Rect instance itself, which invalidate overwrites in place on each call.
        return textBounds;
    }

    @Override
    public int getWidth() {
        return whiteColor;
    }

    @Override
    public int getGridYOffset() {
        return gridYOffset;
    }

    @Override
    public int getMinWidth() {
        return operatesOnRequestActiveBackgroundColor;
    }

    @Override
    public int getMinHeight() {
        return gridHeight;
    }

    @Override
    public int getMaxWidth() {
        return gray27Color;
    }

    @Override
    public int getMaxHeight() {
        return blackColor;
    }

    @Override
    public void setVisible(boolean visible) {
        this.debugEnabled = visible;
    }

    @Override
    public String formatLabel(int resId, int value) {
        if (context != null) {
            // Fills the resource format string with one int using the default locale; without an
            // attached Context it returns null.
            return String.format(Locale.getDefault(), context.getResources().getString(resId), value);
        }
        return null;
    }

    @Override
    public float getScaleX() {
        return penWidth;
    }

    @Override
    public float getScaleY() {
        return gridHeightFloat;
    }

    /**
     * Compact mode lowers compactScale from 2 to 0.8 and penWidth from 3 to 1.30; passing the
     * current mode again changes nothing.
     */
    @Override
    public void setSelected(boolean compact) {
        if (compactMode != compact) {
            compactMode = compact;
            if (compact) {
                compactScale = .8f;
                penWidth = 1.30f;
            } else {
                compactScale = 2f;
                penWidth = 3f;
            }
        }
    }

    @Override
    public Drawable getBackground() {
        return halfRightArrow;
    }

    @Override
    public int getRowCount() {
        // Returns the screen height in pixels from setPriority; getColumnCount likewise returns
        // the width from setSlot.
        return screenHeight;
    }

    @Override
    public int getColumnCount() {
        return screenWidth;
    }

    @Override
    public boolean isEnabled() {
        return layoutReady;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    /**
     * Must run after attachContext, setSlot and setPriority, and again after setVisible or a
     * change of size or orientation, since nothing else refreshes these fields. Repeated calls
     * start from the same 18-row defaults because they are reset below.
     */
    @Override
    public void invalidate() {
        autoIcon = ContextCompat.getDrawable(context, R.drawable.apha_auto);
        autoTestIcon = ContextCompat.getDrawable(context, R.drawable.apha_auto_test);
        autoDemoIcon = ContextCompat.getDrawable(context, R.drawable.apha_auto_demo);
        halfLeftArrow = ContextCompat.getDrawable(context, R.drawable.abbiegepfeilhalblinks);
        halfRightArrow = ContextCompat.getDrawable(context, R.drawable.abbiegepfeilhalbrechts);
        turnLeftArrow = ContextCompat.getDrawable(context, R.drawable.abbiegerpfeil_links);
        turnRightArrow = ContextCompat.getDrawable(context, R.drawable.abbiegerpfeil_rechts);
        turnLeftArrow2d = ContextCompat.getDrawable(context, R.drawable.icon_abbiegerpfeil_links_2d);
        turnRightArrow2d = ContextCompat.getDrawable(context, R.drawable.icon_abbiegerpfeil_rechts_2d);
        indirectLeftArrow = ContextCompat.getDrawable(context, R.drawable.ic_abbiegepfeillinksindirekt);

        // A TextView created only to read the platform default text size, which becomes textSize
        // and the size the sample string is measured in.
        TextView textView = new TextView(context);
        textSize = textView.getTextSize();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextSize( textSize );
        paint.getTextBounds("BPS 0", 0, 5, textBounds);

        backgroundGradientStart = ContextCompat.getColor(context, R.color.predictionViewBackgroundGradientStart);
        backgroundGradientEnd = ContextCompat.getColor(context, R.color.predictionViewBackgroundGradientEnd);
        skyGradientStart = ContextCompat.getColor(context, R.color.predictionViewBackgroundSkyGradientStart);
        skyGradientEnd = ContextCompat.getColor(context, R.color.predictionViewBackgroundSkyGradientEnd);
        // With debug enabled, plain Color.RED and Color.GREEN replace the resource colours; no
        // other colour depends on the flag.
        basicRedColor = !debugEnabled ? ContextCompat.getColor(context, R.color.colorBasicRed) : Color.RED;
        basicGreenColor =  !debugEnabled ? ContextCompat.getColor(context, R.color.colorBasicGreen) : Color.GREEN;
        uncertainPredictionColor = ContextCompat.getColor(context, R.color.uncertainPrediction);
        darkGrayColor = ContextCompat.getColor(context, R.color.colorDarkGray);
        gray27Color = ContextCompat.getColor(context, R.color.colorGray27);
        errorGrayColor = ContextCompat.getColor(context, R.color.colorErrorGray);
        errorDarkGrayColor = ContextCompat.getColor(context, R.color.colorErrorDarkGray);
        trLightGreenColor = ContextCompat.getColor(context, R.color.colorTrLigthGreen);
        trLightYellowColor = ContextCompat.getColor(context, R.color.colorTrLigthYellow);
        trLightRedColor = ContextCompat.getColor(context, R.color.colorTrLigthRed);
        whiteColor = ContextCompat.getColor(context, R.color.colorWhite);
        blackColor = ContextCompat.getColor(context, R.color.colorBlack);
        debugTextColor = ContextCompat.getColor(context, R.color.colorDebugText);
        debugGridColor = ContextCompat.getColor(context, R.color.colorDebugGrid);
        operatesOnRequestActiveColor = ContextCompat.getColor(context, R.color.colorOperatesOnRequestActive);
        operatesOnRequestActiveBackgroundColor = ContextCompat.getColor(context, R.color.colorOperatesOnRequestActiveBackground);

        // Reset to 18 rows so a second call does not start from rows widened by the previous one.
        gridRows = 18;
        gridRowsMinusOne = 18 - 1;
        gridRowsMinusNine = 18 - 9;
        lineWidth = 4.75f;
        maxLineWidth = 6f;
        gridHeightFloat = defaultGridSize;
        // Prüfe, ob aufgrund des Bildschirm-Seitenverhältnisses weitere Zeilen möglich wären
        if( computeGridLayout() && getTextColor() == Configuration.ORIENTATION_PORTRAIT && ( (gridHeight - 3) > gridRows) ) {
            // Reached only in portrait when the fitted grid has more than three rows beyond
            // gridRows. Example: a 1080x2400 screen needs 90-pixel cells for 12 columns, and
            // 2400/90 gives 26 rows, so 23 exceeds 18.
            Logger.debug(TAG, "Korrigiere Gitteranzahl Höhe von "+gridRows+" zu "+(gridHeight - 3));

            // Kompensation Erhöhung der Gitterpunkte, verringere die Linienstärke
            float scale = 1.0f + ((float) StrictMath.min(gridHeight - 3 - gridRows, 3) / 3.0f);
            // The factor grows by a third per extra row, capped at three rows, so it lies between
            // 4/3 and 2. With 26 rows it is 1 + min(5,3)/3 = 2, taking lineWidth to 2.375 and
            // maxLineWidth to 3.
            lineWidth /= scale;
            maxLineWidth /= scale;
            // gridHeightFloat takes the full fitted count (26 in the example), three more than
            // gridRows, matching the default gap between 21 and 18.
            gridRows = gridHeight - 3;
            gridHeightFloat = (float) gridHeight;
            gridRowsMinusOne = gridRows - 1;
            gridRowsMinusNine = gridRows - 9;
        }

        // With the defaults (21, 17, 9) this gives (21 - 17) * 300 = 1200, then 1200 / (17*21/9 -
        // 21) ≈ 1200 / 18.67 ≈ 64.29. distanceFromViewer becomes (21/9 - 1) * 64.29 ≈ 85.71.
        distanceBehindStopLine = (gridHeightFloat - gridRowsMinusOne) * distanceFactor;
        distanceBehindStopLine = distanceBehindStopLine / ((( gridRowsMinusOne * gridHeightFloat ) / gridRowsMinusNine) - gridHeightFloat);
        distanceFromViewer = ( ( gridHeightFloat / gridRowsMinusNine ) - 1.0f) * distanceBehindStopLine;

        Logger.debug(TAG, "Distanz hinter Haltelinie="+distanceBehindStopLine+" Distanz vom Standpunkt="+distanceFromViewer);

        // The second fit uses unchanged inputs and reproduces the grid; its result marks the
        // layout ready only when both screen dimensions are non-zero.
        layoutReady = computeGridLayout();
    }

    @Override
    public float getAngle() {
        return textSize;
    }

    @Override
    public double getRatio() {
        return sectorAngle;
    }

    @Override
    public float getOpacity() {
        return gridTopY;
    }

    @Override
    public int getIndex() {
        return basicGreenColor;
    }

    @Override
    public float getOffset() {
        return compactScale;
    }

    @Override
    public Drawable getIconPressed() {
        // Running takes precedence over paused: running gives the demo icon, otherwise paused
        // gives the test icon, otherwise the plain icon. Both flags are read on each call.
        return AppConstants.running.get()
                ? autoDemoIcon
                : AppConstants.paused.get()
                ? autoTestIcon
                : autoIcon;
    }

    @Override
    public Drawable getIconFocused() {
        return turnRightArrow;
    }

    @Override
    public float getWeight() {
        return gridBottomY;
    }

    @Override
    public String getLabel(int resId) {
        if (context != null) {
            return context.getResources().getString(resId);
        }
        return null;
    }

    @Override
    public int getPriority() {
        return gridColumns;
    }

    @Override
    public void setPriority(int gridHeight) {
        // Stores the screen height; together with setSlot it must precede invalidate for
        // computeGridLayout to return true.
        this.screenHeight = gridHeight;
    }

    @Override
    public int getLevel() {
        return errorGrayColor;
    }

    @Override
    public float getSpeed() {
        return distanceBehindStopLine;
    }

    @Override
    public int getCount() {
        return operatesOnRequestActiveColor;
    }

    @Override
    public float getDistance() {
        return gridLeftX;
    }

    @Override
    public int getSlot() {
        return debugTextColor;
    }

    @Override
    public void setSlot(int gridWidth) {
        this.screenWidth = gridWidth;
    }

    @Override
    public float getTime() {
        return maxLineWidth;
    }

    @Override
    public float getWeightFactor() {
        return gridRightX;
    }

    @Override
    public int getSize() {
        return debugGridColor;
    }
}
