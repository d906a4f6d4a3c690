package sollelin.cut.paste.photo.editor.textaddmodule.stickutils;

/**
 * One text pattern: the drawable tiled across the text.
 */
public class PatternItem {

    private final int resourceId;

    public PatternItem(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
