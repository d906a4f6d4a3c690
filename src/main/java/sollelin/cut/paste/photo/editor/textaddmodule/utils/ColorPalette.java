package sollelin.cut.paste.photo.editor.textaddmodule.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fixed set of opaque text colors offered as swatches.
 */
public class ColorPalette {

    private static final List<Integer> COLORS = Collections.unmodifiableList(Arrays.asList(
            0xFF000000, // black
            0xFFFFFFFF, // white
            0xFFF44336, // red
            0xFFFF9800, // orange
            0xFFFFEB3B, // yellow
            0xFF4CAF50, // green
            0xFF00BCD4, // cyan
            0xFF2196F3, // blue
            0xFF9C27B0, // purple
            0xFFE91E63  // pink
    ));

    public static List<Integer> getColors() {
        return COLORS;
    }
}
