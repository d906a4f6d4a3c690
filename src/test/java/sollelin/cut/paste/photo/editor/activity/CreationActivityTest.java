/*
 * Robolectric tests of the creation grid and the viewer it opens, run over three small PNGs
 * written to the app folder before each test. A content provider registered under the "media"
 * authority matches no row and records what each delete asks to remove. Helpers tap a grid cell
 * and return the started intent, build the viewer from it, read its "n/m" counter, open the delete
 * dialog and find its checkbox. The tests cover paging, sharing, the delete prompt with its
 * remember option, and that a deleted file leaves both the disk and the grid.
 */
package sollelin.cut.paste.photo.editor.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.TestSupport;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class CreationActivityTest {
    /**
     * Listed in File.listFiles order, the same order CreationActivity lists, so paths[i] is grid
     * position i.
     */
    File[] files;
    String[] paths;

    /** Media index as on a device, matching no row (Robolectric's FakeMediaProvider throws). */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static so tests can read it without the provider instance; setUp clears it so each test
         * sees only its own deletes.
         */
        static final List<String> asked = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        /**
         * Records the first selection argument, which a test compares with the deleted file's
         * canonical path.
         */
        public int delete(Uri u, String s, String[] a) { asked.add(a[0]); return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Called first, so the files below are written under this test's storage folder and
        // AppConstants points there too.
        TestSupport.mountStorage();
        MediaIndex.asked.clear();
        // Registering under "media" routes the viewer's media-index delete to this provider.
        Robolectric.buildContentProvider(MediaIndex.class).create("media");
        File dir = new File(Environment.getExternalStorageDirectory(), AppConstants.APP_FOLDER);
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            TestSupport.writePng(TestSupport.picture(8, 6), new File(dir, name));
        }
        // Listed after writing, giving the same order the activity gets from its own listing.
        files = dir.listFiles();
        paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getAbsolutePath();
    }

    Intent tap(CreationActivity gallery, int position) {
        ((GridView) gallery.findViewById(R.id.gridCreation)).performItemClick(null, position, position);
        // Returns the intent the tap started, or null if it started none.
        return shadowOf(gallery).getNextStartedActivity();
    }

    CreationViewActivity viewer(int position) {
        CreationActivity gallery = Robolectric.buildActivity(CreationActivity.class).setup().get();
        return Robolectric.buildActivity(CreationViewActivity.class, tap(gallery, position)).setup().get();
    }

    String count(CreationViewActivity v) {
        return ((TextView) v.findViewById(R.id.lbl_count)).getText().toString();
    }

    AlertDialog askDelete(CreationViewActivity v) {
        v.findViewById(R.id.btn_deletefullgallery).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the dialog is already showing, i.e. delete asks first while the preference
        // is unset.
        assertTrue(d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /**
     * Depth-first search of a view tree for the first CheckBox; returns null when there is none.
     */
    static CheckBox checkBox(View v) {
        if (v instanceof CheckBox) return (CheckBox) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckBox c = checkBox(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    @Test
    public void gridOpensViewerWhichPagesAndGoesBack() {
        CreationActivity gallery = Robolectric.buildActivity(CreationActivity.class).setup().get();
        assertEquals(3, ((GridView) gallery.findViewById(R.id.gridCreation)).getAdapter().getCount());
        Intent open = tap(gallery, 1);
        assertEquals(new ComponentName(gallery, CreationViewActivity.class), open.getComponent());
        assertEquals(1, open.getIntExtra("position", -1));
        assertArrayEquals(paths, open.getStringArrayExtra("filepath"));
        assertEquals(3, open.getIntExtra("size", 0));

        CreationViewActivity v = Robolectric.buildActivity(CreationViewActivity.class, open).setup().get();
        // The counter is 1-based: tapped position 1 shows "2/3".
        assertEquals("2/3", count(v));
        ((ViewPager) v.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertEquals("3/3", count(v));
        v.findViewById(R.id.img_backfullgallery).performClick();
        assertTrue(v.isFinishing());
    }

    @Test
    public void shareSendsShownFile() {
        CreationViewActivity v = viewer(1);
        ((ViewPager) v.findViewById(R.id.viewpager)).setCurrentItem(2);
        v.findViewById(R.id.btn_sharefullgallery).performClick();
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared file is paths[2], the page shown after paging, not the tapped one.
        assertEquals(Uri.parse("file://" + paths[2]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksUnlessToldNotTo() {
        CreationViewActivity v = viewer(0);
        AlertDialog ask = askDelete(v);
        // Cancelling closes the dialog, and the counter and all three files stay unchanged.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(ask.isShowing());
        assertEquals("1/3", count(v));
        for (File f : files) assertTrue(f.exists());

        ask = askDelete(v);
        // Ticking the box before confirming stores delete_image_alert as true, which a later
        // assertion checks.
        checkBox(ask.getWindow().getDecorView()).setChecked(true);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Deleting the first of three leaves the viewer at position 0 of two.
        assertEquals("1/2", count(v));
        assertEquals(2, ((ViewPager) v.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(CreationActivity.getBooleanPref(v, "delete_image_alert", false));

        v.findViewById(R.id.btn_deletefullgallery).performClick();
        TestSupport.idle();
        // With the preference set, delete runs without a new dialog, so the latest dialog is still
        // the earlier one.
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertEquals("1/1", count(v));
        assertFalse(v.isFinishing());
        // Deleting the one remaining picture finishes the viewer.
        v.findViewById(R.id.btn_deletefullgallery).performClick();
        TestSupport.idle();
        assertTrue(v.isFinishing());
    }

    /** DELETE removes the picture from disk, so the grid drops it when it shows again. */
    @Test
    public void deletedPictureLeavesDiskAndGrid() throws Exception {
        ActivityController<CreationActivity> gallery = Robolectric.buildActivity(CreationActivity.class).setup();
        CreationViewActivity v = Robolectric.buildActivity(CreationViewActivity.class, tap(gallery.get(), 1)).setup().get();
        askDelete(v).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // After the middle of three is deleted, position 1 holds the former third picture: "2/2".
        assertEquals("2/2", count(v));
        assertEquals(files[1].getCanonicalPath(), MediaIndex.asked.get(0));
        assertFalse("deleted picture still on disk", files[1].exists());
        assertTrue(files[0].exists() && files[2].exists());
        // Pausing and resuming reruns onResume, which lists the folder again without the deleted
        // file.
        gallery.pause().resume();
        assertEquals(2, ((GridView) gallery.get().findViewById(R.id.gridCreation)).getAdapter().getCount());
    }
}
