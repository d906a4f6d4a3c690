// Stand-in for the image-task library (stand.image.lib.imagetasklib), which no registry serves:
// only the members the app calls, doing the real work. Keeps one picture in a file on external storage.
package stand.image.lib.imagetasklib.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapCache {

    private static final String TAG = "BitmapCache";

    /** The cache file, computed on each call so it follows the current external storage. */
    public static File cacheFile() {
        return new File(Environment.getExternalStorageDirectory(), ".imagetasklib/cached_image");
    }

    /** Decodes the cached picture, or returns null when there is none. */
    public Bitmap loadBitmap(Context context) {
        File file = cacheFile();
        if (!file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** Writes the picture to the cache file as PNG, creating its folders; failures are logged. */
    public void saveBitmap(Context context, Bitmap bitmap) {
        File file = cacheFile();
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create " + dir);
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
        }
    }
}
