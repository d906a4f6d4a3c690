/*
 * Robolectric tests with native graphics that drive the effect screen through its views and
 * measure the bitmap it shows or draws. Each test starts from a generated 40x40 picture that setUp
 * places in the static AppConstants.cutBitmap before the activity is built. Tests then click
 * buttons, dispatch touches or move seek bars, and read the main image view's drawable, matrix,
 * colour filter or alpha. The pixel helpers at the end reduce a bitmap to averages, a red range or
 * a colour direction, so effects are judged by measured trends rather than exact pixel values.
 * tearDown clears the shared static fields so one test's bitmaps never reach the next activity.
 */
package sollelin.cut.paste.photo.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.stream.IntStream;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.TestSupport;
import sollelin.cut.paste.photo.editor.textaddmodule.FinalSaveActivity;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectActivityTest {
    /**
     * Channel extractors handed to mean, so one averaging routine serves red, green or blue.
     */
    private static final IntUnaryOperator R_ = Color::red, G_ = Color::green, B_ = Color::blue;
    /**
     * Sum of the three channels as a brightness measure; pure red (255,0,0) gives 255 and white
     * gives 765.
     */
    private static final IntUnaryOperator SUM = p -> Color.red(p) + Color.green(p) + Color.blue(p);
    /**
     * Largest channel minus smallest, a saturation measure: gray (128,128,128) gives 0 and pure
     * red gives 255.
     */
    private static final IntUnaryOperator SAT = p -> Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p)))
            - Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p)));

    /**
     * The picture given to the activity; effects are compared against it, so it must stay
     * unchanged through every click.
     */
    private Bitmap source;
    private EffectActivity activity;
    /**
     * The imgMain view whose drawable, image matrix, colour filter and alpha carry the result of
     * each action.
     */
    private ImageView main;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        source = TestSupport.picture(40, 40);
        // Must be set before setup() creates the activity, which takes the shown picture from it;
        // the null case in effectWithoutCutOutShowsNotFound ends with no drawable at all.
        AppConstants.cutBitmap = source;
        activity = Robolectric.buildActivity(EffectActivity.class).setup().get();
        main = activity.findViewById(R.id.imgMain);
    }

    @After
    public void tearDown() {
        // Both fields are static, so leaving them set would hand this test's bitmaps to the next
        // test's activity.
        AppConstants.cutBitmap = null;
        AppConstants.editedBitmap = null;
    }

    @Test
    public void effectButtonsChangeShownPictureAsNamedAndUndoRestoresIt() {
        // A snapshot taken before any effect, so the final check can prove that none of the clicks
        // wrote into the source bitmap.
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, false);
        // Gray must leave every pixel with equal red, green and blue.
        assertTrue(IntStream.of(px(effect(R.id.btnGrayEffect))).allMatch(p -> Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p)));
        // Sepia is kept as the baseline for the three sepia colour variants checked below.
        Bitmap sepia = effect(R.id.btnSepiaEffect);
        assertTrue(IntStream.of(px(sepia)).allMatch(p -> Color.red(p) >= Color.green(p) && Color.green(p) >= Color.blue(p)));
        assertTrue(mean(effect(R.id.btnBrightnessEffect), SUM) > mean(source, SUM));
        assertTrue(spread(effect(R.id.btnContrastEffect)) > spread(source));
        assertTrue(mean(effect(R.id.btnSaturationEffect), SAT) > mean(source, SAT));
        assertTrue(mean(effect(R.id.btnBoostEffect), SAT) > mean(source, SAT));
        // Colour depth is judged by the count of distinct pixel values, which must fall below the
        // source's count.
        assertTrue(IntStream.of(px(effect(R.id.btnCDepthEffect))).distinct().count() < IntStream.of(px(source)).distinct().count());
        // Noise is only required to change at least one pixel.
        assertFalse(effect(R.id.btnNoiseEffect).sameAs(source));
        assertTrue(mean(effect(R.id.btnGreenEffect), G_) > mean(source, G_));
        // Gamma is checked at the centre pixel only.
        assertNotEquals(source.getPixel(20, 20), effect(R.id.btnGammaEffect).getPixel(20, 20));
        assertTrue(mean(effect(R.id.btnSepiaRedEffect), R_) > mean(sepia, R_));
        assertTrue(mean(effect(R.id.btnSepiaGreenEffect), G_) > mean(sepia, G_));
        assertTrue(mean(effect(R.id.btnSepiaBlueEffect), B_) > mean(sepia, B_));
        float[] before = new float[3], after = new float[3];
        Color.colorToHSV(source.getPixel(20, 20), before);
        Color.colorToHSV(effect(R.id.btnHueEffect).getPixel(20, 20), after);
        // The hue at the centre must move by more than 30 of the 360 degrees that colorToHSV
        // reports.
        assertTrue(Math.abs(after[0] - before[0]) > 30);
        // All fourteen effect clicks must leave the source's pixels as they were.
        assertTrue(source.sameAs(copy));

        activity.findViewById(R.id.llEffectUndo).performClick();
        // assertSame, not equality: undo must show the very source object again, not a copy of it.
        assertSame(source, shown());
    }

    @Test
    public void tintSwatchTintsTheCutOutTowardItsColour() {
        List<View> swatches = new ArrayList<>();
        // Swatches are found by a String tag beginning with "#", and the tag is then parsed as the
        // swatch's colour.
        collectTagged(activity.findViewById(R.id.layColorEffectTint), swatches);
        View swatch = swatches.get(0);
        int tint = Color.parseColor((String) swatch.getTag());
        // performClick returns true only when a click listener ran, so this also proves that the
        // swatch is wired.
        assertTrue(swatch.performClick());
        // cosine compares directions only, so the tinted picture's mean colour must lie closer in
        // hue to the tint than the source's does, whatever its brightness.
        assertTrue(cosine(shown(), tint) > cosine(source, tint));
    }

    @Test
    public void effectWithoutCutOutShowsNotFound() {
        // With no cut-out in place, an effect click must report the error toast and leave imgMain
        // empty.
        AppConstants.cutBitmap = null;
        EffectActivity empty = Robolectric.buildActivity(EffectActivity.class).setup().get();
        empty.findViewById(R.id.btnGrayEffect).performClick();
        assertEquals(empty.getString(R.string.error_img_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) empty.findViewById(R.id.imgMain)).getDrawable());
    }

    @Test
    public void dragBarsAndToolButtonsCompose() {
        // Laying out first gives the views real sizes, so the touch coordinates below fall inside
        // imgMain.
        layOut();
        // A drag from (10,10) to (40,35) moves the picture by (30,25), which must show up as the
        // matrix translation.
        touch(main, MotionEvent.ACTION_DOWN, 10, 10);
        touch(main, MotionEvent.ACTION_MOVE, 40, 35);
        touch(main, MotionEvent.ACTION_UP, 40, 35);
        float[] m = new float[9];
        main.getImageMatrix().getValues(m);
        assertEquals(30f, m[Matrix.MTRANS_X], 0.01f);
        assertEquals(25f, m[Matrix.MTRANS_Y], 0.01f);

        // The brightness baseline is measured as drawn, before either seek bar moves.
        double plain = mean(drawn(), SUM);
        ((SeekBar) activity.findViewById(R.id.sbContrast)).setProgress(3);
        ((SeekBar) activity.findViewById(R.id.sbBrightness)).setProgress(50);
        ColorMatrix cm = new ColorMatrix();
        ((ColorMatrixColorFilter) main.getColorFilter()).getColorMatrix(cm);
        // The seek bar values go straight into the colour matrix: index 0 is the red scale, set to
        // contrast 3, and index 4 is the red offset, set to brightness 50.
        assertEquals(3f, cm.getArray()[0], 0f);
        assertEquals(50f, cm.getArray()[4], 0f);
        assertTrue(mean(drawn(), SUM) > plain);
        ((SeekBar) activity.findViewById(R.id.sbOpacity)).setProgress(100);
        // The expected alpha of 155 equals 255 minus the progress of 100.
        assertEquals(155, main.getImageAlpha());

        int[] tools = {R.id.llEffect, R.id.llContrast, R.id.llBrightness, R.id.llOpacity};
        int[] panels = {R.id.layColorEffect, R.id.llSeekContrast, R.id.llSeekBrightness, R.id.llSeekOpacity};
        // Tools and panels are paired by index, so each tool button must show its own panel and
        // hide the other three.
        for (int i = 0; i < tools.length; i++) {
            activity.findViewById(tools[i]).performClick();
            for (int j = 0; j < panels.length; j++) {
                assertEquals(i == j ? View.VISIBLE : View.GONE, activity.findViewById(panels[j]).getVisibility());
            }
        }
        activity.findViewById(R.id.llEffect).performClick();
        // Tint swaps the effect panel for the tint panel, and llTintBack swaps them back.
        activity.findViewById(R.id.btnTintEffect).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layColorEffect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layColorEffectTint).getVisibility());
        activity.findViewById(R.id.llTintBack).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layColorEffect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layColorEffectTint).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void effectButtonTappedThroughWindowIsNotCoveredByPreview() {
        // The effect panel is opened before layout so that the saturation button gets a real
        // position.
        activity.findViewById(R.id.llEffect).performClick();
        layOut();
        Matrix before = new Matrix(main.getImageMatrix());
        int[] at = new int[2];
        View saturation = activity.findViewById(R.id.btnSaturationEffect);
        saturation.getLocationInWindow(at);
        // The button's centre in window coordinates.
        float x = at[0] + saturation.getWidth() / 2f, y = at[1] + saturation.getHeight() / 2f;
        // The touch goes to the decor view, so the hierarchy decides which view gets it; if the
        // preview took it, saturation would not apply and the matrix would move.
        View window = activity.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        touch(window, MotionEvent.ACTION_UP, x, y);
        // Lets the click run.
        TestSupport.idle();
        assertTrue(mean(shown(), SAT) > mean(source, SAT));
        // An unchanged matrix shows that the preview did not treat the tap as a drag.
        assertEquals(before, main.getImageMatrix());
    }

    @Test
    public void previewFitsScreenAndDoneHandsOverComposition() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        View preview = activity.findViewById(R.id.rlMainView);
        assertEquals(size.x, preview.getLayoutParams().width);
        // The preview takes the full screen width and the screen height divided by 1.6, truncated;
        // a height of 640 gives 400.
        assertEquals((int) (size.y / 1.6), preview.getLayoutParams().height);

        // Done needs a laid-out preview so that the composition it renders has a size.
        layOut();
        activity.findViewById(R.id.imgDone).performClick();
        Bitmap edited = AppConstants.editedBitmap;
        assertEquals(size.x, edited.getWidth());
        assertEquals((int) (size.y / 1.6), edited.getHeight());
        // The composition's centre must match the source's centre within 6 per channel, which
        // shows that the cut-out sits centred and unaltered.
        int shownCentre = edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 2), centre = source.getPixel(20, 20);
        for (IntUnaryOperator c : new IntUnaryOperator[] {R_, G_, B_}) {
            assertEquals(c.applyAsInt(centre), c.applyAsInt(shownCentre), 6);
        }
        assertEquals(new ComponentName(activity, FinalSaveActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * Lays the whole window out at the display size so that every view gets real bounds.
     */
    private void layOut() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        TestSupport.layout(activity.getWindow().getDecorView(), size.x, size.y);
    }

    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the meta state is 0.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Renders imgMain with its matrix, colour filter and alpha applied, unlike shown, which
     * returns the raw drawable bitmap.
     */
    private Bitmap drawn() {
        Bitmap shot = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        main.draw(new Canvas(shot));
        return shot;
    }

    private Bitmap effect(int button) {
        activity.findViewById(button).performClick();
        return shown();
    }

    /**
     * Casts without a check, so a drawable that is not a BitmapDrawable fails the test with a
     * ClassCastException.
     */
    private Bitmap shown() {
        return ((BitmapDrawable) main.getDrawable()).getBitmap();
    }

    /**
     * Depth-first search; once a view matches, its children are not searched.
     */
    private static void collectTagged(View view, List<View> out) {
        if (view.getTag() instanceof String && ((String) view.getTag()).startsWith("#")) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTagged(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Row-major pixels with a stride of the width, so index y*width+x holds pixel (x,y).
     */
    private static int[] px(Bitmap b) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return pixels;
    }

    private static double mean(Bitmap b, IntUnaryOperator f) {
        return IntStream.of(px(b)).map(f).average().getAsDouble();
    }

    /**
     * Red-channel range only; reds from 40 to 200 give 160.
     */
    private static int spread(Bitmap b) {
        return IntStream.of(px(b)).map(R_).max().getAsInt() - IntStream.of(px(b)).map(R_).min().getAsInt();
    }

    /**
     * Cosine of the angle between the mean RGB vector and the tint's RGB, so brightness drops out;
     * a mean of (100,0,0) against a tint of (255,0,0) gives 1.
     */
    private static double cosine(Bitmap b, int c) {
        double r = mean(b, R_), g = mean(b, G_), bl = mean(b, B_);
        double dot = r * Color.red(c) + g * Color.green(c) + bl * Color.blue(c);
        return dot / Math.sqrt(r * r + g * g + bl * bl) / Math.hypot(Math.hypot(Color.red(c), Color.green(c)), Color.blue(c));
    }
}
