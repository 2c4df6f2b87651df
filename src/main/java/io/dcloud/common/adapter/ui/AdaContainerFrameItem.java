package io.dcloud.common.adapter.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A frame that holds views of the runtime.
 */
public class AdaContainerFrameItem extends FrameLayout {

    /**
     * Callers add the views; this adds nothing to a plain FrameLayout.
     */
    public AdaContainerFrameItem(Context context) {
        super(context);
    }
}
