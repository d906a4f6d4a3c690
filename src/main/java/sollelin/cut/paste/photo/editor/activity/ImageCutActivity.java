/*
 * Loads the cached image into a placeholder ImageView, renders that placeholder into a bitmap, and
 * hands the bitmap to a SomeView added to the container. The capture takes the placeholder's
 * on-screen size and scaling, not the raw cached bitmap. BitmapLoadTask does no background work:
 * onPreExecute shows the progress dialog and onPostExecute, on the UI thread, runs the capture. So
 * the dialog already exists when showBitmap dismisses it.
 */
package sollelin.cut.paste.photo.editor.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import stand.image.lib.imagetasklib.bitmaputils.BitmapCache;
import stand.image.lib.imagetasklib.bitmaputils.ToastUtils;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.model.SomeView;

public class ImageCutActivity extends Activity {

    RelativeLayout container;
    ImageView cacheImage;
    ProgressDialog progressDialog;
    ImageView backImage;
    SomeView cutView;
    Bitmap bitmap;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cut);
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BitmapCache bitmapCache = new BitmapCache();
        // This bitmap is only shown in the placeholder; SomeView receives the captured view
        // instead.
        bitmap = bitmapCache.loadBitmap(ImageCutActivity.this);
        cacheImage = (ImageView) findViewById(R.id.imgCache);
        container = (RelativeLayout) findViewById(R.id.rlView);
        backImage = (ImageView) findViewById(R.id.imgBack);
        cacheImage.setImageBitmap(bitmap);

        try {
            // If starting the task throws, the exception is printed and neither the dialog nor the
            // cut view appears.
            new BitmapLoadTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A null bitmap gives a toast asking for another image. On success the placeholder turns
     * INVISIBLE, keeping its layout space. The dialog is dismissed either way.
     */
    public void showBitmap(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                cutView = new SomeView(this, bitmap);
                container.addView(cutView);
                cacheImage.setVisibility(View.INVISIBLE);
                if (progressDialog != null || progressDialog.isShowing()) {
                    Log.e("PROGRESS", "Dismiss");
                    progressDialog.dismiss();
                }
            } else {
                ToastUtils
                        .showToast(
                                getApplicationContext(),
                                "Please,Select another image.");
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(
                    getApplicationContext(),
                    "Please,Select another image.");
            progressDialog.dismiss();
        }
    }

    /**
     * Renders the view at its current width and height. A zero size makes createBitmap throw; the
     * exception is caught and null is returned, which leads showBitmap to show its toast.
     */
    private Bitmap captureViewBitmap(View v) {
        Bitmap screenshot = null;
        try {
            screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenshot);

            v.draw(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenshot;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public class BitmapLoadTask extends
            AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(
                    ImageCutActivity.this);
            progressDialog.setMessage("Please wait...");
            // The dialog cannot be cancelled by the user and is dismissed in showBitmap.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(String... paths) {
            // Always returns true without doing any work, so onPostExecute follows right after
            // onPreExecute.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onImageLoaded(result);
        }

        /**
         * Ignores status and always captures cacheImage.
         */
        protected void onImageLoaded(Boolean status) {
            showBitmap(captureViewBitmap(cacheImage));
        }

    }

}
