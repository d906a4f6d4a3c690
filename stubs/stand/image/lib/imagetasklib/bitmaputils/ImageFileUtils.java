// Stand-in for the image-task library (stand.image.lib.imagetasklib), which no registry serves:
// only the members the app calls, doing the real work. Deletes a picture named by a URI.
package stand.image.lib.imagetasklib.bitmaputils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public class ImageFileUtils {

    private ImageFileUtils() {
    }

    /** Deletes the file behind a file:// URI, or the row behind a content:// URI. */
    public static void discardImage(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            new File(uri.getPath()).delete();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            context.getContentResolver().delete(uri, null, null);
        }
    }
}
