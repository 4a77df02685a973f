/*
 * Edit text that applies the yekan.ttf asset font and a 15sp size each time its text is set,
 * through the same steps as StyledButton's fontAndReshape.
 */
package ir.tapsell.tapsellvideosdk.styledview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class StyledEditText extends EditText implements NoProguard {

    public StyledEditText(Context context) {
        super(context);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Runs after super.setText stores the text, so the font and size are reapplied on every
        // text change made through setText.
        fontAndReshape(this);
    }

    /**
     * Sets text through the superclass only, so the font and size step does not run.
     */
    public void setPlainText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }

    public static void fontAndReshape(TextView tv) {
        String text = "";
        if (tv.getText() instanceof SpannedString) {
            text = ((SpannedString) tv.getText()).toString();
        } else if (tv.getText() instanceof SpannableString) {
            text = ((SpannableString) tv.getText()).toString();
        } else {
            text = tv.getText().toString();
        }

        // Only a StyledButton gets its text replaced by the plain string. A StyledEditText keeps
        // its text and spans as they are, and only its font and size change.
        if (tv instanceof StyledButton) {
            ((StyledButton) tv).setPlainText(text, BufferType.NORMAL);
        }

        try {
            // If loading the asset throws, the typeface is left as it is and the size below is
            // still set.
            tv.setTypeface(Typeface.createFromAsset(tv.getContext().getAssets(), "yekan.ttf"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
    }
}
