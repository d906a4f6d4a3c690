/*
 * Robolectric tests of the crop screen, which reads a picture from the intent's data and saves the
 * crop to the Uri given as MediaStore.EXTRA_OUTPUT. setUp writes a 120x80 PNG and makes AsyncTasks
 * run inline; start adds the output extra and builds the activity. The crop window is laid out
 * only when the view draws, so tests draw before touching or saving. Saving must return RESULT_OK
 * with the output Uri and finish, and the test then decodes the written JPEG to check its size and
 * pixels.
 */
package sollelin.cut.paste.photo.editor.cropimage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {
    private final File out = new File(Environment.getExternalStorageDirectory(), "out/crop.jpg");
    private Intent intent;

    @Before
    public void setUp() throws Exception {
        TestSupport.mountStorage();
        // Runs tasks on the calling thread, so the work started by save has finished before the
        // file is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The output directory must exist before the crop can be written there.
        out.getParentFile().mkdirs();
        intent = new Intent().setData(TestSupport.writePng(TestSupport.picture(120, 80),
                new File(Environment.getExternalStorageDirectory(), "DCIM/in.png")));
    }

    private CropImageActivity start() {
        // Mutates the shared intent; withoutOutputCancels uses the intent without ever calling
        // start, so it never has this extra.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }

    /** Draws the screen, as the crop view lays its window out at draw time. */
    private static CropImageView draw(Activity activity) throws Exception {
        // Only the drawing matters here, because it lays out the crop window; the screenshot
        // itself is discarded.
        TestSupport.screenshot(activity.getWindow().getDecorView(), "crop");
        return activity.findViewById(R.id.CropWindow);
    }

    /**
     * Presses at (x,y) and moves by the same amount on both axes before lifting.
     */
    private static void drag(CropImageView view, float x, float y, float by) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, x + by, y + by, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, x + by, y + by, 0));
    }

    /** Widens the crop window over the whole picture, saves, and returns the JPEG written. */
    private Bitmap saveWhole(CropImageActivity activity) throws Exception {
        CropImageView view = draw(activity);
        CropWindow window = ReflectionHelpers.getField(view, "cropWindow");
        // Drags the top-left corner 500 px up-left and the bottom-right corner 500 px down-right,
        // well past the picture; the tests then expect the full picture size.
        drag(view, window.getLeft(), window.getTop(), -500);
        drag(view, window.getRight(), window.getBottom(), 500);
        return save(activity);
    }

    private Bitmap save(CropImageActivity activity) {
        // Called directly, with no view.
        activity.onClickSave(null);
        TestSupport.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(out), shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(activity.isFinishing());
        return BitmapFactory.decodeFile(out.getPath());
    }

    private static void assertSize(int width, int height, Bitmap jpeg) {
        // Allows one pixel of rounding in each dimension.
        assertEquals(width, jpeg.getWidth(), 1);
        assertEquals(height, jpeg.getHeight(), 1);
    }

    /** The default window is a square of 4/5 of the shorter side. */
    @Test
    public void saveWritesDefaultSquareCrop() throws Exception {
        CropImageActivity activity = start();
        draw(activity);
        // Four fifths of the shorter side, 80, gives 64, so a 64x64 crop.
        assertSize(64, 64, save(activity));
    }

    /** The picture's red top right corner becomes the top left. */
    @Test
    public void rotateLeftTurnsPictureAndSwapsSides() throws Exception {
        CropImageActivity activity = start();
        activity.onClickRotateLeft(null);
        Bitmap jpeg = saveWhole(activity);
        // A left turn makes the 120x80 picture 80x120.
        assertSize(80, 120, jpeg);
        assertTrue(Color.red(jpeg.getPixel(3, 3)) > 180);
    }

    @Test
    public void resetUndoesRotateRight() throws Exception {
        CropImageActivity activity = start();
        activity.onClickRotateRight(null);
        draw(activity);
        activity.onClickReset(null);
        // Reset after a right turn must bring back the unrotated 120x80.
        assertSize(120, 80, saveWhole(activity));
    }

    /** Reset goes back to the rotation the picture was given, not to none. */
    @Test
    public void resetKeepsGivenRotation() throws Exception {
        CropImageActivity activity = start();
        CropImageView view = draw(activity);
        // Gives a rotation of 90, so after a right turn and a reset the expected shape is the
        // turned 80x120.
        view.setBitmapWithRotation(TestSupport.picture(120, 80), 90);
        activity.onClickRotateRight(null);
        draw(activity);
        activity.onClickReset(null);
        assertSize(80, 120, saveWhole(activity));
    }

    @Test
    public void withoutOutputCancels() {
        // Runs with and without an aspectX extra; in both cases the missing output must cancel and
        // finish, and the failure message shows the extras used.
        for (Intent in : new Intent[]{new Intent(intent).putExtra("aspectX", 1), intent}) {
            CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, in).setup().get();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue("finishing with extras " + in.getExtras(), activity.isFinishing());
        }
    }
}
