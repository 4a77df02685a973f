/*
 * Checks the SDK's styled views with no host or server. The text views must carry a non-default
 * typeface at 15sp, and the two image views must size one side from their bitmap.
 */
package ir.tapsell.tapsellvideosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.tapsell.tapsellvideosdk.styledview.AspectRatioImageView;
import ir.tapsell.tapsellvideosdk.styledview.ScaleImageView;
import ir.tapsell.tapsellvideosdk.styledview.StyledButton;
import ir.tapsell.tapsellvideosdk.styledview.StyledEditText;
import ir.tapsell.tapsellvideosdk.styledview.StyledTextView;
import ir.tapsell.tapsellvideosdk.utils.ImageResources;

@RunWith(RobolectricTestRunner.class)
public class StyledViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void styledTextTakesTheSdkFontAtFifteenSp() {
        // 15sp in pixels is 15 times scaledDensity; at a scaledDensity of 2 that would be 30 px.
        // It is compared with a tolerance of 0.01.
        float fifteenSp = 15 * context.getResources().getDisplayMetrics().scaledDensity;
        for (TextView view : new TextView[]{new StyledTextView(context), new StyledButton(context), new StyledEditText(context)}) {
            view.setText("hello");
            // The class name, used as the message, tells which of the three views failed.
            assertNotEquals(view.getClass().getSimpleName(), Typeface.DEFAULT, view.getTypeface());
            assertEquals(fifteenSp, view.getTextSize(), 0.01f);
        }
    }

    @Test
    public void imageViewsKeepTheImagesAspect() {
        AspectRatioImageView aspect = new AspectRatioImageView(context);
        aspect.setImageBitmap(ImageResources.actionBitmap);
        // Even though the height is given as exactly 50, the view measures 200 high from its 200
        // width and the bitmap, overriding the spec.
        aspect.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(200, aspect.getMeasuredHeight());

        ScaleImageView scale = new ScaleImageView(context);
        scale.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With no bitmap yet, ScaleImageView measures 0 wide despite an exact 200 width.
        assertEquals(0, scale.getMeasuredWidth());
        scale.setImageBitmap(ImageResources.replayBitmap);
        scale.measure(MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Once replayBitmap is set, the height follows the width: 150 for a width of 150.
        assertEquals(150, scale.getMeasuredHeight());
    }
}
