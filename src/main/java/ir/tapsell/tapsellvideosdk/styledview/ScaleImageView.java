/*
 * Image view that fills in whichever measure-spec size is zero from the drawable's aspect ratio
 * and otherwise keeps the sizes it is given.
 */
package ir.tapsell.tapsellvideosdk.styledview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class ScaleImageView extends ImageView implements NoProguard {

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable d = getDrawable();

            // A missing drawable measures as 0x0 rather than falling back to the default
            // measurement.
            if (d == null) {
                this.setMeasuredDimension(0, 0);
                return;
            }

            // getSize ignores the spec mode, so zero here means a zero size whatever the mode.
            int newWidth = MeasureSpec.getSize(widthMeasureSpec);
            int newHeight = MeasureSpec.getSize(heightMeasureSpec);

            if ((newHeight == 0) && (newWidth == 0))
                this.setMeasuredDimension(newWidth, newHeight);
            else if (newHeight == 0)
                this.setMeasuredDimension(newWidth, newWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth());
            else if (newWidth == 0)
                this.setMeasuredDimension(newHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight(), newHeight);
            else
                this.setMeasuredDimension(newWidth, newHeight);
        } catch (Exception ex) {
            // Any exception, including division by a zero intrinsic size, falls back to
            // ImageView's own measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
