// Stand-in for support-v4's android.support.v4.content.ContextCompat. It replaces the 19.1.0 class of the
// same name (compiled classes come before the jar), adding the newer getDrawable/checkSelfPermission the
// project calls, and keeping startActivities(Context, Intent[], Bundle), which 19.1.0's TaskStackBuilder calls.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class ContextCompat {

    /**
     * Starts the intents as one task stack; always possible on SDK 35, so it returns true.
     */
    public static boolean startActivities(Context context, Intent[] intents, Bundle options) {
        context.startActivities(intents, options);
        return true;
    }

    /**
     * The drawable for a resource id, styled by the context's theme.
     */
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
