/*
 * Turns an array of image sources into grid cells, each loaded by Glide from whatever the element
 * is. The array is typed Object[], so the same adapter serves a grid of file paths and a grid of
 * drawable ids. Item ids are simply the positions.
 */
package sollelin.cut.paste.photo.editor.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import sollelin.cut.paste.photo.editor.R;

/**
 * Grid cells of row_grid, each showing one picture (a file path or a drawable id) through Glide.
 */
public class ImageGridAdapter extends BaseAdapter {
    private final Context context;
    private final Object[] images;

    public ImageGridAdapter(Context context, Object[] images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated only when there is no recycled cell to reuse; a reused cell gets a new
            // Glide load into the same ImageView.
            view = LayoutInflater.from(context).inflate(R.layout.row_grid, parent, false);
        }
        Glide.with(context).load(images[position]).into((ImageView) view.findViewById(R.id.img_grid));
        return view;
    }
}
