/*
 * Runs a screen where the user types a caption and gives it a font, a solid color or a tiled image
 * pattern, watching a live preview, then hands the choices back to the calling screen as result
 * extras. onCreate binds the views and builds three horizontal picker strips (fonts, colors,
 * patterns). It fills the shared pattern list before the pattern strip reads it, then keeps the
 * preview in step with each edit. The picks live in four fields (textColor, typefacePosition,
 * patternPosition, patternEnabled) that are mirrored onto previewText; the Done button packs those
 * fields into the result Intent. The three toolbar buttons show at most one picker strip at a
 * time.
 */
package sollelin.cut.paste.photo.editor.textaddmodule;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import stand.image.lib.imagetasklib.bitmaputils.ToastUtils;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.textaddmodule.utils.ColorPalette;
import sollelin.cut.paste.photo.editor.textaddmodule.constants.StickerConstants;
import sollelin.cut.paste.photo.editor.textaddmodule.stickutils.PatternItem;

/**
 * Registers itself as the click listener for the six toolbar views in bindViews; onClick tells
 * them apart by view id.
 */
public class AddtextActivity extends AppCompatActivity implements View.OnClickListener {
    HorizontalScrollView colorScroll;
    ImageView colorButton;
    ImageView doneButton;
    EditText editText;
    ImageView patternButton;
    ImageView styleButton;
    ImageView clearButton;
    ImageView closeButton;
    HorizontalScrollView patternScroll;
    HorizontalScrollView styleScroll;
    TextView previewText;

