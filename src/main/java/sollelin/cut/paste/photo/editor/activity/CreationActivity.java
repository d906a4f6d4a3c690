/*
 * Shows the pictures in the app's creation folder on external storage as a grid, and opens the
 * viewer on the one tapped. onResume rebuilds filePaths from a fresh folder listing and sets a new
 * ImageGridAdapter over it. The click listener set in onCreate reads that same field, so a tap
 * sends the current path array, the tapped index and the count. The static helpers read and write
 * booleans in a private preferences file and need no instance of this activity.
 */
package sollelin.cut.paste.photo.editor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

/**
 * Grid of the saved creations. A tap opens CreationViewActivity on that picture.
 */
public class CreationActivity extends AppCompatActivity {
    private static final String PREFS_NAME = "creation_prefs";
    GridView creationGrid;
    /**
     * Empty until the first onResume fills it; the click listener always reads whichever array is
     * current.
     */
    String[] filePaths = new String[0];

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        // Returns defaultValue when the key has never been written to creation_prefs.
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        // apply() writes to disk in the background but updates the in-memory value at once, so a
        // following getBooleanPref already sees it.
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation);
        creationGrid = (GridView) findViewById(R.id.gridCreation);
        creationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), CreationViewActivity.class);
                // The index and the full array let the viewer open on the tapped picture and page
                // through the others; "size" equals filePaths.length.
                intent.putExtra("position", position);
                intent.putExtra("filepath", filePaths);
                intent.putExtra("size", filePaths.length);
                startActivity(intent);
            }
        });
    }

    /**
     * Lists the folder each time the screen shows, in File.listFiles order as the viewer does, so
     * a picture deleted there leaves the grid.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // listFiles returns null when the folder does not exist or cannot be listed, and the next
        // line turns that into an empty grid.
        File[] files = new File(Environment.getExternalStorageDirectory() + File.separator
                + AppConstants.APP_FOLDER).listFiles();
        filePaths = new String[files == null ? 0 : files.length];
        for (int i = 0; i < filePaths.length; i++) {
            filePaths[i] = files[i].getAbsolutePath();
        }
        // A new adapter is set rather than the old one notified, because the array itself is
        // replaced on each resume.
        creationGrid.setAdapter(new ImageGridAdapter(this, filePaths));
    }
}
