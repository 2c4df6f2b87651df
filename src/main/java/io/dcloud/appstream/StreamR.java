/*
 * Gathers the back-guide layout id and its title, checkbox and two button view ids from the
 * streamapp R class into constants with fixed names.
 */
package io.dcloud.appstream;

import io.dcloud.streamapp.R;

public class StreamR {
    public static final int STREAMAPP_BACK_GUIDE = R.layout.streamapp_back_guide;
    public static final int STREAMAPP_BACK_GUIDE_TITLE = R.id.streamapp_back_guide_title;
    public static final int STREAMAPP_BACK_GUIDE_CHECKBOX = R.id.streamapp_back_guide_checkbox;
    public static final int STREAMAPP_BACK_GUIDE_SURE = R.id.streamapp_back_guide_sure;
    public static final int STREAMAPP_BACK_GUIDE_CANCEL = R.id.streamapp_back_guide_cancel;
}
