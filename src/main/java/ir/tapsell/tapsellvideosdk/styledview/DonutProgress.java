/*
 * Draws a round progress indicator. The constructor copies the colours and sizes from Attrs into
 * four paints. setProgress clamps the value and asks for a redraw, and onDraw then paints, in this
 * order, the inner fill, the full background ring, the arc for the progress, and the label in the
 * middle.
 */
package ir.tapsell.tapsellvideosdk.styledview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * A ring whose arc shows progress out of max, with the progress written in its middle.
 */
public class DonutProgress extends View implements NoProguard {

    /**
     * Holds the settings; max is read from it on every setProgress and onDraw.
     */
    private final Attrs attrs;
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every onDraw so no new rectangle is made on each frame.
     */
    private final RectF ring = new RectF();
    private int progress;

    public DonutProgress(Context context, AttributeSet attributeSet, int defStyle, Attrs attrs) {
        super(context, attributeSet, defStyle);
        this.attrs = attrs;
        // The starting value is taken from Attrs without being clamped.
        progress = attrs.progress;
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setColor(attrs.finishedColor);
        finishedPaint.setStrokeWidth(attrs.finishedStrokeWidth);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setColor(attrs.unfinishedColor);
        unfinishedPaint.setStrokeWidth(attrs.unfinishedStrokeWidth);
        innerPaint.setColor(attrs.innerBackgroundColor);
        textPaint.setColor(attrs.textColor);
        textPaint.setTextSize(attrs.textSize);
        // Centred alignment makes the x given to drawText the middle of the label.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getMax() {
        return attrs.max;
    }

    public void setProgress(int progress) {
        // Clamps to 0..max: with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, attrs.max));
        // Asks for a new onDraw so the change is shown.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Pulls the ring in by half the wider stroke so no stroke is cut off at the view's edge.
        // With 10 and 10, the ring of a 100x100 view runs from 5 to 95.
        float inset = Math.max(attrs.finishedStrokeWidth, attrs.unfinishedStrokeWidth) / 2;
        ring.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Drawn first so the two arcs lie on top of the fill.
        canvas.drawCircle(ring.centerX(), ring.centerY(), ring.width() / 2, innerPaint);
        // Starting angle -90 is twelve o'clock, and 360 draws the full background circle.
        canvas.drawArc(ring, -90, 360, false, unfinishedPaint);
        // Multiplying as float before dividing keeps the fraction: progress 25 of 100 sweeps 90
        // degrees clockwise from the top.
        canvas.drawArc(ring, -90, 360f * progress / attrs.max, false, finishedPaint);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // enough to centre the text's height on the ring.
        float baseline = ring.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        // With the defaults and progress 25, this draws "25%".
        canvas.drawText(attrs.prefixText + progress + attrs.suffixText, ring.centerX(), baseline, textPaint);
    }

    /**
     * The ring's settings; a null takes the default.
     */
    public static class Attrs {
        /**
         * Only the starting progress; the view keeps its own value after that.
         */
        private final int progress;
        private final int max;
        private final int unfinishedColor;
        private final int finishedColor;
        private final float finishedStrokeWidth;
        private final float unfinishedStrokeWidth;
        private final float textSize;
        private final int textColor;
        private final String prefixText;
        private final String suffixText;
        private final int innerBackgroundColor;

        /**
         * Each null argument is replaced by its default. Sizes are in pixels, as Paint takes them.
         */
        public Attrs(Integer progress, Integer max, Integer unfinishedColor, Integer finishedColor,
                     Float finishedStrokeWidth, Float unfinishedStrokeWidth, Float textSize,
                     Integer textColor, String prefixText, String suffixText, Integer innerBackgroundColor) {
            this.progress = progress != null ? progress : 0;
            // Default 100; every drawn sweep is a fraction of this value.
            this.max = max != null ? max : 100;
            this.unfinishedColor = unfinishedColor != null ? unfinishedColor : Color.rgb(204, 204, 204);
            this.finishedColor = finishedColor != null ? finishedColor : Color.rgb(66, 145, 241);
            this.finishedStrokeWidth = finishedStrokeWidth != null ? finishedStrokeWidth : 10f;
            this.unfinishedStrokeWidth = unfinishedStrokeWidth != null ? unfinishedStrokeWidth : 10f;
            this.textSize = textSize != null ? textSize : 18f;
            this.textColor = textColor != null ? textColor : Color.rgb(66, 145, 241);
            this.prefixText = prefixText != null ? prefixText : "";
            this.suffixText = suffixText != null ? suffixText : "%";
            this.innerBackgroundColor = innerBackgroundColor != null ? innerBackgroundColor : Color.TRANSPARENT;
        }
    }
}
