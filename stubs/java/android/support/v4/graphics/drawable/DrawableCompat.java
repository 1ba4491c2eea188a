// Stand-in for support-v4's android.support.v4.graphics.drawable.DrawableCompat. It replaces the 19.1.0
// class of the same name (compiled classes come before the jar) with the newer wrap/setTint the project
// calls. No other 19.1.0 class calls it. SDK 35 drawables tint themselves, so no wrapper is needed.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {

    /**
     * A drawable that accepts the tint methods below: on SDK 35 that is the drawable itself.
     */
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
