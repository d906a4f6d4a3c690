/*
 * Text sticker built on StickerView, with a centred 40sp TextView as content. Setters pass text,
 * color, typeface and a pattern shader through to that view. Each selection rebuilds the shared
 * color row with palette swatches; a swatch tap drops any pattern and applies its color. Hiding
 * the controls also hides the row, so it shows only for the text sticker that is currently
 * selected.
 */
package sollelin.cut.paste.photo.editor.textaddmodule.stickutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import sollelin.cut.paste.photo.editor.textaddmodule.constants.StickerConstants;
import sollelin.cut.paste.photo.editor.textaddmodule.utils.ColorPalette;

/**
 * Text sticker. While selected it fills setColorLayout with color swatches that recolor its text.
 */
public class StickerTextView extends StickerView {

    private final TextView textView;

    public StickerTextView(Context context, LinearLayout seekLayout, SeekBar opacitySeekBar, LinearLayout setColorLayout) {
        // In the constructor the sticker has no parent yet, so select() deselects no siblings; it
        // only shows this sticker's controls and fills the color row.
        super(context, seekLayout, opacitySeekBar, setColorLayout);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // SP units scale with the user's font-size setting as well as screen density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        setContent(textView);
        select();
    }

    public void settext(String text) {
        textView.setText(text);
    }

    public void settextcolor(int color) {
        textView.setTextColor(color);
    }

    public void settypeface(Typeface typeface) {
        textView.setTypeface(typeface);
    }

    /**
     * Paints the text with the tiled pattern at patternPosition, or with its plain color when
     * disabled.
     */
    public void setshader(int patternPosition, boolean enabled) {
        // Stays null when disabled; a null shader clears any earlier pattern so the text color
        // shows again.
        Shader shader = null;
        if (enabled) {
            // patternPosition indexes StickerConstants.patterns, which must already be filled; an
            // index outside its range throws IndexOutOfBoundsException. The texture is decoded
            // again at full size on every call.
            Bitmap texture = BitmapFactory.decodeResource(getResources(),
                    StickerConstants.patterns.get(patternPosition).getResourceId());
            shader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        // The shader goes on the TextView's own Paint, and invalidate makes the view redraw with
        // it.
        textView.getPaint().setShader(shader);
        textView.invalidate();
    }

    /**
     * Rebuilds the shared color row for this sticker: one square per palette color, tagged with it.
     */
    @Override
    protected void onSelected() {
        // Cleared first because select() runs on every touch-down on the sticker; without this,
        // swatches would pile up on each touch.
        setColorLayout.removeAllViews();
        // 32 dp in pixels; at density 2.0 a swatch is 64 px with 8 px margins (64 / 8).
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        for (Integer color : ColorPalette.getColors()) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            // The tag carries the color, so one listener shape serves every swatch.
            swatch.setTag(color);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A shader overrides the color, so it is cleared first.
                    setshader(0, false);
                    settextcolor((Integer) v.getTag());
                }
            });
            setColorLayout.addView(swatch, params);
        }
        setColorLayout.setVisibility(VISIBLE);
    }

    @Override
    public void setControlItemsHidden() {
        super.setControlItemsHidden();
        // The color row is hidden along with the frame and controls, because only a selected text
        // sticker fills it.
        setColorLayout.setVisibility(GONE);
    }
}
