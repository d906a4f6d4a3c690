/*
 * A full-screen crop screen. It decodes the image given as intent data, lets the user move, rotate
 * and reset a crop in CropImageView, and writes the crop as a JPEG to the URI passed under
 * MediaStore.EXTRA_OUTPUT. onCreate cancels and finishes when the extras, either URI or the
 * decoded bitmap is missing. Saving first crops inside the view, then hands the cropped bitmap to
 * SaveBitmapTask. The task writes it off the main thread behind a non-cancellable progress dialog
 * and returns RESULT_OK with the output URI only when the write did not throw.
 */
package sollelin.cut.paste.photo.editor.cropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sollelin.cut.paste.photo.editor.R;

public class CropImageActivity extends Activity {
    private CropImageView cropView;
    private Bitmap sourceBitmap;

    private Uri sourceUri = null;
    private Uri outputUri = null;

    /**
     * Closes c, ignoring null and any error from close, so a finally block can call it without a
     * try of its own.
     */
    protected static void closeSilently(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * Copies each pair of crop limits only when both of its keys are present, so a lone aspectX
     * leaves both aspect values at their default of 0.
     */
    public static CropOptions getCropOptions(Intent intent) {
        CropOptions options = new CropOptions();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("aspectX") && extras.containsKey("aspectY")) {
                options.aspectX = extras.getInt("aspectX");
                options.aspectY = extras.getInt("aspectY");
            }

            if (extras.containsKey("outputX") && extras.containsKey("outputY")) {
                options.outputX = extras.getInt("outputX");
                options.outputY = extras.getInt("outputY");
            }

            if (extras.containsKey("maxOutputX") && extras.containsKey("maxOutputY")) {
                options.maxOutputX = extras.getInt("maxOutputX");
                options.maxOutputY = extras.getInt("maxOutputY");
            }
        }

        return options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_cropimage);

        cropView = (CropImageView) findViewById(R.id.CropWindow);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            sourceUri = intent.getData();
            // The caller must supply the output URI here; without it the activity cancels at once.
            outputUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
            if (sourceUri == null || outputUri == null) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // Decoding runs on the main thread during onCreate.
                sourceBitmap = loadBitmap(sourceUri);
                if (sourceBitmap == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // The view keeps this same bitmap object as its reset source, so it is shared
                    // between the activity and the view.
                    cropView.setBitmapWithOptions(sourceBitmap, getCropOptions(intent));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The shared source is recycled here first; the view's recycleBitmaps then finds it
        // already recycled and skips it, while still recycling a cropped bitmap the view created.
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
        }
        cropView.recycleBitmaps();
        super.onDestroy();
    }

    public void onClickBack(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onClickSave(View v) {
        // Crop the selection
        cropView.cropImage();
        // cropImage must run first: it replaces the view's working bitmap with the cropped one,
        // which getCropBitmap then returns.
        SaveBitmapTask saveTask = new SaveBitmapTask();
        saveTask.execute(new Bitmap[]{cropView.getCropBitmap()});
    }

    public void onClickRotateLeft(View v) {
        cropView.rotateLeft();
        cropView.invalidate();
    }

    public void onClickRotateRight(View v) {
        cropView.rotateRight();
        cropView.invalidate();
    }

    public void onClickReset(View v) {
        cropView.resetCrop();
    }

    protected Bitmap loadBitmap(Uri selectedImage) {
        // Longest side, in pixels, above which the image is downsampled while decoding.
        int downsizeDimension = 1024;
        Bitmap b = null;

        try {
            InputStream is = getContentResolver().openInputStream(selectedImage);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions into o. That pass consumes the stream, so a
            // second stream is opened for the real decode.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o);
            is.close();

            // downsample images larger than 1024 px by a power of two
            int scale = 1;
            // The exponent is the base-2 log of the overshoot, rounded to the nearest whole
            // number. A 4000 px side gives 1024/4000 = 0.256, a log ratio of about 1.97, rounded
            // to 2, so scale is 4 and the decode is 1000 px. A 1400 px side gives about 0.45,
            // rounded to 0, so scale is 1 and the image decodes at full size.
            if (o.outHeight > downsizeDimension || o.outWidth > downsizeDimension) {
                scale = (int) (Math.pow(2, (int) Math.round(Math.log(downsizeDimension
                        / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5))));
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize keeps one in every scale pixels along each axis, so scale 4 decodes a
            // sixteenth of the pixels.
            o2.inSampleSize = scale;
            is = getContentResolver().openInputStream(selectedImage);
            b = BitmapFactory.decodeStream(is, null, o2);
            is.close();
            return b;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        // A missing file or a read error ends here with null, which onCreate treats as a cancel.
        return null;
    }

    /**
     * A raw AsyncTask: execute receives a Bitmap[] that doInBackground casts back, and the Boolean
     * result is cast again in onPostExecute.
     */
    private class SaveBitmapTask extends AsyncTask {
        /**
         * Created on the main thread along with the task; the constructor stops it from being
         * dismissed by a touch or by back.
         */
        private ProgressDialog progressDialog = new ProgressDialog(CropImageActivity.this);

        protected Boolean saveBitmap(Bitmap... params) {
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(outputUri);
                // If the resolver returns no stream, nothing is written, yet the method still
                // returns true.
                if (outputStream != null) {
                    params[0].compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
            } catch (IOException e) {
                // Only an IOException counts as failure; closeSilently still runs through the
                // finally block.
                return false;
            } finally {
                closeSilently(outputStream);
            }
            return true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSaveFinished((Boolean) result);
        }

        private SaveBitmapTask() {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle(getString(R.string.save));
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.show();
        }

        protected void onSaveFinished(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The result carries the same output URI that came in, under MediaStore.EXTRA_OUTPUT.
            // A failed write leaves the result CANCELED.
            if (result) {
                setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, outputUri));
            }
            // The screen finishes in both cases, so a failed save cannot be retried here.
            finish();
        }
    }

    /**
     * Crop constraints in bitmap pixels, with every field defaulting to 0 when the intent leaves
     * it out. CropImageView scales the output and max sizes to view pixels before building its
     * CropWindow.
     */
    public static class CropOptions {
        public int aspectX = 0;
        public int aspectY = 0;
        public int outputX = 0;
        public int outputY = 0;
        public int maxOutputX = 0;
        public int maxOutputY = 0;
    }
}
