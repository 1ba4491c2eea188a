package com.renbera.general;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Helpers shared by every screen: the backend address, exception reporting, the image loader and photo decoding.
 */
public final class CommonUtilities {

    private static final String BASE_URL = "https://mobileapp.example/";
    private static final String DEV_BASE_URL = "https://dev.mobileapp.example/";

    private CommonUtilities() {
    }

    /** The backend address, ending with '/'. */
    public static String getBaseUrl(Context ctx) {
        // Both addresses end with '/', so callers append paths without a leading slash.
        return ctx.getResources().getBoolean(R.bool.inDev) ? DEV_BASE_URL : BASE_URL;
    }

    /** Reports an exception through the app's logging; never throws, as it is called inside catch blocks. */
    public static void logException(Context ctx, Throwable e) {
        try {
            String where = ctx == null ? "CommonUtilities" : ctx.getClass().getSimpleName();
            // Throwables that are not Exceptions are wrapped, because this Log.e takes an
            // Exception.
            Log.e(where, String.valueOf(e), e instanceof Exception ? (Exception) e : new Exception(e));
            // Prints the stack trace only when the system property debug.exceptions is "true".
            if (Boolean.getBoolean("debug.exceptions")) e.printStackTrace();
        } catch (Throwable ignored) {
            // reporting must not fail the caller
        }
    }

    /**
     * Decode options that sample the picture down while its shorter side stays at least shorterSide pixels, so a
     * full-size camera photo and its rotated copy fit in memory.
     */
    public static BitmapFactory.Options sampledDecode(Context ctx, Uri imageUri, int shorterSide) throws java.io.IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        try (java.io.InputStream bounds = ctx.getContentResolver().openInputStream(imageUri)) {
            BitmapFactory.decodeStream(bounds, null, options);
        }
        // Example: a 4000x3000 photo with shorterSide 1000 gives 3, which the decoder rounds down
        // to 2. A smaller picture gives 1, and shorterSide 0 throws ArithmeticException.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / shorterSide);
        options.inJustDecodeBounds = false;
        return options;
    }

    /** The app-wide image loader, initialised on first use. */
    public static synchronized ImageLoader getImageLoader(Context ctx) {
        ImageLoader loader = ImageLoader.getInstance();
        // synchronized keeps two first callers from both initialising the loader.
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // Uses the application context, so the singleton holds no activity.
            loader.init(new ImageLoaderConfiguration.Builder(ctx.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
        return loader;
    }
}
