/*
 * Robolectric tests of the home screen: launching it from the manifest's launch intent, the image
 * pick that leads into the cut screen, and the button that opens the creations gallery. Each test
 * builds MainActivity and checks the intents it starts through its shadow.
 */
package sollelin.cut.paste.photo.editor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.TestSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.mountStorage();
    }

    /** Starts the app as a launcher does and writes its screen to target/screens/main.png. */
    @Test
    public void launcherShowsHomeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class is resolved from the manifest's launch intent, so the test checks
        // whichever activity the manifest declares rather than naming one.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.findViewById(R.id.btnStart).isShown());
        assertTrue(activity.findViewById(R.id.btnMyCreation).isShown());
        // The screenshot written for the screen must not be empty.
        assertTrue(TestSupport.screenshot(activity.getWindow().getDecorView(), "main").length() > 0);
    }

    @Test
    public void pickedPictureOpensCutScreenShowingIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnStart).performClick();
        // Start asks for any image with ACTION_PICK for a result.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        Bitmap photo = TestSupport.picture(40, 30);
        // A real PNG is written to external storage so that its Uri can come back as the pick
        // result.
        Uri picked = TestSupport.writePng(photo, new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png"));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The result must forward to ImageCutActivity; building that activity from the forwarded
        // intent must show a picture pixel-equal to the one picked.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName(main, ImageCutActivity.class), next.getComponent());
        ImageCutActivity cut = Robolectric.buildActivity(ImageCutActivity.class, next).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) cut.findViewById(R.id.imgCache)).getDrawable()).getBitmap();
        assertTrue(photo.sameAs(shown));
    }

    @Test
    public void creationsButtonOpensGallery() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMyCreation).performClick();
        assertEquals(new ComponentName(main, CreationActivity.class), shadowOf(main).getNextStartedActivity().getComponent());
    }
}
