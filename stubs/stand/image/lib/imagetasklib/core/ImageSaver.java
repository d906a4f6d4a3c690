// Stand-in for the image-task library (stand.image.lib.imagetasklib), which no registry serves:
// only the members the app calls, doing the real work. Saves, shares or sets a picture as wallpaper.
package stand.image.lib.imagetasklib.core;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import stand.image.lib.imagetasklib.bitmaputils.ToastUtils;

public class ImageSaver {

    private static final String TAG = "ImageSaver";

    private final Activity activity;
    private final String savePath;
    private final String saveName;

    public ImageSaver(Activity activity, String savePath, String saveName) {
        this.activity = activity;
        this.savePath = savePath;
        this.saveName = saveName;
    }

    /** Mode "1" saves the bitmap, "2" saves and shares it, "3" sets it as the wallpaper. */
    public void processImage(Bitmap bitmap, String mode) {
        if (bitmap == null) {
            ToastUtils.showToast(activity, "Unable to save image");
            return;
        }
        if ("1".equals(mode)) {
            if (save(bitmap) != null) {
                ToastUtils.showToast(activity, "Image saved");
            }
        } else if ("2".equals(mode)) {
            File file = save(bitmap);
            if (file != null) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                activity.startActivity(Intent.createChooser(share, "Share image"));
            }
        } else if ("3".equals(mode)) {
            try {
                WallpaperManager.getInstance(activity).setBitmap(bitmap);
                ToastUtils.showToast(activity, "Wallpaper set");
            } catch (IOException e) {
                Log.e(TAG, "Cannot set wallpaper", e);
                ToastUtils.showToast(activity, "Unable to set wallpaper");
            }
        }
    }

    /**
     * Writes the bitmap as a new uniquely named PNG in savePath and tells the media store.
     * Returns the file, or null after an error toast.
     */
    private File save(Bitmap bitmap) {
        File dir = new File(savePath);
        String base = saveName + "_" + System.currentTimeMillis();
        File file = new File(dir, base + ".png");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ".png");
        }
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG encoding failed");
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
            file.delete();
            ToastUtils.showToast(activity, "Unable to save image");
            return null;
        }
        MediaScannerConnection.scanFile(activity, new String[]{file.getPath()},
                new String[]{"image/png"}, null);
        return file;
    }
}
