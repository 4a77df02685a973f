/*
 * Loads a logo from a URL into an ImageView, shared through a single lazily made instance.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class UiHelper {
    private static UiHelper instance;
    /**
     * Tied to the main looper so a downloaded bitmap can be handed to the view on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static UiHelper getInstance(Context context) {
        // The context is not used; the first call makes the single instance.
        if (instance == null)
            instance = new UiHelper();
        return instance;
    }

    /**
     * Shows the default at once; the image at url, when there is one, replaces it once downloaded,
     * and on any failure the default stays.
     */
    public void showLogoWithSpecificDefault(final String url, final ImageView imageView, Drawable defaultDrawable) {
        // Runs on the caller's thread before any network work, so the view always shows something
        // at once.
        imageView.setImageDrawable(defaultDrawable);
        if (url == null)
            return;
        // A new thread for each call keeps the download off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream returns null when the bytes are not an image, and the early
                    // return then keeps the default.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null)
                        return;
                    // The view may only be changed on the main thread, so the bitmap is posted
                    // there.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // Any failure, whether a bad URL, a network error or a decode error, is only
                    // printed, and the default image stays.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
