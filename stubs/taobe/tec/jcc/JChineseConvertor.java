// Stand-in for the JChineseConvertor library (taobe.tec.jcc), which no registry serves:
// simplified/traditional Chinese conversion done by opencc4j's ZhConverterUtil. getInstance()
// declares IOException as the original, which loads its tables from a file, does; opencc4j
// loads its own.
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;
import java.util.List;

public class JChineseConvertor {
    private static JChineseConvertor sInstance;

    private JChineseConvertor() {
    }

    public static synchronized JChineseConvertor getInstance() throws IOException {
        if (sInstance == null) {
            sInstance = new JChineseConvertor();
        }
        return sInstance;
    }

    public String s2t(String text) {
        return ZhConverterUtil.toTraditional(text);
    }

    /** A character with several traditional forms becomes the first; one with none stays as it is. */
    public char s2t(char ch) {
        List<String> forms = ZhConverterUtil.toTraditional(ch);
        if (forms == null || forms.isEmpty() || forms.get(0).length() != 1) {
            return ch;
        }
        return forms.get(0).charAt(0);
    }

    public String t2s(String text) {
        return ZhConverterUtil.toSimple(text);
    }
}
