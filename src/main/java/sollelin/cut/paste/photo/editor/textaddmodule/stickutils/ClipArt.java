package sollelin.cut.paste.photo.editor.textaddmodule.stickutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

/**
 * Image sticker. It is created selected and gives itself centred RelativeLayout params, so it can
 * be added to the container without params.
 */
public class ClipArt extends StickerView {

    /** Same raw pixel size that text stickers are added with. */
    private static final int DEFAULT_SIZE = 250;

    public ClipArt(Context context, Bitmap bitmap, LinearLayout seekLayout, SeekBar opacitySeekBar, LinearLayout setColorLayout) {
        super(context, seekLayout, opacitySeekBar, setColorLayout);
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        setContent(image);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DEFAULT_SIZE, DEFAULT_SIZE);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        select();
    }

    /**
     * Images have no text color, so the color row is hidden.
     */
    @Override
    protected void onSelected() {
        setColorLayout.setVisibility(GONE);
    }

    public void hideControls() {
        setControlItemsHidden();
    }
}
