/*
 * Shows the bundled background drawables in a grid and sends the chosen index to the effect
 * screen. The int ids are boxed into an Integer array, because ImageGridAdapter takes Object[] and
 * Glide loads each Integer as a drawable resource.
 */
package sollelin.cut.paste.photo.editor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

/**
 * Grid of the bundled backgrounds. A tap opens EffectActivity with that background.
 */
public class SelectBackgroundActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_background);
        // An int[] cannot be passed as Object[], so each id is autoboxed into a same-length array
        // in the same order. Grid position therefore equals the index into backgroundImages.
        Integer[] backgrounds = new Integer[AppConstants.backgroundImages.length];
        for (int i = 0; i < backgrounds.length; i++) {
            backgrounds[i] = AppConstants.backgroundImages[i];
        }
        GridView backgroundGrid = (GridView) findViewById(R.id.gridBackground);
        backgroundGrid.setAdapter(new ImageGridAdapter(this, backgrounds));
        backgroundGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // SELECT_TYPE 2 makes EffectActivity use backgroundImages[IMAGE_POS].
                Intent intent = new Intent(getApplicationContext(), EffectActivity.class);
                intent.putExtra("SELECT_TYPE", 2);
                // Only the index is sent; the effect screen looks up the drawable itself.
                intent.putExtra("IMAGE_POS", position);
                startActivity(intent);
            }
        });
    }
}
