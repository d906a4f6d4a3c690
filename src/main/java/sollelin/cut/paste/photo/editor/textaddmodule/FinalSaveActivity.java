/*
 * Shows the edited bitmap from AppConstants.editedBitmap in a preview inside imageContainer and
 * lets the user apply colour and tint effects to it, add smiley clip art and text stickers on top,
 * and then save, share or set the result. The smiley and text pickers run as separate activities
 * started for result with request codes 1 and 2. onActivityResult turns their returned extras into
 * views added to imageContainer. Save, share and set each capture the whole container as one
 * bitmap and hand it to ImageSaver. When the isAdVisible resource is true, a banner and an
 * interstitial are loaded, and suspendAd keeps the interstitial from showing once the activity has
 * paused or stopped.
 */
package sollelin.cut.paste.photo.editor.textaddmodule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import stand.image.lib.imagetasklib.effects.EffectApplier;
import stand.image.lib.imagetasklib.core.ImageSaver;
import stand.image.lib.imagetasklib.bitmaputils.ToastUtils;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.activity.MainActivity;
import sollelin.cut.paste.photo.editor.textaddmodule.constants.StickerConstants;
import sollelin.cut.paste.photo.editor.textaddmodule.stickutils.ClipArt;
import sollelin.cut.paste.photo.editor.textaddmodule.stickutils.StickerTextView;
import sollelin.cut.paste.photo.editor.textaddmodule.stickutils.StickerView;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

