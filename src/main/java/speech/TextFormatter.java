package speech;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Turns contact names into search forms: toneless lower-case pinyin, and the digits of that
 * pinyin on a phone keypad.
 */
public class TextFormatter {

    /**
     * Letters a to z in order mapped onto keypad digits. The index is c - 'a', so 'c' (2) gives
     * '2' and 's' (18) gives '7'.
     */
    private static final String KEYPAD = "22233344455566677778889999";
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        // Lower case, no tone digits and ü written as "v" keep every reading inside a to z, which
        // toFormattedNumber maps onto the keypad.
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Each Chinese character becomes its first reading ("张三" -> "zhangsan"), ASCII letters and
     * digits stay, anything else is dropped.
     */
    public static String toPinyin(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // With a bad format the character is then handled like a non-Chinese one.
                Logger.error("[SpeechSDK]TextFormatter", "bad pinyin format", e);
            }
            // Non-Chinese characters give no readings. A character with several readings keeps
            // only the first.
            if (readings != null && readings.length > 0) {
                builder.append(readings[0]);
            } else if (c < 128 && Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * The keypad digits that spell the name's pinyin ("Alice" -> "25423", "张三" -> "94264726").
     */
    public static String toFormattedNumber(String text) {
        StringBuilder builder = new StringBuilder();
        // toPinyin keeps ASCII capitals, so "Alice" must be lowered before the keypad lookup.
        for (char c : toPinyin(text).toLowerCase().toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                builder.append(KEYPAD.charAt(c - 'a'));
            } else if (c >= '0' && c <= '9') {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
