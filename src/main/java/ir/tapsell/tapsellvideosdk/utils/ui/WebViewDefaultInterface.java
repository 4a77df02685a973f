package ir.tapsell.tapsellvideosdk.utils.ui;

import android.app.Activity;

/**
 * The object VideoPage's end-screen page reaches as "JSInterface".
 */
public class WebViewDefaultInterface {
    private final Activity activity;

    public WebViewDefaultInterface(Activity activity) {
        this.activity = activity;
    }
}
