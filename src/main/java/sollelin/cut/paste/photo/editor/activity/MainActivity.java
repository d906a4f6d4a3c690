/*
 * Starts the app's two flows: picking a gallery photo that is decoded, cached and handed to the
 * cut screen, or opening the creations grid. The pick request goes out under PICK_IMAGE, and
 * onActivityResult acts only on that code with RESULT_OK and non-null data. The bitmap reaches
 * ImageCutActivity through BitmapCache, not through the intent.
 */
package sollelin.cut.paste.photo.editor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.InputStream;

import stand.image.lib.imagetasklib.bitmaputils.BitmapCache;
import stand.image.lib.imagetasklib.bitmaputils.ToastUtils;

import sollelin.cut.paste.photo.editor.R;

/**
 * Home screen: pick a photo to cut, or browse the saved creations.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code matched in onActivityResult; results carrying any other code are ignored.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnStart).setOnClickListener(this);
        findViewById(R.id.btnMyCreation).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStart:
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pick.setType("image/*");
                try {
                    // startActivityForResult throws ActivityNotFoundException when no installed
                    // app handles the pick intent, which here becomes a toast.
                    startActivityForResult(pick, PICK_IMAGE);
                } catch (Exception e) {
                    ToastUtils.showToast(getApplicationContext(), R.string.error_went_wrong);
                }
                break;
            case R.id.btnMyCreation:
                startActivity(new Intent(this, CreationActivity.class));
                break;
        }
    }

    /**
     * The picked picture goes into the bitmap cache, which ImageCutActivity reads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns RESULT_CANCELED and usually null data, so nothing happens.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            try {
                InputStream is = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                new BitmapCache().saveBitmap(this, bitmap);
                // The cut screen starts only after saveBitmap has returned. Any exception while
                // opening, decoding or saving goes to the catch, so the toast shows and the cut
                // screen is not opened.
                startActivity(new Intent(this, ImageCutActivity.class));
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.showToast(getApplicationContext(), R.string.error_img_not_found);
            }
        }
    }
}
