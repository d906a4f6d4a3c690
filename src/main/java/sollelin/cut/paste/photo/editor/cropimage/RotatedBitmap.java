/*
 * Holds a bitmap with a rotation in degrees and works out the size it fills once rotated and a
 * matrix that draws it that way; getRotationMatrix takes its target centre from the display size
 * methods, which swap width and height when isSwapped is true.
 */
package sollelin.cut.paste.photo.editor.cropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {

    private int rotation;
    private Bitmap bitmap;

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // The constructor folds the angle into the range below 360 (450 becomes 90), but
        // setRotation stores its value as given.
        this.rotation = rotation % 360;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Matrix getRotationMatrix()
    {
        Matrix matrix = new Matrix();

        if (bitmap != null && rotation != 0)
        {
            // Moves the bitmap centre to the origin, rotates there, then moves it to the centre of
            // the display box; a 100x50 bitmap at 90 degrees ends centred at (25, 50) in a 50x100
            // box.
            matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            matrix.postRotate(rotation);
            matrix.postTranslate(getDisplayWidth() / 2, getDisplayHeight() / 2);
        }

        return matrix;
    }

    public boolean isSwapped()
    {
        // 90 and 270 give true and 180 gives false; an angle such as 45 divides to 0 and counts as
        // not swapped.
        return (rotation / 90) % 2 != 0;
    }

    public int getDisplayHeight()
    {
        return bitmap == null ? 0 : isSwapped() ? bitmap.getWidth() : bitmap.getHeight();
    }

    public int getDisplayWidth()
    {
        return bitmap == null ? 0 : isSwapped() ? bitmap.getHeight() : bitmap.getWidth();
    }

    public void recycleBitmap()
    {
        if ( bitmap != null )
        {
            // Clearing the field after recycling makes the display sizes report 0 and the matrix
            // stay identity.
            bitmap.recycle();
            bitmap = null;
        }
    }

}
