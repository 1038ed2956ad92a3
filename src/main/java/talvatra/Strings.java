/*
 * Splits text at a literal separator, keeping or dropping empty parts.
 */
package talvatra;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Strings {
    private Strings() {
    }

    /**
     * Splits the text at each separator; without includeEmpty, empty parts are dropped, so "" gives
     * no element.
     */
    public static List<String> split(String text, String separator, boolean includeEmpty) {
        List<String> parts = new ArrayList<>();
        // Pattern.quote makes the separator literal, and limit -1 keeps trailing empty parts:
        // a,,b, gives a, an empty part, b and another empty part.
        for (String part : text.split(Pattern.quote(separator), -1)) {
            if (includeEmpty || !part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }
}
