/*
 * Creates the bitmap on first request and caches it, using double-checked locking on a volatile
 * field so concurrent callers share one result.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class LazyBitmap {

    private volatile Bitmap bitmap;

    public abstract Bitmap createBitmap(Context context);

    public final Bitmap getBitmap(Context context) {
        if (bitmap == null) {
            synchronized (this) {
                if (bitmap == null) {
                    bitmap = createBitmap(context);
                }
            }
        }
        return bitmap;
    }

}
