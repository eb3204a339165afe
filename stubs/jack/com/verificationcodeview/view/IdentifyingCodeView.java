// Stand-in for the verificationcodeview library (jack.com.verificationcodeview), which no
// registry serves: a one-line field the user types a code into; getTextContent() returns it.
package jack.com.verificationcodeview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class IdentifyingCodeView extends EditText {

    public IdentifyingCodeView(Context context) {
        this(context, null);
    }

    public IdentifyingCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }

    public String getTextContent() {
        return getText().toString().trim();
    }
}