    /**
     * Sent back as TEXT_COLOR. applyColor sets it when a swatch is tapped, and resetText sets it
     * back to black.
     */
    public int textColor = Color.BLACK;
    /**
     * Index into StickerConstants.patterns, 0 until a thumbnail is tapped. applyColor does not
     * reset it, so after a color is picked it still holds the last pattern and only means
     * something while patternEnabled is true.
     */
    public int patternPosition;
    /**
     * Index into StickerConstants.fonts; the default 0 matches the fonts[0] typeface that onCreate
     * and resetText put on the preview.
     */
    public int typefacePosition;
    /**
     * True only while a BitmapShader is set on the preview's paint. A pattern tap sets it, and
     * applyColor and resetText clear it along with the shader.
     */
    boolean patternEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar so the editor fills the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtext);
        // Must run before the setup calls, because each of them adds its strip to a scroll view
        // found here. Without it, the NullPointerException would be caught inside each setup
        // method and the strips would stay empty.
        bindViews();
        setupStyles();
        setupColors();
        // Must precede setupPatterns, which loops over the list; on a first launch with an empty
        // list the pattern strip would get no thumbnails.
        initPatterns();
        setupPatterns();
        // The field is empty at start, so the preview begins by showing the hint text.
        updatePreview(editText.getHint().toString());
        previewText.setTypeface(Typeface.createFromAsset(getAssets(), "style/" + StickerConstants.fonts[0]));
        this.editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void afterTextChanged(Editable editable) {
            }

            // Fires on every edit, so the preview tracks the field character by character.
            // Deleting everything makes updatePreview fall back to the hint.
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                String text=charSequence.toString();
                updatePreview(text);
            }
        });
    }

    /**
     * Shows the given text, or the field's hint when the text is empty. If the field has no hint,
     * getHint() returns null and the resulting exception is caught and printed, leaving the
     * preview unchanged.
     */
    private void updatePreview(String text) {
        try {
            if (!text.equals("")) {
                previewText.setText(text);
            } else {
                String hintText = editText.getHint().toString();
                this.previewText.setText(hintText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one label per entry in StickerConstants.fonts, each showing the word "Style" drawn in
     * that font. With five fonts, for example, the strip holds five labels, and the label at index
     * 2 sets typefacePosition to 2 and loads fonts[2] onto the preview.
     */
    private void setupStyles() {
        try {
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER);
            for (int i=0; i < StickerConstants.fonts.length;i++) {
                TextView txtFont = new TextView(this);
                ll.addView(txtFont);
                txtFont.setText("Style");
                txtFont.setTextColor(Color.BLACK);
                txtFont.setTextSize(22.0f);
                // Fonts are read from the assets folder under "style/"; a missing file throws,
                // which is caught below, and the whole strip is then left off.
                txtFont.setTypeface(Typeface.createFromAsset(getAssets(), "style/" + StickerConstants.fonts[i]));
                txtFont.setPadding(15, 15, 15, 15);
                ll.setBackgroundColor(Color.WHITE);
                txtFont.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The anonymous listener can only capture an effectively final local, so the loop
                // index is copied for each label.
                int finalI = i;
                txtFont.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        typefacePosition = finalI;
                        // Loads a fresh Typeface from the asset on every tap instead of reusing
                        // the one built for the label.
                        previewText.setTypeface(Typeface.createFromAsset(AddtextActivity.this.getAssets(),
                                "style/" + StickerConstants.fonts[finalI]));
                    }
                });
            }
            styleScroll.addView(ll);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one square swatch per palette color by tinting the img_color drawable with that color
     * in MULTIPLY mode. If the palette is empty, no row is added at all.
     */
    private void setupColors() {
        try {
            if (!ColorPalette.getColors().isEmpty()) {
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                for (int i =0 ; i <ColorPalette.getColors().size();i++) {
                    ImageView colorSwatch = new ImageView(this);
                    // The id is the palette index, and the tag carries the color value that the
                    // click handler reads back.
                    colorSwatch.setId(i);
                    colorSwatch.setTag(ColorPalette.getColors().get(i));
                    colorSwatch.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    colorSwatch.setImageResource(R.drawable.img_color);
                    colorSwatch.setColorFilter(new PorterDuffColorFilter(ColorPalette.getColors().get(i),
                            PorterDuff.Mode.MULTIPLY));
                    ll.addView(colorSwatch);
                    // LinearLayout.LayoutParams takes raw pixels, so swatches are 80 by 80 pixels
                    // with 10-pixel margins whatever the screen density.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(80, 80);
                    param.setMargins(10, 10, 10, 10);
                    colorSwatch.setLayoutParams(param);
                    colorSwatch.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View views) {
                            // Unboxes the tag set above, so each swatch reports its own palette
                            // color to applyColor.
                            int color = (Integer) views.getTag();
                            applyColor(color);
                        }
                    });
                }
                colorScroll.addView(ll);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows each pattern as a 100 by 100 pixel thumbnail decoded at a reduced size near 90 by 90,
     * which keeps the strip light. Only a tap decodes the full-size texture.
     */
    private void setupPatterns() {
        try {
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            for (int i=0; i < StickerConstants.patterns.size(); i++) {
                ImageView patternThumbnail = new ImageView(this);
                patternThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                patternThumbnail.setImageBitmap(StickerConstants.decodeSampledBitmap(getResources(), StickerConstants.patterns.get(i).getResourceId(), 90, 90));
                ll.addView(patternThumbnail);
                patternThumbnail.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
                int finalI = i;
                patternThumbnail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View views) {
                        BitmapShader patternShader;
                        // Re-sets the preview from the field's current text, or from the hint when
                        // the field is empty, before the shader is attached.
                        updatePreview(editText.getText().toString());
                        Bitmap texture = BitmapFactory.decodeResource(getResources(),
                                StickerConstants.patterns.get(finalI).getResourceId());
                        // REPEAT on both axes tiles the texture across the glyphs, so text wider
                        // or taller than the image is still filled.
                        patternShader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        // While a shader is on the paint it supplies the glyph colors, and the
                        // text color's RGB has no visible effect until applyColor removes it.
                        previewText.getPaint().setShader(patternShader);
                        // The index and flag are set only after decoding and shader setup succeed,
                        // so a failed decode leaves the previous state in place.
                        patternPosition = finalI;
                        patternEnabled = true;
                    }
                });
            }
            patternScroll.addView(ll);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Looks up every view from activity_addtext and routes the six buttons to onClick. It must run
     * before anything else touches these fields.
     */
    private void bindViews() {
        editText = (EditText) findViewById(R.id.edt_addtext);
        previewText = (TextView) findViewById(R.id.txt_previewtext);
        styleButton = (ImageView) findViewById(R.id.btn_styletext);
        colorButton = (ImageView) findViewById(R.id.btn_setcolortext);
        patternButton = (ImageView) findViewById(R.id.btn_setpatterntext);
        clearButton = (ImageView) findViewById(R.id.btn_cleartext);
        doneButton = (ImageView) findViewById(R.id.btn_donetext);
        closeButton = (ImageView) findViewById(R.id.img_closeaddtext);
        patternScroll = (HorizontalScrollView) findViewById(R.id.hscrollview_pattern);
        colorScroll = (HorizontalScrollView) findViewById(R.id.hscrollview_color);
        styleScroll = (HorizontalScrollView) findViewById(R.id.hscrollview_style);
        styleButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        patternButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Makes a solid color the active fill. If a pattern was on, the shader is removed first,
     * because otherwise it would keep covering the new color. Either branch stores the color in
     * textColor.
     */
    private void applyColor(int color) {
        try {
            if (patternEnabled) {
                previewText.getPaint().setShader(null);
                previewText.setTextColor(color);
                textColor = color;
                patternEnabled = false;
            } else {
                previewText.setTextColor(color);
                textColor = color;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing resets the text, font, color and pattern together.
            case R.id.btn_cleartext:
                resetText();
                break;
            case R.id.btn_donetext:
                String input_string = editText.getText().toString();
                // An empty field is refused with a toast and the screen stays open. The hint shown
                // in the preview is never returned as text.
                if (!input_string.equals("") ){
                    Intent result = new Intent();
                    // The caller reads the result back under these five keys. TEXT_PATTERN_POS is
                    // sent even when TEXT_PATTERN_ENABLED is false.
                    result.putExtra("TEXT",input_string);
                    result.putExtra("TEXT_COLOR",textColor);
                    result.putExtra("TEXT_TYPEFACE_POS",typefacePosition);
                    result.putExtra("TEXT_PATTERN_POS",patternPosition);
                    result.putExtra("TEXT_PATTERN_ENABLED",patternEnabled);
                    setResult(RESULT_OK,result);
                    // Closes the screen so the caller receives RESULT_OK with the extras above.
                    finish();
                } else {
                    ToastUtils.showToast(getApplicationContext(),"Please Enter Text");
                }
                break;
            case R.id.img_closeaddtext:
                // Finishes without setResult, so the caller gets RESULT_CANCELED and no extras.
                finish();
                break;
            // The three panel buttons keep at most one panel visible, and pressing the open panel's
            // button again hides all three.
            case R.id.btn_setpatterntext:
                // With the pattern strip hidden, this shows it and hides the other two; when it is
                // already shown, the same button hides every strip.
                if (patternScroll.getVisibility() == View.GONE) {
                    this.patternScroll.setVisibility(View.VISIBLE);
                    this.colorScroll.setVisibility(View.GONE);
                    this.styleScroll.setVisibility(View.GONE);
                } else {
                    this.patternScroll.setVisibility(View.GONE);
                    this.colorScroll.setVisibility(View.GONE);
                    this.styleScroll.setVisibility(View.GONE);
                }

                break;
            case R.id.btn_setcolortext:
                // Same toggle as the pattern button, with the color strip as the one shown.
                if (colorScroll.getVisibility() == View.GONE) {
                    this.colorScroll.setVisibility(View.VISIBLE);
                    this.patternScroll.setVisibility(View.GONE);
                    this.styleScroll.setVisibility(View.GONE);
                } else {
                    this.colorScroll.setVisibility(View.GONE);
                    this.patternScroll.setVisibility(View.GONE);
                    this.styleScroll.setVisibility(View.GONE);
                }

                break;
            case R.id.btn_styletext:
                // Same toggle for the font strip.
                if (styleScroll.getVisibility() == View.GONE) {
                    this.styleScroll.setVisibility(View.VISIBLE);
                    this.patternScroll.setVisibility(View.GONE);
                    this.colorScroll.setVisibility(View.GONE);
                } else {
                    this.styleScroll.setVisibility(View.GONE);
                    this.colorScroll.setVisibility(View.GONE);
                    this.patternScroll.setVisibility(View.GONE);
                }

                break;
        }
    }

    /**
     * Resets the field, the hint ("Hello"), the preview color to black and the preview font to
     * fonts[0], with the textColor and typefacePosition fields to match.
     */
    private void resetText() {
        try {
            editText.setText("");
            editText.setHint("Hello");
            updatePreview(editText.getHint().toString());
            // Black here matches textColor, so the preview and the value sent on Done agree after
            // a reset.
            previewText.setTextColor(Color.BLACK);
            textColor = Color.BLACK;
            typefacePosition = 0;
            previewText.setTypeface(Typeface.createFromAsset(getAssets(), "style/" + StickerConstants.fonts[0]));
            // Only the pattern and color strips are hidden here; the font strip keeps whatever
            // visibility it had.
            this.patternScroll.setVisibility(View.GONE);
            this.colorScroll.setVisibility(View.GONE);
            // The shader is removed only when one is set. patternPosition keeps its old index,
            // which is harmless while patternEnabled is false.
            if (patternEnabled) {
                previewText.getPaint().setShader(null);
                patternEnabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the shared static pattern list with 52 drawables, indices 0 to 51, which the
     * thumbnails and patternPosition refer to. The isEmpty guard keeps a second launch of this
     * screen in the same process from adding duplicates, which would double the thumbnails.
     */
    private void initPatterns() {
        try {
            if (StickerConstants.patterns.isEmpty()) {
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern1));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern2));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern3));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern4));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern5));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern6));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern7));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern8));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern9));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern10));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern11));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern12));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern13));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern14));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern15));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern16));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern17));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern18));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern19));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern20));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern21));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern22));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern23));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern24));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern25));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern26));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern27));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern28));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern29));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern30));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern31));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern32));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern33));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern34));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern35));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern36));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern37));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern38));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern39));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern40));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern41));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern42));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern43));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern44));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern45));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern46));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern47));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern48));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern49));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern50));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern51));
                StickerConstants.patterns.add(new PatternItem(R.drawable.pattern52));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
