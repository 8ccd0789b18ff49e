/*
 * Checks that the VoiceCommandParser singleton turns Chinese switch phrases into a fastjson
 * object. The "action" key is always present and "object" only when the phrase names one, each
 * value written as "label::code". A phrase it does not know gives null.
 */
package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandParserTest {

    @Test
    public void parsesSwitchCommandsAndRejectsUnknownPhrases() {
        VoiceCommandParser parser = VoiceCommandParser.getInstance();
        JSONObject on = parser.parseCommand("打开蓝牙");
        assertEquals("已开启::turn_on", on.getString("action"));
        assertEquals("蓝牙::bluetooth", on.getString("object"));
        // Size 2 means no keys besides action and object.
        assertEquals(2, on.size());

        JSONObject off = parser.parseCommand("把移动网络关了");
        assertEquals("已关闭::turn_off", off.getString("action"));
        assertEquals("移动网络::cellular", off.getString("object"));
        // A turn-off phrase only, not also a turn-on.
        assertEquals("已关闭::turn_off", parser.parseCommand("把屏幕关闭").getString("action"));
        // A little brighter is a step up, not the maximum.
        assertEquals("已调高::increase", parser.parseCommand("屏幕亮度大一些").getString("action"));

        // A command without an object carries only the action.
        JSONObject lock = parser.parseCommand("锁屏");
        assertEquals("锁屏::lock_screen", lock.getString("action"));
        // A command with no object has no object key at all, not an empty one.
        assertFalse(lock.containsKey("object"));

        // The known phrase with one extra character after it gives null, not a partial match.
        assertNull(parser.parseCommand("打开蓝牙吧"));
    }
}
