package sollelin.cut.paste.photo.editor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stand.image.lib.imagetasklib.bitmaputils.BitmapCache;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

/** Shared set-up for the screen tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Mounts external storage, as on a device. Robolectric gives each test a new storage folder,
     * so the paths that AppConstants keeps from class load are pointed at this test's folder.
     */
    public static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConstants.savePath = Environment.getExternalStorageDirectory() + File.separator + AppConstants.APP_FOLDER;
        AppConstants.CROP_OUTPUT_PATH = BitmapCache.cacheFile().getPath();
    }

    /** A photo-like picture: each pixel's red and green follow its position, blue is fixed. */
    public static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.rgb(40 + x * 180 / width, 60 + y * 160 / height, 120));
            }
        }
        return bitmap;
    }

    public static Uri writePng(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a view out at the given size, as a window of that size would. */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Writes what the view shows to target/screens/NAME.png. */
    public static File screenshot(View view, String name) throws IOException {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        return new File(writePng(shot, new File("target/screens/" + name + ".png")).getPath());
    }
}