public class FinalSaveActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView previewImage, homeButton, effectButton, saveButton, shareButton, setButton;
    ImageView backButton, smileyButton, addTextButton;

    /**
     * The click handlers swap visibility among toolLayout, colorEffectLayout and tintEffectLayout,
     * so each forward or back step shows one panel and hides the panel it came from.
     */
    LinearLayout colorEffectLayout, tintEffectLayout, toolLayout, backLayout, seekLayout, setColorLayout;
    RelativeLayout imageContainer;
    ClipArt clipArt;
    StickerTextView stickerText;
    private InterstitialAd interstitialAd;
    /**
     * Draws the view into a new ARGB_8888 bitmap at the view's current size. If the view has not
     * been laid out, its width or height is 0, createBitmap throws, the exception is caught, and
     * null is returned.
     */
    public static Bitmap captureView(View v) {
        Bitmap screenshot = null;
        try {
            screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(screenshot));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenshot;
    }

    /**
     * Incremented after each clip art or text sticker is added, so the added views get ids 0, 1, 2
     * and so on in the order they were added.
     */
    int nextViewId = 0;
    SeekBar opacitySeekBar;

    /**
     * Set true only after the first text sticker has been added and never reset. Every
     * hideStickerControls call is guarded by it.
     */
    boolean textAdded = false;

    ImageSaver imageSaver;
    EffectApplier effectApplier;
    private AdView mAdView;
    /**
     * Set true in onPause, onStop and onDestroy and never cleared, not even in onResume. An
     * interstitial that finishes loading after the activity has once left the foreground is
     * therefore not shown.
     */
    private boolean suspendAd = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finalsave);

        // Views must be looked up before showOriginalImage, which writes into previewImage.
        initViews();

        showOriginalImage();

        imageSaver = new ImageSaver(this, AppConstants.savePath, AppConstants.saveName);
        effectApplier = new EffectApplier(this);

        // Ads are set up only when this boolean resource is true. Otherwise mAdView stays null,
        // which is why the lifecycle methods check it before pausing, resuming or destroying.
        if(getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                mAdView = (AdView) findViewById(R.id.adView);
                // A single request object serves both the banner and the interstitial load.
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.setVisibility(View.VISIBLE);
                mAdView.loadAd(adRequest);

                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));

                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (interstitialAd.isLoaded()) {

                            // The interstitial is shown as soon as it loads, but only if the
                            // activity has not paused, stopped or been destroyed since creation.
                            if(!suspendAd) {
                                interstitialAd.show();

                            }
                        }
                    }
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the layout's default image in place when no edited bitmap is shared.
     */
    private void showOriginalImage() {
        try {
            if(AppConstants.editedBitmap != null) {
                previewImage.setImageBitmap(AppConstants.editedBitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        previewImage = (ImageView) findViewById(R.id.img_NEXT);
        imageContainer = (RelativeLayout) findViewById(R.id.rel_imgaddview);
        toolLayout = (LinearLayout) findViewById(R.id.layout_saveBTNNEXT);
        colorEffectLayout = (LinearLayout) findViewById(R.id.layout_ColorEffectNEXT);
        tintEffectLayout = (LinearLayout) findViewById(R.id.layout_ColorEffectTintNEXT);
        backLayout = (LinearLayout) findViewById(R.id.lay_backtoNEXT);
        seekLayout = (LinearLayout) findViewById(R.id.layout_seekNEXT);
        setColorLayout = (LinearLayout) findViewById(R.id.btn_setcolor);

        effectButton = (ImageView) findViewById(R.id.btn_effectNEXT);
        saveButton = (ImageView) findViewById(R.id.btn_saveNEXT);
        shareButton = (ImageView) findViewById(R.id.btn_shareNEXT);
        setButton = (ImageView) findViewById(R.id.btn_setNEXT);

        backButton = (ImageView) findViewById(R.id.btn_backNEXT);
        smileyButton = (ImageView) findViewById(R.id.btn_smileyNEXT);
        addTextButton = (ImageView) findViewById(R.id.btn_addtextNEXT);
        homeButton = (ImageView) findViewById(R.id.btn_homeNEXT);

        opacitySeekBar = (SeekBar) findViewById(R.id.seek_opacity);

        // set click listener to UI items
        effectButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        smileyButton.setOnClickListener(this);
        addTextButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        imageContainer.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Handles the toolbar, panel and container clicks registered in initViews. The save, share
        // and set cases differ only in the mode string given to ImageSaver.
        switch (view.getId()) {
            case R.id.btn_backNEXT:
                finish();
                break;

            case R.id.btn_homeNEXT:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // Clearing the task makes MainActivity the only activity left, so back from there
                // does not return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;

            // Tapping the container itself, outside any sticker, deselects everything by hiding
            // all sticker controls and the opacity bar.
            case R.id.rel_imgaddview:
                hideAllEditControls();
                break;

            case R.id.lay_backtoNEXT:
                toolLayout.setVisibility(View.VISIBLE);
                colorEffectLayout.setVisibility(View.GONE);
                tintEffectLayout.setVisibility(View.GONE);
                break;

            case R.id.btn_smileyNEXT:
                hideAllEditControls();
                // Request code 1 is what onActivityResult uses to read a smiley position from the
                // result.
                startActivityForResult(new Intent(getApplicationContext(), SmileyActivity.class), 1);
                overridePendingTransition(R.anim.slide_up, R.anim.stay);
                break;

            case R.id.btn_addtextNEXT:
                hideAllEditControls();
                // Request code 2 is read back in onActivityResult as text-sticker extras.
                startActivityForResult(new Intent(getApplicationContext(), AddtextActivity.class), 2);
                overridePendingTransition(R.anim.slide_up, R.anim.stay);
                break;

            case R.id.btn_effectNEXT:
                toolLayout.setVisibility(View.GONE);
                colorEffectLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_saveNEXT:
                // Controls are hidden before capturing so that sticker handles and selection state
                // are not drawn into the saved image.
                hideAllEditControls();
                // The capture includes the preview and every added sticker. The mode string, "1"
                // here, "2" for share and "3" for set, is the only thing that tells ImageSaver
                // which action to perform.
                imageSaver.processImage(captureView(imageContainer), "1");
                break;

            case R.id.btn_shareNEXT:
                hideAllEditControls();
                imageSaver.processImage(captureView(imageContainer), "2");
                break;

            case R.id.btn_setNEXT:
                hideAllEditControls();
                imageSaver.processImage(captureView(imageContainer), "3");
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches clicks from the effect panel. Undo re-shows the shared edited bitmap, the tint
     * button and tint back move between sub-panels, and every other id maps to a named effect.
     */
    public void applyEffectClick(View view) {
        switch (view.getId()) {
            case R.id.llEffectUndo:
                // Undo only resets the preview image; the shared edited bitmap itself is left as
                // it is.
                if(AppConstants.editedBitmap != null) {
                    previewImage.setImageBitmap(AppConstants.editedBitmap);
                }
                break;

            case R.id.btnTintEffect:
                colorEffectLayout.setVisibility(View.GONE);
                tintEffectLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.btnSaturationEffect:
                // Every effect is given getOriginalBitmap(), which is the shared edited bitmap and
                // not the preview's current content.
                applyEffect(getOriginalBitmap(), "SaturationEffect");
                break;

            case R.id.btnCDepthEffect:
                applyEffect(getOriginalBitmap(), "CDepthEffect");
                break;

            case R.id.btnBrightnessEffect:
                applyEffect(getOriginalBitmap(), "BrightnessEffect");
                break;

            case R.id.btnContrastEffect:
                applyEffect(getOriginalBitmap(), "ContrastEffect");
                break;

            case R.id.btnNoiseEffect:
                applyEffect(getOriginalBitmap(), "NoiseEffect");
                break;

            case R.id.btnGreenEffect:
                applyEffect(getOriginalBitmap(), "GreenEffect");
                break;

            case R.id.btnGammaEffect:
                applyEffect(getOriginalBitmap(), "GammaEffect");
                break;

            case R.id.btnGrayEffect:
                applyEffect(getOriginalBitmap(), "GrayEffect");
                break;

            case R.id.btnSepiaEffect:
                applyEffect(getOriginalBitmap(), "SepiaEffect");
                break;

            case R.id.btnSepiaRedEffect:
                applyEffect(getOriginalBitmap(), "SepiaRedEffect");
                break;

            case R.id.btnSepiaBlueEffect:
                applyEffect(getOriginalBitmap(), "SepiaBlueEffect");
                break;

            case R.id.btnSepiaGreenEffect:
                applyEffect(getOriginalBitmap(), "SepiaGreenEffect");
                break;

            case R.id.btnHueEffect:
                applyEffect(getOriginalBitmap(), "HueEffect");
                break;
            case R.id.btnBoostEffect:
                applyEffect(getOriginalBitmap(), "BoostEffect");
                break;

            case R.id.llTintBack:
                tintEffectLayout.setVisibility(View.GONE);
                colorEffectLayout.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Returns AppConstants.editedBitmap, or null when none is set. Effects receive that null as
     * is.
     */
    private Bitmap getOriginalBitmap() {
        Bitmap originalBitmap = null;
        try {
            if(AppConstants.editedBitmap != null){
                originalBitmap = AppConstants.editedBitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return originalBitmap;
    }

    /**
     * Any exception thrown while applying the named effect is turned into an error toast, leaving
     * the preview unchanged by this call.
     */
    private void applyEffect(Bitmap bitmap, String effectString) {
        try {
            effectApplier.applyEffect(effectString, bitmap, previewImage);
        } catch (Exception e) {
            ToastUtils.showToast(getApplicationContext(), R.string.error_not_applied);
        }
    }

    /**
     * Passes the clicked tint view to EffectApplier together with the shared bitmap and the
     * preview, and shows the same error toast on failure.
     */
    public void applyTintEffect(View view) {
        try {
            effectApplier.applyTint(view, getOriginalBitmap(), previewImage);
        } catch (Exception e) {
            ToastUtils.showToast(getApplicationContext(), R.string.error_not_applied);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the smiley picker. Its position extra defaults to 0, which
        // selects the first smiley if the extra is absent.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                addClipArt(data.getIntExtra(StickerConstants.smileyPositionKey, 0));
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // Reads the extras that the text-entry screen returns. Missing extras fall back to
                // 0, which selects the first font and pattern, and to a disabled pattern.
                String text = data.getStringExtra("TEXT");
                int color = data.getIntExtra("TEXT_COLOR", 0);
                int typeface = data.getIntExtra("TEXT_TYPEFACE_POS", 0);
                int pattern = data.getIntExtra("TEXT_PATTERN_POS", 0);
                boolean isPatternEnable = data.getBooleanExtra("TEXT_PATTERN_ENABLED", false);

                // Existing clip art and sticker controls are hidden first, so only the new text
                // sticker appears selected.
                hideClipArtControls();
                if (textAdded) {
                    hideStickerControls();
                }
                addTextSticker(text, color, typeface, pattern, isPatternEnable);
            }
        }
    }

    private void addClipArt(int selectedId) {
        try {
            if (textAdded) {
                hideStickerControls();
            }

            // selectedId indexes smileyResIds. An out-of-range index throws, the catch below
            // swallows it, and nothing is added.
            Bitmap selectedClipArt = BitmapFactory.decodeResource(getResources(), StickerConstants.smileyResIds[selectedId]);
            clipArt = new ClipArt(FinalSaveActivity.this, selectedClipArt, seekLayout, opacitySeekBar, setColorLayout);
            imageContainer.addView(clipArt);

            // The shared opacity bar is reset to 255 so that it matches the freshly added, fully
            // drawn sticker.
            opacitySeekBar.setProgress(255);
            clipArt.setId(nextViewId++);

            // Tapping any clip art hides the opacity bar and the controls of every clip art and
            // text sticker in the container.
            clipArt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seekLayout.setVisibility(View.GONE);
                    hideClipArtControls();
                    if (textAdded) {
                        hideStickerControls();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addTextSticker(String text, int selectedColor, int selectedTypeface, int selectedPattern, boolean isPatternEnable) {
        try {
            stickerText = new StickerTextView(FinalSaveActivity.this, seekLayout, opacitySeekBar, setColorLayout);

            stickerText.settext(text);
            stickerText.settextcolor(selectedColor);
            // The font file is loaded from the "style/" assets folder by index into
            // StickerConstants.fonts. A missing asset or a bad index throws, and the sticker is
            // not added.
            stickerText.settypeface(Typeface.createFromAsset(getAssets(), "style/" + StickerConstants.fonts[selectedTypeface]));
            stickerText.setshader(selectedPattern, isPatternEnable);
            // 250 x 250 raw pixels, centered.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(250, 250);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Unlike clip art, text stickers are added with explicit centred layout parameters.
            imageContainer.addView(stickerText, params);

            opacitySeekBar.setProgress(255);
            stickerText.setId(nextViewId++);

            stickerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    seekLayout.setVisibility(View.GONE);
                    hideClipArtControls();
                    if (textAdded) {
                        hideStickerControls();
                    }
                }
            });
            // Only reached when every step above succeeded, so a failed first add leaves sticker
            // hiding disabled.
            textAdded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every direct child of imageContainer and hides controls only on ClipArt instances.
     */
    public void hideClipArtControls() {
        for (int c = 0; c < imageContainer.getChildCount(); c++) {
            if (imageContainer.getChildAt(c) instanceof ClipArt) {
                ((ClipArt) imageContainer.getChildAt(c)).hideControls();
            }
        }
    }

    /**
     * Same walk as hideClipArtControls, but it acts on children that are StickerView instances.
     */
    public void hideStickerControls() {
        for (int c = 0; c < imageContainer.getChildCount(); c++) {
            if (imageContainer.getChildAt(c) instanceof StickerView) {
                ((StickerView) imageContainer.getChildAt(c)).setControlItemsHidden();
            }
        }
    }

    /**
     * Used before each capture and each picker launch, so no selection state carries into a saved
     * image or over to another screen.
     */
    public void hideAllEditControls() {
        hideClipArtControls();
        if (textAdded) {
            hideStickerControls();
        }
        seekLayout.setVisibility(View.GONE);

    }


    @Override
    public void onPause() {
        // Pauses the banner and blocks any interstitial that loads later from showing.
        if (mAdView != null) {
            mAdView.pause();
        }
        suspendAd = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Resumes the banner only; suspendAd stays true.
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onStop() {
        // Stopping also blocks the interstitial, even though onPause has already done so.
        suspendAd = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the banner if it was created, then blocks the interstitial once more before
        // destruction.
        if (mAdView != null) {
            mAdView.destroy();
        }
        suspendAd = true;
        super.onDestroy();
    }
}
