package sollelin.cut.paste.photo.editor.textaddmodule.constants;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.textaddmodule.stickutils.PatternItem;

/**
 * Shared data for the text and smiley stickers: fonts, text patterns and smiley drawables.
 */
public class StickerConstants {

    /**
     * Font files under assets/style/. Their order is the TEXT_TYPEFACE_POS index.
     */
    public static String[] fonts = {"DejaVuSans.ttf", "DejaVuSerif-Bold.ttf", "DejaVuSansMono.ttf"};

    /**
     * Text patterns, filled once by AddtextActivity. Their order is the TEXT_PATTERN_POS index.
     */
    public static List<PatternItem> patterns = new ArrayList<>();

    /**
     * Smiley drawables. Their order is the position SmileyActivity returns.
     */
    public static int[] smileyResIds = {R.drawable.smiley1, R.drawable.smiley2, R.drawable.smiley3,
            R.drawable.smiley4, R.drawable.smiley5, R.drawable.smiley6};

    /**
     * Result extra key holding the chosen smiley position.
     */
    public static String smileyPositionKey = "SMILEY_POSITION";

    /**
     * Decodes a resource scaled down by a power of two, so that it is no smaller than
     * reqWidth x reqHeight but not much larger.
     */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles while the next halving still keeps both sides at least the requested size.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
