/*
 * Finds the first match of pattern in input and returns either its first capture group or the
 * whole match, or null when nothing matches.
 */
package galleza.lion.come.galleza;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractRegex {
    public static String extract(String input, String pattern,boolean firstGroup) {
        Pattern pt =Pattern.compile(pattern);
        Matcher m=pt.matcher(input);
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
