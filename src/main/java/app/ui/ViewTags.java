/*
 * Attaches a TagOwner to a view under the ViewTagIds.tagKey key.
 */
package app.ui;

import android.view.View;

public abstract class ViewTags {
    public static final void setViewTag(View view, TagOwner tag) {
        view.setTag(ViewTagIds.tagKey, tag);
    }
}
