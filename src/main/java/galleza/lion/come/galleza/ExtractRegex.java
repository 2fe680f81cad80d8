/*
 * Returns the first match of a regular expression in a string: the whole match, or only capture
 * group 1 when firstGroup is true. It returns null when nothing matches, and every call overwrites
 * the static fields.
 */
package galleza.lion.come.galleza;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractRegex {
    private static String text;
    private static String reg;
    public static String extract(String input, String pattern,boolean firstGroup) {
        text = input;
        reg = pattern;
        Pattern pt =Pattern.compile(reg);
        Matcher m=pt.matcher(text);
        if (m.find()) {
            if (firstGroup) {
                return m.group(1);
            } else {
                return m.group();
            }
        } else {
            System.out.print("找不到");
            return null;
        }
    }
}
