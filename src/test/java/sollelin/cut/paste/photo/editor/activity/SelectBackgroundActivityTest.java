/*
 * Robolectric tests of the two ways a background is chosen for the cut-out, each followed into
 * EffectActivity. One path clicks a bundled background in the grid; the other picks a gallery
 * picture, hands it to the crop screen and feeds back a cropped file. Both check the intent extras
 * passed on, then build EffectActivity from that intent and compare its background view with the
 * expected pixels.
 */
package sollelin.cut.paste.photo.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.TestSupport;
import sollelin.cut.paste.photo.editor.cropimage.CropImageActivity;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectBackgroundActivityTest {

    @Before
    public void setUp() {
        TestSupport.mountStorage();
        // EffectActivity reads the cut-out from this static field, so every test places one first.
        AppConstants.cutBitmap = TestSupport.picture(30, 20);
    }

    /**
     * Casts without a check, assuming the view holds a BitmapDrawable.
     */
    private static Bitmap bitmapOf(Activity a, int id) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void bundledBackgroundShowsBehindCutOut() {
        SelectBackgroundActivity select = Robolectric.buildActivity(SelectBackgroundActivity.class).setup().get();
        ((GridView) select.findViewById(R.id.gridBackground)).performItemClick(null, 2, 2);
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(new ComponentName(select, EffectActivity.class), next.getComponent());
        // A bundled choice passes SELECT_TYPE 2, and IMAGE_POS carries the grid position.
        assertEquals(2, next.getIntExtra("SELECT_TYPE", 0));
        assertEquals(2, next.getIntExtra("IMAGE_POS", -1));

        EffectActivity effect = Robolectric.buildActivity(EffectActivity.class, next).setup().get();
        // The background must be pixel-equal to the drawable at the same index of
        // AppConstants.backgroundImages, while the main view holds the very cut-out object.
        Bitmap bg = BitmapFactory.decodeResource(effect.getResources(), AppConstants.backgroundImages[2]);
        assertTrue(bg.sameAs(bitmapOf(effect, R.id.imgBG)));
        assertSame(AppConstants.cutBitmap, bitmapOf(effect, R.id.imgMain));
    }

    @Test
    public void croppedGalleryPictureBecomesBackground() throws Exception {
        SelectBackgroundOptionActivity option = Robolectric.buildActivity(SelectBackgroundOptionActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(option);
        option.findViewById(R.id.rlGalleryPick).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery pick uses request code 1.
        assertEquals(1, pick.requestCode);

        Uri picked = TestSupport.writePng(TestSupport.picture(40, 30), new File(Environment.getExternalStorageDirectory(), "DCIM/bg.png"));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(new ComponentName(option, CropImageActivity.class), crop.intent.getComponent());
        // The crop request carries the picked Uri as its data, and its "output" extra (the value
        // of MediaStore.EXTRA_OUTPUT) points at CROP_OUTPUT_PATH.
        assertEquals(picked, crop.intent.getData());
        Uri output = Uri.fromFile(new File(AppConstants.CROP_OUTPUT_PATH));
        assertEquals(output, crop.intent.getParcelableExtra("output"));

        // The test writes the crop file itself, standing in for the crop screen, then returns its
        // Uri in the result.
        Bitmap cropped = TestSupport.picture(24, 18);
        TestSupport.writePng(cropped, new File(output.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(new ComponentName(option, EffectActivity.class), next.getComponent());
        // A gallery choice passes SELECT_TYPE 1.
        assertEquals(1, next.getIntExtra("SELECT_TYPE", 0));

        EffectActivity effect = Robolectric.buildActivity(EffectActivity.class, next).setup().get();
        assertTrue(cropped.sameAs(bitmapOf(effect, R.id.imgBG)));
    }
}
