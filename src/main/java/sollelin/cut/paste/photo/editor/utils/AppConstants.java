package sollelin.cut.paste.photo.editor.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

import stand.image.lib.imagetasklib.bitmaputils.BitmapCache;

import sollelin.cut.paste.photo.editor.R;

/**
 * Values shared between the screens: folders, texts, the bundled backgrounds and the bitmaps
 * handed from one screen to the next.
 */
public class AppConstants {
    /** Folder under external storage where creations are saved and listed. */
    public static final String APP_FOLDER = "CutPastePhotoEditor";
    public static final String SHARE_TEXT = "Made with Cut Paste Photo Editor";
    /** Joined to the external storage path; outside APP_FOLDER, which lists only creations. */
    public static final String IMAGE_DIRECTORY = "/" + APP_FOLDER + "Temp";
    /** The image-task library's cache file, so the crop of a gallery picture is what it loads. */
    public static String CROP_OUTPUT_PATH = BitmapCache.cacheFile().getPath();

    public static int[] backgroundImages = {R.drawable.bg1, R.drawable.bg2, R.drawable.bg3,
            R.drawable.bg4, R.drawable.bg5};

    public static Bitmap cutBitmap;
    public static Bitmap editedBitmap;

    public static String savePath = Environment.getExternalStorageDirectory() + File.separator + APP_FOLDER;
    public static String saveName = "Creation";
}
