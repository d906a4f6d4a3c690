/*
 * Runs the final-save screen under Robolectric with native graphics, starting each test from
 * mounted storage and a 60x40 picture in the shared edited bitmap. It checks three things. Colour
 * effects and tints change only the preview and can be undone. Save, share and set-as-wallpaper
 * all output a capture of the composed picture box. A screen that was never laid out saves
 * nothing.
 */
package sollelin.cut.paste.photo.editor.textaddmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.TestSupport;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FinalSaveActivityTest.Wallpaper.class)
public class FinalSaveActivityTest {

    /** Robolectric 4.18.1's own wallpaper shadow needs an SDK 36 class, missing on SDK 35. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * Static so the test can read the bitmap after the button click; it holds the last bitmap
         * passed in and is not reset between tests.
         */
        static Bitmap set;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect hint, boolean backup, int which) {
            set = bitmap;
            return 1;
        }
    }

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        AppConstants.editedBitmap = TestSupport.picture(60, 40);
    }

    private static Bitmap shown(FinalSaveActivity a) {
        // Reads the bitmap currently shown in the preview ImageView, so tests can compare it by
        // identity or by pixels.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_NEXT)).getDrawable()).getBitmap();
    }

    /**
     * Channels may differ by at most 5 and alpha is ignored; red 100 against 105 passes, against
     * 106 fails, which allows for small encode and scaling differences.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 6 && Math.abs(Color.green(a) - Color.green(b)) < 6
                && Math.abs(Color.blue(a) - Color.blue(b)) < 6;
    }

    @Test
    public void effectsChangePreviewOnlyAndUndoRestores() {
        Bitmap edited = AppConstants.editedBitmap;
        // An immutable copy taken before any effect, used to prove that effects never write into
        // the edited bitmap.
        Bitmap original = edited.copy(Bitmap.Config.ARGB_8888, false);
        FinalSaveActivity a = Robolectric.buildActivity(FinalSaveActivity.class).setup().get();
        assertSame(edited, shown(a));
        a.findViewById(R.id.btn_effectNEXT).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layout_saveBTNNEXT).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ColorEffectNEXT).getVisibility());

        a.findViewById(R.id.btnGrayEffect).performClick();
        Bitmap gray = shown(a);
        int p = gray.getPixel(50, 30);
        assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
        // The grey preview is a new bitmap, while the edited bitmap still equals its earlier copy.
        assertFalse(original.sameAs(gray));
        assertTrue(original.sameAs(edited));

        a.findViewById(R.id.llEffectUndo).performClick();
        assertSame(edited, shown(a));

        // The swatch tag is the tint colour; channels F4, 43, 36 are each multiplied in with
        // integer division, so a red of 200 becomes 200*244/255 = 191.
        View swatch = ((ViewGroup) a.findViewById(R.id.layout_ColorEffectTintNEXT)).findViewWithTag("#FFF44336");
        swatch.performClick();
        int c = edited.getPixel(50, 30);
        assertEquals(Color.rgb(Color.red(c) * 0xF4 / 255, Color.green(c) * 0x43 / 255, Color.blue(c) * 0x36 / 255),
                shown(a).getPixel(50, 30));

        // With no edited bitmap left, an effect must end in the error toast instead of a crash.
        AppConstants.editedBitmap = null;
        a.findViewById(R.id.btnGrayEffect).performClick();
        assertEquals(a.getString(R.string.error_not_applied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveShareAndSetUseComposedPicture() {
        FinalSaveActivity a = Robolectric.buildActivity(FinalSaveActivity.class).setup().get();
        // Gives the picture box a real size; without layout it would be 0x0 and nothing could be
        // captured.
        TestSupport.layout(a.getWindow().getDecorView(), 480, 800);
        View box = a.findViewById(R.id.rel_imgaddview);
        ImageView img = a.findViewById(R.id.img_NEXT);
        assertTrue(box.getWidth() > 0 && box.getHeight() > 0);

        a.findViewById(R.id.btn_saveNEXT).performClick();
        File[] files = new File(AppConstants.savePath).listFiles();
        assertEquals(1, files.length);
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(box.getWidth(), saved.getWidth());
        assertEquals(box.getHeight(), saved.getHeight());
        // Points at pixel centres of the edited bitmap. mapPoints turns them into ImageView
        // content coordinates, and the view's left/top then place them in the saved capture.
        for (float[] pt : new float[][] {{10.5f, 10.5f}, {30.5f, 20.5f}, {50.5f, 30.5f}}) {
            int color = AppConstants.editedBitmap.getPixel((int) pt[0], (int) pt[1]);
            img.getImageMatrix().mapPoints(pt);
            assertTrue(near(color, saved.getPixel(img.getLeft() + (int) pt[0], img.getTop() + (int) pt[1])));
        }

        a.findViewById(R.id.btn_shareNEXT).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream extra is a file URI, so its path names the shared PNG, which must sit in the
        // save folder.
        File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shared.isFile());
        assertEquals(new File(AppConstants.savePath), shared.getParentFile());

        a.findViewById(R.id.btn_setNEXT).performClick();
        Bitmap wall = Wallpaper.set;
        assertNotNull(wall);
        assertEquals(box.getWidth(), wall.getWidth());
        assertEquals(box.getHeight(), wall.getHeight());
    }

    @Test
    public void nothingLaidOutGivesErrorAndNoFile() {
        // Unlike setup(), this stops before visible(), so the window is never laid out and the box
        // keeps zero width.
        FinalSaveActivity a = Robolectric.buildActivity(FinalSaveActivity.class).create().start().resume().get();
        assertEquals(0, a.findViewById(R.id.rel_imgaddview).getWidth());
        a.findViewById(R.id.btn_saveNEXT).performClick();
        assertEquals("Unable to save image", ShadowToast.getTextOfLatestToast());
        File[] files = new File(AppConstants.savePath).listFiles();
        // listFiles returns null when the save folder was never created.
        assertTrue(files == null || files.length == 0);
    }
}
