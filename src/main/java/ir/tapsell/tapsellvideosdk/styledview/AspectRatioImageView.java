/*
 * Image view whose measured height follows the drawable's aspect ratio at the width the parent
 * offers.
 */
package ir.tapsell.tapsellvideosdk.styledview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class AspectRatioImageView extends ImageView implements NoProguard {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Integer math: width 300 with a 200x100 drawable gives 300*100/200 = 150. With no
            // drawable, getDrawable returns null and the catch falls back to the default
            // measurement.
            int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
            setMeasuredDimension(width, height);
        } catch (NullPointerException e) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            e.printStackTrace();
        }
    }
}
