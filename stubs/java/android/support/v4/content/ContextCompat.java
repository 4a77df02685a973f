// Stand-in for the Android support library's ContextCompat, which no registry here serves: only
// the member the SDK calls. Compiled with the SDK, left out of its jar.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Unlike the support library, which throws on a null permission, this stub has no null check.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
