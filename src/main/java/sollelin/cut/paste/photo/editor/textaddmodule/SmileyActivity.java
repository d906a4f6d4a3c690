/*
 * Shows a grid of the smiley drawables in StickerConstants.smileyResIds. Tapping one returns its
 * array index under smileyPositionKey with RESULT_OK and closes, and FinalSaveActivity reads that
 * index back for request code 1. The close button and the top view finish without setting a
 * result, so the caller sees a cancelled result and adds nothing.
 */
package sollelin.cut.paste.photo.editor.textaddmodule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.textaddmodule.constants.StickerConstants;

public class SmileyActivity extends AppCompatActivity {

    GridView smileyGrid;
    ImageView closeButton;
    View topView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smiley);
        initViews();
        // The adapter is attached only when there is at least one smiley, so an empty array leaves
        // the grid with no adapter.
        if (StickerConstants.smileyResIds.length > 0) {
            smileyGrid.setAdapter(new SmileyAdapter(getApplicationContext(), StickerConstants.smileyResIds));
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the top view closes the picker the same way the close button does.
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        smileyGrid = (GridView) findViewById(R.id.grid_smiley);
        closeButton = (ImageView) findViewById(R.id.img_closesmiley);
        topView = findViewById(R.id.view_topsmiley);
    }

    public class SmileyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        int[] smileyIds;

        /**
         * The inflater is taken from the given context. The fallback in getView covers it being
         * null.
         */
        public SmileyAdapter(Context context, int[] smileyIds) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.smileyIds = smileyIds;
        }

        @Override
        public int getCount() {
            return smileyIds.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values. Selection does not go through the grid's
            // item click, but through a listener on each cell's image.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (inflater == null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            // Reuses the recycled cell when there is one, so a row is inflated only for cells that
            // are not yet on screen.
            if (view == null) {
                view = inflater.inflate(R.layout.row_grid, null);
            }
            ImageView image = (ImageView) view.findViewById(R.id.img_grid);
            // Glide loads the drawable resource id for this position into the cell's image.
            Glide.with(context).load(smileyIds[position]).into(image);

            // The listener is replaced on every bind, so a recycled cell reports its new position
            // and not the one it last showed.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(StickerConstants.smileyPositionKey, position);
                    setResult(RESULT_OK, intent);
                    finish();
                    // The picker slides down as it closes, mirroring the slide-up used when
                    // FinalSaveActivity opens it.
                    overridePendingTransition(R.anim.stay, R.anim.slide_down);
                }
            });
            return view;
        }
    }
}
