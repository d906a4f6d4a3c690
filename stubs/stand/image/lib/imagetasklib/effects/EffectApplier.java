// Stand-in for the image-task library (stand.image.lib.imagetasklib), which no registry serves:
// only the members the app calls, doing the real work. Effects are per-pixel maths on int arrays
// (getPixels/setPixels), so they also work where Canvas drawing is not rendered.
package stand.image.lib.imagetasklib.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

public class EffectApplier {

    private final Random random = new Random();
    private final float[] hsv = new float[3];

    public EffectApplier(Context context) {
    }

    /**
     * Shows a new bitmap made from source with the named effect; source is left unchanged.
     * A null source or an unknown name throws IllegalArgumentException.
     */
    public void applyEffect(String name, Bitmap source, ImageView target) {
        int[] pixels = pixelsOf(source);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = effectPixel(name, pixels[i]);
        }
        target.setImageBitmap(bitmapOf(source, pixels));
    }

    /**
     * Shows a new bitmap made from source, each channel multiplied by the channel of the colour
     * that the swatch carries as its tag (e.g. "#FFE53935").
     */
    public void applyTint(View swatch, Bitmap source, ImageView target) {
        int tint = Color.parseColor((String) swatch.getTag());
        int[] pixels = pixelsOf(source);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = pixel(c,
                    Color.red(c) * Color.red(tint) / 255,
                    Color.green(c) * Color.green(tint) / 255,
                    Color.blue(c) * Color.blue(tint) / 255);
        }
        target.setImageBitmap(bitmapOf(source, pixels));
    }

    /** Returns the pixel c with the named effect applied, keeping its alpha. */
    private int effectPixel(String name, int c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        switch (name) {
            case "SaturationEffect":
                return saturate(c, 1.8f);
            case "CDepthEffect":
                // 4 levels per channel: 0, 85, 170, 255
                return pixel(c, r / 64 * 85, g / 64 * 85, b / 64 * 85);
            case "BrightnessEffect":
                return pixel(c, r + 50, g + 50, b + 50);
            case "ContrastEffect":
                return pixel(c, contrast(r, 1.5f), contrast(g, 1.5f), contrast(b, 1.5f));
            case "NoiseEffect":
                int offset = random.nextInt(81) - 40;
                return pixel(c, r + offset, g + offset, b + offset);
            case "GreenEffect":
                return pixel(c, r, g + 80, b);
            case "GammaEffect":
                return pixel(c, gamma(r, 1.8), gamma(g, 1.8), gamma(b, 1.8));
            case "GrayEffect":
                int lum = luminance(r, g, b);
                return pixel(c, lum, lum, lum);
            case "SepiaEffect":
                return sepia(c, 0, 0, 0);
            case "SepiaRedEffect":
                return sepia(c, 60, 0, 0);
            case "SepiaGreenEffect":
                return sepia(c, 0, 60, 0);
            case "SepiaBlueEffect":
                return sepia(c, 0, 0, 60);
            case "HueEffect":
                Color.RGBToHSV(r, g, b, hsv);
                hsv[0] = (hsv[0] + 120) % 360;
                return (c & 0xFF000000) | (Color.HSVToColor(hsv) & 0x00FFFFFF);
            case "BoostEffect":
                int s = saturate(c, 1.4f);
                return pixel(c, Color.red(s) * 115 / 100, Color.green(s) * 115 / 100,
                        Color.blue(s) * 115 / 100);
            default:
                throw new IllegalArgumentException("Unknown effect: " + name);
        }
    }

    /** Moves each channel away from the luminance by the given factor. */
    private static int saturate(int c, float factor) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        int lum = luminance(r, g, b);
        return pixel(c, Math.round(lum + (r - lum) * factor), Math.round(lum + (g - lum) * factor),
                Math.round(lum + (b - lum) * factor));
    }

    /** Classic sepia (red >= green >= blue), with the given amounts added per channel. */
    private static int sepia(int c, int addRed, int addGreen, int addBlue) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        return pixel(c,
                Math.round(0.393f * r + 0.769f * g + 0.189f * b) + addRed,
                Math.round(0.349f * r + 0.686f * g + 0.168f * b) + addGreen,
                Math.round(0.272f * r + 0.534f * g + 0.131f * b) + addBlue);
    }

    private static int contrast(int value, float factor) {
        return Math.round(128 + (value - 128) * factor);
    }

    private static int gamma(int value, double gamma) {
        return (int) Math.round(255 * Math.pow(value / 255.0, 1 / gamma));
    }

    private static int luminance(int r, int g, int b) {
        return Math.round(0.299f * r + 0.587f * g + 0.114f * b);
    }

    /** Packs the clamped channels with the alpha of the original pixel. */
    private static int pixel(int original, int r, int g, int b) {
        return Color.argb(Color.alpha(original), clamp(r), clamp(g), clamp(b));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static int[] pixelsOf(Bitmap source) {
        if (source == null) {
            throw new IllegalArgumentException("No image to apply the effect to");
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static Bitmap bitmapOf(Bitmap source, int[] pixels) {
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }
}
