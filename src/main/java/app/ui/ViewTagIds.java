package app.ui;

/**
 * Resource id used as the key for the view tag.
 */
public abstract class ViewTagIds {
    /**
     * View.setTag(int, Object) rejects a key that is not a resource id.
     */
    public static final int tagKey = 2131231068;
}
