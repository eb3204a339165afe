// Stand-in for the app maker's ad SDK (org.mx.ad), which no registry serves: the banner ad
// view. No ad service is reachable, so no ad is ever loaded and the banner shows nothing.
package org.mx.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class XFBanner extends FrameLayout {

    public XFBanner(Context context) {
        super(context);
    }

    public XFBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
