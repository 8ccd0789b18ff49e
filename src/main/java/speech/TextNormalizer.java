/*
 * Applies optional text clean-up steps chosen by bit flags.
 */
package speech;

public class TextNormalizer {

    public TextNormalizer() {
    }

    // Bit 1 trims, bit 2 removes latin letters, bit 4 cuts to 10 characters.
    public static String normalize(String text, int operations) {
        // The steps run in a fixed order, so the 10-character cut counts what is left after letter
        // removal. With flags 7, " ab123456789012 " trims to "ab123456789012", loses "ab" and is
        // cut to "1234567890". Null stays null.
        if (text == null) {
            return null;
        } else {
            String normalized = text;
            if ((operations & 1) == 1) {
                normalized = text.trim();
            }

            if ((operations & 2) == 2) {
                normalized = normalized.replaceAll("[a-zA-Z]", "");
            }

            if ((operations & 4) == 4) {
                int maxLen = 10;
                if (normalized.length() > maxLen) {
                    normalized = normalized.substring(0, maxLen);
                }
            }

            return normalized;
        }
    }
}
