/*
 * Exercises the text and smiley sticker flow end to end under Robolectric. Each test starts a
 * final-save screen over a 60x90 picture. The add helper clicks a button, checks the request code
 * of the activity started for a result, and feeds a result back; the newest child of the picture
 * box is then the new sticker. Stickers are driven with synthetic touch events, and their "X"
 * control is found by its label. The tests cover selection, dragging, opacity, removal, and which
 * parts appear in the saved picture. tearDown clears the shared edited bitmap so later tests do
 * not see it.
 */
package sollelin.cut.paste.photo.editor.textaddmodule;

import static android.app.Activity.RESULT_OK;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.TestSupport;
import sollelin.cut.paste.photo.editor.textaddmodule.constants.StickerConstants;
import sollelin.cut.paste.photo.editor.textaddmodule.stickutils.ClipArt;
import sollelin.cut.paste.photo.editor.textaddmodule.stickutils.StickerTextView;
import sollelin.cut.paste.photo.editor.textaddmodule.stickutils.StickerView;
import sollelin.cut.paste.photo.editor.textaddmodule.utils.ColorPalette;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {
    FinalSaveActivity fin;
    ViewGroup box;

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        AppConstants.editedBitmap = TestSupport.picture(60, 90);
        fin = Robolectric.buildActivity(FinalSaveActivity.class).setup().get();
        box = fin.findViewById(R.id.rel_imgaddview);
    }

    @After
    public void tearDown() {
        AppConstants.editedBitmap = null;
    }

    static void tap(Activity a, int scroll, int i) {
        // The scroll view's only direct child is the row of options, so index i picks the i-th
        // option.
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(scroll)).getChildAt(0);
        row.getChildAt(i).performClick();
    }

    StickerView add(int button, int request, Intent result) {
        fin.findViewById(button).performClick();
        // Throws if no activity was started for a result, so a click that did nothing fails here.
        ShadowActivity.IntentForResult started = shadowOf(fin).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        shadowOf(fin).receiveResult(started.intent, RESULT_OK, result);
        // Relies on the new sticker being added last to the box.
        return (StickerView) box.getChildAt(box.getChildCount() - 1);
    }

    StickerView smiley(int pos) {
        return add(R.id.btn_smileyNEXT, 1, new Intent().putExtra(StickerConstants.smileyPositionKey, pos));
    }

    static void touch(View v, int action, float x, float y) {
        // Uses down and event times of 0 and no meta state; the coordinates are local to v, since
        // the event is dispatched straight to it.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static View control(StickerView s, String label) {
        for (int i = 0; i < s.getChildCount(); i++) {
            View c = s.getChildAt(i);
            // Matches by the exact visible text, e.g. "X"; it throws with the label when no such
            // child exists.
            if (c instanceof TextView && label.equals(((TextView) c).getText().toString())) return c;
        }
        throw new AssertionError(label);
    }

    float width(TextView t, int font) {
        // Works on a copy so the sticker's own paint keeps its typeface.
        Paint p = new Paint(t.getPaint());
        p.setTypeface(Typeface.createFromAsset(fin.getAssets(), "style/" + StickerConstants.fonts[font]));
        return p.measureText("Sunny day");
    }

    @Test
    public void typedTextWithFontColourAndPatternBecomesTextSticker() {
        AddtextActivity a = Robolectric.buildActivity(AddtextActivity.class).setup().get();
        EditText field = a.findViewById(R.id.edt_addtext);
        field.setText("abc");
        a.findViewById(R.id.btn_cleartext).performClick();
        assertEquals("Hello", ((TextView) a.findViewById(R.id.txt_previewtext)).getText().toString());
        // Clear emptied the field, so Done must warn and stay open without a result.
        a.findViewById(R.id.btn_donetext).performClick();
        assertEquals("Please Enter Text", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getResultIntent());
        field.setText("Sunny day");
        a.findViewById(R.id.btn_styletext).performClick();
        tap(a, R.id.hscrollview_style, 1);
        a.findViewById(R.id.btn_setcolortext).performClick();
        tap(a, R.id.hscrollview_color, 2);
        a.findViewById(R.id.btn_setpatterntext).performClick();
        // Picks font 1, colour 2 and pattern 3, which must come back as the matching extras.
        tap(a, R.id.hscrollview_pattern, 3);
        a.findViewById(R.id.btn_donetext).performClick();

        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals("Sunny day", r.getStringExtra("TEXT"));
        int colour = ColorPalette.getColors().get(2);
        assertEquals(colour, r.getIntExtra("TEXT_COLOR", 0));
        assertEquals(1, r.getIntExtra("TEXT_TYPEFACE_POS", -1));
        assertEquals(3, r.getIntExtra("TEXT_PATTERN_POS", -1));
        assertTrue(r.getBooleanExtra("TEXT_PATTERN_ENABLED", false));

        // Request code 2 is the text-sticker request; the Done result is fed straight back to the
        // final screen.
        StickerView s = add(R.id.btn_addtextNEXT, 2, r);
        assertTrue(s instanceof StickerTextView);
        TextView t = (TextView) s.getChildAt(0);
        assertEquals("Sunny day", t.getText().toString());
        assertEquals(colour, t.getCurrentTextColor());
        float shown = t.getPaint().measureText("Sunny day");
        // The text width matches font 1 within 0.01. Against font 0 it must differ by more than
        // 0.5, which shows the chosen typeface was really applied.
        assertEquals(width(t, 1), shown, 0.01f);
        assertNotEquals(width(t, 0), shown, 0.5f);
        // A pattern choice replaces the plain colour fill with a bitmap shader.
        assertTrue(t.getPaint().getShader() instanceof BitmapShader);
    }

    /** Without a colour or font chosen, or after Clear, Done returns the preview's black and first font. */
    @Test
    public void doneReturnsColourAndFontThePreviewShows() {
        for (boolean choose : new boolean[]{false, true}) {
            AddtextActivity a = Robolectric.buildActivity(AddtextActivity.class).setup().get();
            if (choose) {
                tap(a, R.id.hscrollview_style, 1);
                tap(a, R.id.hscrollview_color, 2);
                // Clear comes after the choices, so this pass checks that Clear undoes them.
                a.findViewById(R.id.btn_cleartext).performClick();
            }
            ((EditText) a.findViewById(R.id.edt_addtext)).setText("Sunny day");
            a.findViewById(R.id.btn_donetext).performClick();
            Intent r = shadowOf(a).getResultIntent();
            assertEquals(0xFF000000, r.getIntExtra("TEXT_COLOR", 0));
            assertEquals(0, r.getIntExtra("TEXT_TYPEFACE_POS", -1));
        }
    }

    @Test
    public void tappedSmileyBecomesClipArt() {
        SmileyActivity a = Robolectric.buildActivity(SmileyActivity.class).setup().get();
        // Lays out the window so the GridView creates its cells; before layout getChildAt returns
        // nothing.
        TestSupport.layout(a.getWindow().getDecorView(), 480, 800);
        GridView grid = a.findViewById(R.id.grid_smiley);
        grid.getChildAt(4).findViewById(R.id.img_grid).performClick();
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        int pos = shadowOf(a).getResultIntent().getIntExtra(StickerConstants.smileyPositionKey, -1);
        assertEquals(4, pos);

        StickerView s = smiley(pos);
        assertTrue(s instanceof ClipArt);
        Bitmap shown = ((BitmapDrawable) ((ImageView) s.getChildAt(0)).getDrawable()).getBitmap();
        // sameAs compares pixels, so the clip art must show exactly the decoded smiley resource.
        assertTrue(BitmapFactory.decodeResource(fin.getResources(), StickerConstants.smileyResIds[4]).sameAs(shown));
    }

    @Test
    public void stickerIsSelectedDraggedFadedAndRemoved() {
        StickerView a = smiley(0), s = smiley(1);
        // Adding the second sticker hides the first one's controls.
        assertEquals(GONE, control(a, "X").getVisibility());
        View seek = fin.findViewById(R.id.layout_seekNEXT);
        SeekBar bar = fin.findViewById(R.id.seek_opacity);
        // Layout comes before the box click so stickers have sizes for the touch coordinates
        // below.
        TestSupport.layout(fin.getWindow().getDecorView(), 480, 800);
        box.performClick();
        assertEquals(GONE, seek.getVisibility());
        assertEquals(GONE, control(s, "X").getVisibility());

        // c is half the width and is used for both axes, so the touch lands on the horizontal
        // centre and assumes the sticker is at least that tall.
        float x = s.getX(), y = s.getY(), c = s.getWidth() / 2f;
        // A down/up pair with no move acts as a tap that selects the sticker.
        touch(s, MotionEvent.ACTION_DOWN, c, c);
        touch(s, MotionEvent.ACTION_UP, c, c);
        assertEquals(VISIBLE, seek.getVisibility());
        assertEquals(VISIBLE, control(s, "X").getVisibility());

        touch(s, MotionEvent.ACTION_DOWN, c, c);
        touch(s, MotionEvent.ACTION_MOVE, c + 30, c + 20);
        touch(s, MotionEvent.ACTION_UP, c + 30, c + 20);
        // A move of (30, 20) must shift the sticker by exactly that much.
        assertEquals(x + 30, s.getX(), 0.01f);
        assertEquals(y + 20, s.getY(), 0.01f);

        bar.setProgress(102);
        // Progress 102 of 255 gives alpha 102/255 = 0.4, set only on the selected sticker's
        // content.
        assertEquals(0.4f, s.getChildAt(0).getAlpha(), 0.01f);
        assertEquals(1f, a.getChildAt(0).getAlpha(), 0f);

        touch(a, MotionEvent.ACTION_DOWN, c, c);
        touch(a, MotionEvent.ACTION_UP, c, c);
        assertEquals(GONE, control(s, "X").getVisibility());
        // Selecting the other sticker moves the bar back to its full opacity of 255.
        assertEquals(255, bar.getProgress());
        // Runs posted main-thread work before and after the tap so its effects are in place when
        // checked.
        TestSupport.idle();
        // A tap at (4, 4), inside the top-left corner, must remove sticker a and hide the opacity
        // bar.
        touch(a, MotionEvent.ACTION_DOWN, 4, 4);
        touch(a, MotionEvent.ACTION_UP, 4, 4);
        TestSupport.idle();
        assertEquals(-1, box.indexOfChild(a));
        assertEquals(GONE, seek.getVisibility());
    }

    @Test
    public void savedPictureHoldsStickerWithoutControls() {
        StickerView s = smiley(0);
        TestSupport.layout(fin.getWindow().getDecorView(), 480, 800);
        assertEquals(VISIBLE, control(s, "X").getVisibility());
        fin.findViewById(R.id.btn_saveNEXT).performClick();

        File[] files = new File(AppConstants.savePath).listFiles();
        assertEquals(1, files.length);
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(box.getWidth(), saved.getWidth());
        assertEquals(box.getHeight(), saved.getHeight());

        // Hiding the sticker and capturing the box gives the picture underneath it for comparison.
        s.setVisibility(View.INVISIBLE);
        Bitmap under = FinalSaveActivity.captureView(box);
        int cx = (int) s.getX() + 4, cy = (int) s.getY() + 4;
        // Four pixels in from the corner, the saved file shows the picture beneath, so the X
        // control was left out.
        assertEquals(under.getPixel(cx, cy), saved.getPixel(cx, cy));
        int mx = (int) (s.getX() + s.getWidth() / 2f), my = (int) (s.getY() + s.getHeight() / 2f);
        // The sticker's centre differs from the picture beneath, so the sticker itself was saved.
        assertNotEquals(under.getPixel(mx, my), saved.getPixel(mx, my));
        s.setVisibility(VISIBLE);
        // With the sticker shown again, a fresh capture must match the saved file pixel for pixel,
        // even though the X control was visible before saving.
        assertTrue(FinalSaveActivity.captureView(box).sameAs(saved));
    }
}
