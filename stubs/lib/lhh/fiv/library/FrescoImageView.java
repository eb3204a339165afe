// Stand-in for the FrescoImageView library (lib.lhh.fiv.library), which no registry serves:
// Fresco's SimpleDraweeView under the name the code uses; all loading is Fresco's.
package lib.lhh.fiv.library;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoImageView extends SimpleDraweeView {

    public FrescoImageView(Context context) {
        super(context);
    }

    public FrescoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
