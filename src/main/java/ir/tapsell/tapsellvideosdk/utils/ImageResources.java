/*
 * Loads the images once, when the class is first used, from PNG files found by name next to this
 * class.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * VideoPage's images, each decoded once from a PNG shipped beside this class.
 */
public class ImageResources {

    /**
     * Every field is decoded during class initialisation, so loading any one of them loads all
     * nine images.
     */
    public static final Bitmap actionBitmap = load("action.png");
    public static final Bitmap closeBitmap = load("close.png");
    public static final Bitmap endCloseBitmap = load("end_close.png");
    public static final Bitmap replayBitmap = load("replay.png");
    public static final Bitmap logoOverlayBitmap = load("logo_overlay.png");
    public static final Drawable volumeOnDrawable = drawable("volume_on.png");
    public static final Drawable volumeOffDrawable = drawable("volume_off.png");
    public static final Drawable defaultLogoDrawable = drawable("default_logo.png");
    public static final Drawable bottomBarBackground = drawable("bottom_bar.png");

    private static Bitmap load(String name) {
        // The relative name is looked up in this class's own package. If the file is missing, the
        // stream is null, try-with-resources skips closing it, and BitmapFactory returns null.
        try (InputStream in = ImageResources.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // An IOException while closing the stream is rethrown with the file name as its
            // message.
            throw new IllegalStateException(name, e);
        }
    }

    private static Drawable drawable(String name) {
        // Uses the system Resources, so the drawable is scaled with the system density and not the
        // app's.
        return new BitmapDrawable(Resources.getSystem(), load(name));
    }
}
