/*
 * Robolectric tests of the freehand cut screen, driven through touches on its drawing view. setUp
 * stores a 200x200 picture in BitmapCache and builds the activity while AsyncTask work is queued
 * instead of run, then runs the queue so the load finishes after the first layout. trace sends a
 * touch path and returns the preview dialog only if one appeared. Tests then check the static
 * AppConstants.cutBitmap, the static SomeView.touchPoints list and which activity is started next.
 */
package sollelin.cut.paste.photo.editor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.TestSupport;
import sollelin.cut.paste.photo.editor.model.SomeView;
import sollelin.cut.paste.photo.editor.utils.AppConstants;
import stand.image.lib.imagetasklib.bitmaputils.BitmapCache;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCutActivityTest {
    /** A square from (40,40) to (120,120), 15 points, lifted at (40,80). */
    private static final int[] SQUARE = {40, 40, 60, 40, 80, 40, 100, 40, 120, 40, 120, 60, 120, 80,
            120, 100, 120, 120, 100, 120, 80, 120, 60, 120, 40, 120, 40, 100, 40, 80};

    private ImageCutActivity activity;
    private SomeView view;
    /**
     * Collects the AsyncTask runnables so that setUp decides when the loading work runs.
     */
    private final List<Runnable> background = new ArrayList<>();

    /** The picture's load finishes after the first layout, as on a device. */
    @Before
    public void setUp() {
        TestSupport.mountStorage();
        // Static and shared between tests; tests with no cut rely on it starting out null.
        AppConstants.cutBitmap = null;
        // Must be installed before the activity is built so that its tasks are captured rather
        // than run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        new BitmapCache().saveBitmap(RuntimeEnvironment.getApplication(), TestSupport.picture(200, 200));
        activity = Robolectric.buildActivity(ImageCutActivity.class).setup().get();
        background.forEach(Runnable::run);
        background.clear();
        // Runs the main-thread callbacks that the finished tasks posted.
        TestSupport.idle();
        ViewGroup container = activity.findViewById(R.id.rlView);
        // The drawing view is taken as the container's last child.
        view = (SomeView) container.getChildAt(container.getChildCount() - 1);
    }

    private AlertDialog trace(int... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair becomes DOWN, the last UP and the rest MOVE; three points give DOWN
            // at i=0, MOVE at 2 and UP at 4. Event times use i so that they rise.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xy[i], xy[i + 1], 0));
        }
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Any other showing dialog, such as a wait dialog, lacks imgPreviewCut and yields null.
        return dialog.isShowing() && dialog.findViewById(R.id.imgPreviewCut) != null ? dialog : null;
    }

    @Test
    public void closedShapeCutsPhotoAndNextOpensBackgroundChoice() {
        AlertDialog preview = trace(SQUARE);
        assertNotNull(preview);
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        Bitmap cut = AppConstants.cutBitmap;
        // Read from a private field to compare the cut with the pixels that were traced on.
        Bitmap source = ReflectionHelpers.getField(view, "sourceBitmap");
        assertNotNull(cut);
        // Both points are opaque in the source, so transparency at (200,200) in the cut can only
        // come from the cut shape.
        for (int photo : new int[]{source.getPixel(80, 80), source.getPixel(200, 200)}) {
            assertEquals(255, Color.alpha(photo));
        }
        assertEquals(0, Color.alpha(cut.getPixel(200, 200)));
        assertEquals(source.getPixel(80, 80), cut.getPixel(80, 80));
        assertEquals(new ComponentName(activity, SelectBackgroundOptionActivity.class),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningToStartOpensPreview() {
        // Appends (40,60) and (41,41), ending the trace one pixel from the starting point (40,40).
        int[] back = java.util.Arrays.copyOf(SQUARE, SQUARE.length + 4);
        System.arraycopy(new int[]{40, 60, 41, 41}, 0, back, SQUARE.length, 4);
        assertNotNull(trace(back));
    }

    /** A capture before the placeholder's first layout fails: the wait dialog still closes. */
    @Test
    public void failedCaptureClosesWaitDialog() {
        // Only create(), with no layout, so the capture runs before the placeholder has been laid
        // out.
        Robolectric.buildActivity(ImageCutActivity.class).create();
        background.forEach(Runnable::run);
        TestSupport.idle();
        assertEquals("Please,Select another image.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shortTraceOpensNothing() {
        // Five points in an open path: no preview opens, no cut is made and nothing starts.
        assertNull(trace(40, 40, 60, 40, 80, 40, 80, 60, 80, 80));
        assertNull(AppConstants.cutBitmap);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resetClearsTrace() {
        // The negative button resets, and it must empty the static point list.
        trace(SQUARE).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(SomeView.touchPoints.isEmpty());
        assertNull(AppConstants.cutBitmap);
    }
}
