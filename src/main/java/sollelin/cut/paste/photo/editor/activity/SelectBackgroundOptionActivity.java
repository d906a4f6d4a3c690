/*
 * Offers two ways to get a background: one button opens another background screen, and a gallery
 * pick goes through the crop screen and then into the effect screen. A gallery result (request 1)
 * goes to startCrop. startCrop launches CropImageActivity for request 2, passing a fixed file URI
 * under the "output" extra. onActivityResult reads that URI back into selectedUri, and startEffect
 * forwards it. When the isAdVisible resource is true, a banner and an interstitial are loaded; the
 * shared suspendAd flag stops the interstitial from appearing once the screen has been paused,
 * stopped or destroyed.
 */
package sollelin.cut.paste.photo.editor.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import stand.image.lib.imagetasklib.bitmaputils.ImageFileUtils;
import stand.image.lib.imagetasklib.bitmaputils.ToastUtils;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.cropimage.CropImageActivity;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

public class SelectBackgroundOptionActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backButton;
    /**
     * Holds the crop output URI taken from the crop result; startEffect sends it as the effect
     * screen's data.
     */
    Uri selectedUri;
    RelativeLayout galleryPickLayout, bestBgLayout;


    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Only onPause, onStop and onDestroy change this, and only to true, so after the first pause
     * the interstitial is not shown even if it finishes loading after a resume.
     */
    private boolean suspendAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_background_option);

        backButton = (ImageView) findViewById(R.id.imgBack);
        galleryPickLayout = (RelativeLayout) findViewById(R.id.rlGalleryPick);
        bestBgLayout = (RelativeLayout) findViewById(R.id.rlBestBg);
        backButton.setOnClickListener(this);
        galleryPickLayout.setOnClickListener(this);
        bestBgLayout.setOnClickListener(this);

        // Ads are built only when this resource flag is true; otherwise adView and interstitialAd
        // stay null, and the lifecycle methods check adView for that.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) findViewById(R.id.adView);
                // One request object serves both the banner load and the interstitial load.
                AdRequest adRequest = new AdRequest.Builder().build();
                {
                    adView.setVisibility(View.VISIBLE);
                    adView.loadAd(adRequest);

                    interstitialAd = new InterstitialAd(SelectBackgroundOptionActivity.this);
                    interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                    interstitialAd.loadAd(adRequest);
                    // The interstitial is shown from the load callback rather than right away, so
                    // the suspendAd check inside it decides whether a late load still appears.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (interstitialAd.isLoaded() && !suspendAd) {
                                interstitialAd.show();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }
                    });
                }
            } catch (Exception e) {
                // A failure while setting up ads is only printed, and the screen keeps working
                // without them.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; the three ids match the listeners registered in
        // onCreate.
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.rlGalleryPick:
                pickFromGallery();
                break;
            case R.id.rlBestBg:
                startActivity(new Intent(getApplicationContext(), SelectBackgroundActivity.class));
                break;
        }
    }

    private void pickFromGallery() {
        try {
            Intent i = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            // Request code 1 sends the picked image's URI to startCrop in onActivityResult.
            startActivityForResult(i, 1);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(getApplicationContext(), R.string.error_went_wrong);
        }
    }

    /**
     * Launches the crop screen for bImg and asks it to write its result to
     * AppConstants.CROP_OUTPUT_PATH; the crop screen reads that URI under MediaStore.EXTRA_OUTPUT,
     * whose value is the same "output" key.
     */
    public void startCrop(Uri bImg) {

        File dir_sd_image;
        if (Environment.getExternalStorageState().contains("mounted")) {
            dir_sd_image = new File(Environment.getExternalStorageDirectory()
                    + AppConstants.IMAGE_DIRECTORY);
        } else {
            dir_sd_image = new File(Environment.getExternalStorageDirectory()
                    + AppConstants.IMAGE_DIRECTORY);
        }
        boolean dir_sd_image_exist = true;
        if (!dir_sd_image.exists())
            dir_sd_image_exist = dir_sd_image.mkdirs();
        // The crop screen is launched only when this directory already exists or mkdirs succeeds;
        // if creation fails, nothing happens and no message is shown.
        if (dir_sd_image_exist) {
            try {
                Intent intent = new Intent(SelectBackgroundOptionActivity.this, CropImageActivity.class);
                intent.setData(bImg);
                intent.putExtra("output", Uri.fromFile(new File(AppConstants.CROP_OUTPUT_PATH)));
                // Request code 2 sends the crop result to the branch that opens the effect screen.
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                ToastUtils.showToast(getApplicationContext(), R.string.error_img_not_found);
            }
        }
    }

    public void startEffect(int requestCode) {

        try {
            Intent intent = new Intent(getApplicationContext(), EffectActivity.class);
            // Called with the crop request code, so the "e1" extra receives 2.
            intent.putExtra("e1", requestCode);
            intent.putExtra("SELECT_TYPE", 1);
            intent.setData(selectedUri);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showToast(getApplicationContext(), R.string.error_img_not_found);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0: on success the image at selectedUri is cropped; otherwise ImageFileUtils
        // discards it.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                try {
                    startCrop(selectedUri);
                } catch (Exception e) {
                    ToastUtils.showToast(getApplicationContext(), R.string.error_img_not_found);
                }
            } else {
                try {
                    ImageFileUtils.discardImage(getApplicationContext(), selectedUri);
                } catch (Exception e) {
                    ToastUtils.showToast(getApplicationContext(), R.string.error_img_not_found);
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == 1) {
            try {
                startCrop(data.getData());
            } catch (Exception e) {
                ToastUtils.showToast(getApplicationContext(), R.string.error_img_not_found);
            }
        } else if (requestCode == 2) {
            try {
                Bundle extras = data.getExtras();
                // "output" is the string value of MediaStore.EXTRA_OUTPUT, the key under which
                // CropImageActivity returns the URI it wrote.
                selectedUri = extras.getParcelable("output");
                startEffect(requestCode);
            } catch (NullPointerException ne) {
                ne.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // Suspending here stops an interstitial that finishes loading while the user is away from
        // being shown.
        suspendAd = true;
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
    protected void onStop() {
        suspendAd = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        suspendAd = true;
        super.onDestroy();
    }
}
