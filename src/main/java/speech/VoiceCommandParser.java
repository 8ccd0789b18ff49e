/*
 * Maps a recognised voice phrase to a JSON command with an action and, when the phrase has one, a
 * target. The phrase must match a key whole and exactly. A lazily created single instance holds
 * three tables built when it is constructed. The first maps each phrase to a pair of Chinese
 * labels (action, target), the second maps action labels to English action tokens, and the third
 * maps target labels to English target tokens. parseCommand looks the phrase up in the first table
 * and joins each Chinese label to its English token with "::". It returns null when the phrase is
 * not a key.
 */
package speech;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 语音控制解析类
 */

public class VoiceCommandParser {
    // 单例
    private static VoiceCommandParser instance = null;

    /**
     * Returns the shared parser, creating it on the first call. Later calls get that same object,
     * so the three tables, which are filled by the field initializers during construction, are
     * built once. After that the shown code only reads them, through containsKey and get.
     */
    public static VoiceCommandParser getInstance() {
        // The static field starts null, so construction happens lazily: nothing is built until a
        // caller first asks for the parser.
        if (instance == null) {
            instance = new VoiceCommandParser();
        }

        return instance;
    }

    // 指令集
    private Map<String, Pair<String, String>> commandMap = new HashMap<String, Pair<String, String>>() {
        {
            // Each put in this instance initializer adds a key that must equal the whole
            // utterance. Its pair holds an action label, looked up in actionNames, and a target
            // label, looked up in objectNames, or an empty target for commands with no object.
            // HashMap.put replaces an existing key, so when a phrase is put twice the later put
            // decides the result. Only these three phrases reach 飞行模式 (airplane_mode), and the
            // bare name alone switches it on.
            put("飞行模式", new Pair<String, String>("已开启", "飞行模式"));
            put("打开飞行模式", new Pair<String, String>("已开启", "飞行模式"));
            put("关闭飞行模式", new Pair<String, String>("已关闭", "飞行模式"));

            // The 移动网络, 4G and 3G groups all end in the token cellular. The Chinese half of the
            // object string keeps the spoken name, so 打开4G yields 4G::cellular while 打开移动网络 yields
            // 移动网络::cellular.
            put("打开移动网络", new Pair<String, String>("已开启", "移动网络"));
            put("开启移动网络", new Pair<String, String>("已开启", "移动网络"));
            put("把移动网络打开", new Pair<String, String>("已开启", "移动网络"));
            put("启动移动网络", new Pair<String, String>("已开启", "移动网络"));
            put("关闭移动网络", new Pair<String, String>("已关闭", "移动网络"));
            put("把移动网络关闭", new Pair<String, String>("已关闭", "移动网络"));
            put("把移动网络关了", new Pair<String, String>("已关闭", "移动网络"));

            // Keys mix Latin letters with Chinese, and matching is an exact String comparison.
            // 打开4G matches, but the same phrase written with a full-width ４ does not.
            put("打开4G", new Pair<String, String>("已开启", "4G"));
            put("开启4G", new Pair<String, String>("已开启", "4G"));
            put("把4G打开", new Pair<String, String>("已开启", "4G"));
            put("启动4G", new Pair<String, String>("已开启", "4G"));
            put("关闭4G", new Pair<String, String>("已关闭", "4G"));
            put("把4G关了", new Pair<String, String>("已关闭", "4G"));

            // The 3G group uses the same seven phrasings as the 无线网络 and 蓝牙 groups: four switch-on
            // forms mapped to 已开启 and three switch-off forms mapped to 已关闭.
            put("打开3G", new Pair<String, String>("已开启", "3G"));
            put("开启3G", new Pair<String, String>("已开启", "3G"));
            put("把3G打开", new Pair<String, String>("已开启", "3G"));
            put("启动3G", new Pair<String, String>("已开启", "3G"));
            put("关闭3G", new Pair<String, String>("已关闭", "3G"));
            put("把3G关闭", new Pair<String, String>("已关闭", "3G"));
            put("把3G关了", new Pair<String, String>("已关闭", "3G"));

            // 打开无线网络 gives the object 无线网络::wifi. The Wifi phrases below use the target label
            // wifi, which gives wifi::wifi, so both reach the same token with different Chinese
            // halves.
            put("打开无线网络", new Pair<String, String>("已开启", "无线网络"));
            put("开启无线网络", new Pair<String, String>("已开启", "无线网络"));
            put("把无线网络打开", new Pair<String, String>("已开启", "无线网络"));
            put("启动无线网络", new Pair<String, String>("已开启", "无线网络"));
            put("关闭无线网络", new Pair<String, String>("已关闭", "无线网络"));
            put("把无线网络关闭", new Pair<String, String>("已关闭", "无线网络"));
            put("把无线网络关了", new Pair<String, String>("已关闭", "无线网络"));

            // Keys spell Wifi with a capital W. Because lookup is a case-sensitive String match,
            // 打开wifi or 打开WIFI makes parseCommand return null.
            put("打开Wifi", new Pair<String, String>("已开启", "wifi"));
            put("开启Wifi", new Pair<String, String>("已开启", "wifi"));
            put("把Wifi打开", new Pair<String, String>("已开启", "wifi"));
            put("启动Wifi", new Pair<String, String>("已开启", "wifi"));
            put("关闭Wifi", new Pair<String, String>("已关闭", "wifi"));
            put("把Wifi关闭", new Pair<String, String>("已关闭", "wifi"));
            put("把Wifi关了", new Pair<String, String>("已关闭", "wifi"));

            // 热点 phrasings reuse the target label 个人热点, so they produce the same object,
            // 个人热点::hotspot, as the 个人热点 phrasings that follow.
            put("打开热点", new Pair<String, String>("已开启", "个人热点"));
            put("开启热点", new Pair<String, String>("已开启", "个人热点"));
            put("把热点打开", new Pair<String, String>("已开启", "个人热点"));
            put("启动热点", new Pair<String, String>("已开启", "个人热点"));
            put("关闭热点", new Pair<String, String>("已关闭", "个人热点"));
            put("把热点关闭", new Pair<String, String>("已关闭", "个人热点"));
            put("把热点关了", new Pair<String, String>("已关闭", "个人热点"));

            // These keys differ from the 热点 group only by the 个人 prefix. Each spelling needs its
            // own key because there is no substring or fuzzy matching.
            put("打开个人热点", new Pair<String, String>("已开启", "个人热点"));
            put("开启个人热点", new Pair<String, String>("已开启", "个人热点"));
            put("把个人热点打开", new Pair<String, String>("已开启", "个人热点"));
            put("启动个人热点", new Pair<String, String>("已开启", "个人热点"));
            put("关闭个人热点", new Pair<String, String>("已关闭", "个人热点"));
            put("把个人热点关闭", new Pair<String, String>("已关闭", "个人热点"));
            put("把个人热点关了", new Pair<String, String>("已关闭", "个人热点"));

            // From 蓝牙 through 夜间模式, each group has seven keys. The four switch-on forms (打开, 开启,
            // 把…打开, 启动) map to 已开启, which becomes turn_on, and the three switch-off forms (关闭,
            // 把…关闭, 把…关了) map to 已关闭, which becomes turn_off.
            put("打开蓝牙", new Pair<String, String>("已开启", "蓝牙"));
            put("开启蓝牙", new Pair<String, String>("已开启", "蓝牙"));
            put("把蓝牙打开", new Pair<String, String>("已开启", "蓝牙"));
            put("启动蓝牙", new Pair<String, String>("已开启", "蓝牙"));
            put("关闭蓝牙", new Pair<String, String>("已关闭", "蓝牙"));
            put("把蓝牙关闭", new Pair<String, String>("已关闭", "蓝牙"));
            put("把蓝牙关了", new Pair<String, String>("已关闭", "蓝牙"));

            // FM is only two characters, which still passes the length > 1 test in parseCommand.
            // FM commands therefore carry the object FM::fm.
            put("打开FM", new Pair<String, String>("已开启", "FM"));
            put("开启FM", new Pair<String, String>("已开启", "FM"));
            put("把FM打开", new Pair<String, String>("已开启", "FM"));
            put("启动FM", new Pair<String, String>("已开启", "FM"));
            put("关闭FM", new Pair<String, String>("已关闭", "FM"));
            put("把FM关闭", new Pair<String, String>("已关闭", "FM"));
            put("把FM关了", new Pair<String, String>("已关闭", "FM"));

            // 定位, 定位服务 and 个人定位 phrasings all carry the target label 定位服务, so each produces the
            // object 定位服务::location.
            put("打开定位", new Pair<String, String>("已开启", "定位服务"));
            put("开启定位", new Pair<String, String>("已开启", "定位服务"));
            put("把定位打开", new Pair<String, String>("已开启", "定位服务"));
            put("启动定位", new Pair<String, String>("已开启", "定位服务"));
            put("关闭定位", new Pair<String, String>("已关闭", "定位服务"));
            put("把定位关闭", new Pair<String, String>("已关闭", "定位服务"));
            put("把定位关了", new Pair<String, String>("已关闭", "定位服务"));

            // These keys give exactly the same pairs as the shorter 定位 keys above.
            put("打开定位服务", new Pair<String, String>("已开启", "定位服务"));
            put("开启定位服务", new Pair<String, String>("已开启", "定位服务"));
            put("把定位服务打开", new Pair<String, String>("已开启", "定位服务"));
            put("启动定位服务", new Pair<String, String>("已开启", "定位服务"));
            put("关闭定位服务", new Pair<String, String>("已关闭", "定位服务"));
            put("把定位服务关闭", new Pair<String, String>("已关闭", "定位服务"));
            put("把定位服务关了", new Pair<String, String>("已关闭", "定位服务"));

            // The 个人定位 variants also resolve to 定位服务, for example 关闭个人定位 gives action
            // 已关闭::turn_off and object 定位服务::location.
            put("打开个人定位", new Pair<String, String>("已开启", "定位服务"));
            put("开启个人定位", new Pair<String, String>("已开启", "定位服务"));
            put("把个人定位打开", new Pair<String, String>("已开启", "定位服务"));
            put("启动个人定位", new Pair<String, String>("已开启", "定位服务"));
            put("关闭个人定位", new Pair<String, String>("已关闭", "定位服务"));
            put("把个人定位关闭", new Pair<String, String>("已关闭", "定位服务"));
            put("把个人定位关了", new Pair<String, String>("已关闭", "定位服务"));

            // GPS keeps its own target label. objectNames maps it to location too, so 打开GPS gives
            // GPS::location, which differs from the 定位 groups only in the Chinese half.
            put("打开GPS", new Pair<String, String>("已开启", "GPS"));
            put("开启GPS", new Pair<String, String>("已开启", "GPS"));
            put("把GPS打开", new Pair<String, String>("已开启", "GPS"));
            put("启动GPS", new Pair<String, String>("已开启", "GPS"));
            put("关闭GPS", new Pair<String, String>("已关闭", "GPS"));
            put("把GPS关闭", new Pair<String, String>("已关闭", "GPS"));
            put("把GPS关了", new Pair<String, String>("已关闭", "GPS"));

            // 行车模式 resolves to drive_mode, and the two groups below resolve 微光模式 to ambient_mode
            // and 夜间模式 to night_mode.
            put("打开行车模式", new Pair<String, String>("已开启", "行车模式"));
            put("开启行车模式", new Pair<String, String>("已开启", "行车模式"));
            put("把行车模式打开", new Pair<String, String>("已开启", "行车模式"));
            put("启动行车模式", new Pair<String, String>("已开启", "行车模式"));
            put("关闭行车模式", new Pair<String, String>("已关闭", "行车模式"));
            put("把行车模式关闭", new Pair<String, String>("已关闭", "行车模式"));
            put("把行车模式关了", new Pair<String, String>("已关闭", "行车模式"));

            // This group uses the same seven phrasings and only swaps the target label.
            put("打开微光模式", new Pair<String, String>("已开启", "微光模式"));
            put("开启微光模式", new Pair<String, String>("已开启", "微光模式"));
            put("把微光模式打开", new Pair<String, String>("已开启", "微光模式"));
            put("启动微光模式", new Pair<String, String>("已开启", "微光模式"));
            put("关闭微光模式", new Pair<String, String>("已关闭", "微光模式"));
            put("把微光模式关闭", new Pair<String, String>("已关闭", "微光模式"));
            put("把微光模式关了", new Pair<String, String>("已关闭", "微光模式"));

            // This is the last of the on/off device groups; the phrases below adjust levels
            // instead of switching.
            put("打开夜间模式", new Pair<String, String>("已开启", "夜间模式"));
            put("开启夜间模式", new Pair<String, String>("已开启", "夜间模式"));
            put("把夜间模式打开", new Pair<String, String>("已开启", "夜间模式"));
            put("启动夜间模式", new Pair<String, String>("已开启", "夜间模式"));
            put("关闭夜间模式", new Pair<String, String>("已关闭", "夜间模式"));
            put("把夜间模式关闭", new Pair<String, String>("已关闭", "夜间模式"));
            put("把夜间模式关了", new Pair<String, String>("已关闭", "夜间模式"));


            // Relative volume steps begin here. Increase phrasings map to 已调高 (increase) and
            // decrease phrasings to 已调低 (decrease). Variants differ in word order (verb first, or
            // 把音量 first) and in the quantity word 一些, 些, 点 or 一点, and each needs its own key.
            put("增大一些音量", new Pair<String, String>("已调高", "音量"));
            put("调高一些音量", new Pair<String, String>("已调高", "音量"));
            put("调大一些音量", new Pair<String, String>("已调高", "音量"));
            put("减小一些音量", new Pair<String, String>("已调低", "音量"));
            put("降低一些音量", new Pair<String, String>("已调低", "音量"));
            put("调小一些音量", new Pair<String, String>("已调低", "音量"));
            put("调低一些音量", new Pair<String, String>("已调低", "音量"));
            put("把音量增大一些", new Pair<String, String>("已调高", "音量"));
            put("把音量调高一些", new Pair<String, String>("已调高", "音量"));
            put("把音量调大一些", new Pair<String, String>("已调高", "音量"));
            put("把音量降低一些", new Pair<String, String>("已调低", "音量"));
            put("把音量调小一些", new Pair<String, String>("已调低", "音量"));
            put("把音量减小一些", new Pair<String, String>("已调低", "音量"));
            put("把音量调低一些", new Pair<String, String>("已调低", "音量"));
            // These two brightness phrases sit inside the volume block, but their target label
            // 屏幕亮度 sends them to brightness, so placement in the initializer has no effect on the
            // result.
            put("把屏幕调亮一些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕调暗一些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("音量大一些", new Pair<String, String>("已调高", "音量"));
            put("音量低一些", new Pair<String, String>("已调低", "音量"));

            // For absolute volume, 最大 maps to 已调至最大 (turn_max), and 最小 and 最低 both map to 已调至最小
            // (turn_min). For example, 把音量调到最低 yields the action 已调至最小::turn_min.
            put("把音量开到最大", new Pair<String, String>("已调至最大", "音量"));
            put("把音量调到最大", new Pair<String, String>("已调至最大", "音量"));
            put("把音量开到最小", new Pair<String, String>("已调至最小", "音量"));
            put("把音量调到最小", new Pair<String, String>("已调至最小", "音量"));
            put("把音量开到最低", new Pair<String, String>("已调至最小", "音量"));
            put("把音量调到最低", new Pair<String, String>("已调至最小", "音量"));
            put("把音量关到最小", new Pair<String, String>("已调至最小", "音量"));

            // These short verb-first brightness forms give 已调高::increase or 已调低::decrease with the
            // object 屏幕亮度::brightness.
            put("调亮屏幕", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调暗屏幕", new Pair<String, String>("已调低", "屏幕亮度"));

            // Mute is modelled as a switchable target. Turning 静音 on (静音, 关闭声音) gives 已开启::turn_on
            // with the object 静音::mute. Turning sound back on (退出静音, 关闭静音, 打开声音) gives
            // 已关闭::turn_off, so 打开声音 switches mute off.
            put("静音", new Pair<String, String>("已开启", "静音"));
            put("关闭声音", new Pair<String, String>("已开启", "静音"));
            put("退出静音", new Pair<String, String>("已关闭", "静音"));
            put("关闭静音", new Pair<String, String>("已关闭", "静音"));
            put("打开声音", new Pair<String, String>("已关闭", "静音"));
            put("关闭声音", new Pair<String, String>("已开启", "静音"));

            // This is the same increase/decrease mapping as the 一些 group, using the quantity word
            // 些.
            put("增大些音量", new Pair<String, String>("已调高", "音量"));
            put("调高些音量", new Pair<String, String>("已调高", "音量"));
            put("调大些音量", new Pair<String, String>("已调高", "音量"));
            put("减小些音量", new Pair<String, String>("已调低", "音量"));
            put("降低些音量", new Pair<String, String>("已调低", "音量"));
            put("调小些音量", new Pair<String, String>("已调低", "音量"));
            put("调低些音量", new Pair<String, String>("已调低", "音量"));
            put("把音量增大些", new Pair<String, String>("已调高", "音量"));
            put("把音量调高些", new Pair<String, String>("已调高", "音量"));
            put("把音量调大些", new Pair<String, String>("已调高", "音量"));
            put("把音量降低些", new Pair<String, String>("已调低", "音量"));
            put("把音量调小些", new Pair<String, String>("已调低", "音量"));
            put("把音量减小些", new Pair<String, String>("已调低", "音量"));
            put("把音量调低些", new Pair<String, String>("已调低", "音量"));
            put("把屏幕调亮些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕调暗些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("音量大些", new Pair<String, String>("已调高", "音量"));
            put("调亮屏幕", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调暗屏幕", new Pair<String, String>("已调低", "屏幕亮度"));

            // This is the 点 variant of the volume phrasings; every entry still targets 音量, which
            // becomes volume.
            put("增大点音量", new Pair<String, String>("已调高", "音量"));
            put("调高点音量", new Pair<String, String>("已调高", "音量"));
            put("调大点音量", new Pair<String, String>("已调高", "音量"));
            put("减小点音量", new Pair<String, String>("已调低", "音量"));
            put("降低点音量", new Pair<String, String>("已调低", "音量"));
            put("调小点音量", new Pair<String, String>("已调低", "音量"));
            put("调低点音量", new Pair<String, String>("已调低", "音量"));
            put("把音量增大点", new Pair<String, String>("已调高", "音量"));
            put("把音量加大点", new Pair<String, String>("已调高", "音量"));
            put("把音量调高点", new Pair<String, String>("已调高", "音量"));
            put("把音量调大点", new Pair<String, String>("已调高", "音量"));
            put("把音量降低点", new Pair<String, String>("已调低", "音量"));
            put("把音量调小点", new Pair<String, String>("已调低", "音量"));
            put("把音量减小点", new Pair<String, String>("已调低", "音量"));
            put("把音量调低点", new Pair<String, String>("已调低", "音量"));
            put("把屏幕调亮点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕调暗点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("音量大点", new Pair<String, String>("已调高", "音量"));
            put("音量小点", new Pair<String, String>("已调低", "音量"));

            // This is the 一点 variant. For example, 把音量调小一点 gives action 已调低::decrease and object
            // 音量::volume.
            put("增大一点音量", new Pair<String, String>("已调高", "音量"));
            put("调高一点音量", new Pair<String, String>("已调高", "音量"));
            put("调大一点音量", new Pair<String, String>("已调高", "音量"));
            put("减小一点音量", new Pair<String, String>("已调低", "音量"));
            put("降低一点音量", new Pair<String, String>("已调低", "音量"));
            put("调小一点音量", new Pair<String, String>("已调低", "音量"));
            put("调低一点音量", new Pair<String, String>("已调低", "音量"));
            put("把音量增大一点", new Pair<String, String>("已调高", "音量"));
            put("把音量调高一点", new Pair<String, String>("已调高", "音量"));
            put("把音量调大一点", new Pair<String, String>("已调高", "音量"));
            put("把音量降低一点", new Pair<String, String>("已调低", "音量"));
            put("把音量调小一点", new Pair<String, String>("已调低", "音量"));
            put("把音量减小一点", new Pair<String, String>("已调低", "音量"));
            put("把音量调低一点", new Pair<String, String>("已调低", "音量"));
            put("把屏幕调亮一点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕调暗一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("音量大一点", new Pair<String, String>("已调高", "音量"));


            // 声音 phrasings mirror the 音量 ones and use the same target label 音量. 把声音调大一点 and
            // 把音量调大一点 therefore produce identical JSON.
            put("增大一些声音", new Pair<String, String>("已调高", "音量"));
            put("调高一些声音", new Pair<String, String>("已调高", "音量"));
            put("调大一些声音", new Pair<String, String>("已调高", "音量"));
            put("减小一些声音", new Pair<String, String>("已调低", "音量"));
            put("降低一些声音", new Pair<String, String>("已调低", "音量"));
            put("调小一些声音", new Pair<String, String>("已调低", "音量"));
            put("调低一些声音", new Pair<String, String>("已调低", "音量"));
            put("把声音增大一些", new Pair<String, String>("已调高", "音量"));
            put("把声音调高一些", new Pair<String, String>("已调高", "音量"));
            put("把声音调大一些", new Pair<String, String>("已调高", "音量"));
            put("把声音降低一些", new Pair<String, String>("已调低", "音量"));
            put("把声音减小一些", new Pair<String, String>("已调低", "音量"));
            put("把声音调低一些", new Pair<String, String>("已调低", "音量"));
            put("声音大一些", new Pair<String, String>("已调高", "音量"));

            // Absolute 声音 phrasings reuse the volume labels: 最大 gives turn_max, and 最小 gives
            // turn_min.
            put("把声音开到最大", new Pair<String, String>("已调至最大", "音量"));
            put("把声音调到最大", new Pair<String, String>("已调至最大", "音量"));
            put("把声音开到最小", new Pair<String, String>("已调至最小", "音量"));
            put("把声音调到最小", new Pair<String, String>("已调至最小", "音量"));
            put("把声音关到最小", new Pair<String, String>("已调至最小", "音量"));

            put("调亮屏幕", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调暗屏幕", new Pair<String, String>("已调低", "屏幕亮度"));

            put("声音大一些", new Pair<String, String>("已调高", "音量"));
            put("调高些声音", new Pair<String, String>("已调高", "音量"));
            put("调大些声音", new Pair<String, String>("已调高", "音量"));
            put("减小些声音", new Pair<String, String>("已调低", "音量"));
            put("降低些声音", new Pair<String, String>("已调低", "音量"));
            put("调小些声音", new Pair<String, String>("已调低", "音量"));
            put("调低些声音", new Pair<String, String>("已调低", "音量"));
            put("把声音增大些", new Pair<String, String>("已调高", "音量"));
            put("把声音调高些", new Pair<String, String>("已调高", "音量"));
            put("把声音降低些", new Pair<String, String>("已调低", "音量"));
            put("把声音减小些", new Pair<String, String>("已调低", "音量"));
            put("把声音调低些", new Pair<String, String>("已调低", "音量"));
            put("声音大些", new Pair<String, String>("已调高", "音量"));

            // This is the 点 variant of the 声音 phrasings, again resolving to volume.
            put("增大点声音", new Pair<String, String>("已调高", "音量"));
            put("调高点声音", new Pair<String, String>("已调高", "音量"));
            put("调大点声音", new Pair<String, String>("已调高", "音量"));
            put("减小点声音", new Pair<String, String>("已调低", "音量"));
            put("降低点声音", new Pair<String, String>("已调低", "音量"));
            put("调小点声音", new Pair<String, String>("已调低", "音量"));
            put("调低点声音", new Pair<String, String>("已调低", "音量"));
            put("把声音增大点", new Pair<String, String>("已调高", "音量"));
            put("把声音调高点", new Pair<String, String>("已调高", "音量"));
            put("把声音调大点", new Pair<String, String>("已调高", "音量"));
            put("把声音降低点", new Pair<String, String>("已调低", "音量"));
            put("把声音减小点", new Pair<String, String>("已调低", "音量"));
            put("把声音调低点", new Pair<String, String>("已调低", "音量"));
            put("声音大点", new Pair<String, String>("已调高", "音量"));

            // This is the 一点 variant of the 声音 phrasings. The final short form 声音大一点 only raises
            // the volume.
            put("增大一点声音", new Pair<String, String>("已调高", "音量"));
            put("调高一点声音", new Pair<String, String>("已调高", "音量"));
            put("调大一点声音", new Pair<String, String>("已调高", "音量"));
            put("减小一点声音", new Pair<String, String>("已调低", "音量"));
            put("降低一点声音", new Pair<String, String>("已调低", "音量"));
            put("调小一点声音", new Pair<String, String>("已调低", "音量"));
            put("调低一点声音", new Pair<String, String>("已调低", "音量"));
            put("把声音增大一点", new Pair<String, String>("已调高", "音量"));
            put("把声音调高一点", new Pair<String, String>("已调高", "音量"));
            put("把声音调大一点", new Pair<String, String>("已调高", "音量"));
            put("把声音降低一点", new Pair<String, String>("已调低", "音量"));
            put("把声音减小一点", new Pair<String, String>("已调低", "音量"));
            put("把声音调低一点", new Pair<String, String>("已调低", "音量"));
            put("声音大一点", new Pair<String, String>("已调高", "音量"));

            // Brightness phrasings naming 屏幕亮度 begin here. Relative steps become increase or
            // decrease, and the object is 屏幕亮度::brightness.
            put("增大一些屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调高一些屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调大一些屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("减小一些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("降低一些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调小一些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调低一些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度增大一些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度调高一些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度调大一些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度降低一些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度调小一些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度减小一些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度调低一些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("屏幕亮度大一些", new Pair<String, String>("已调高", "屏幕亮度"));
            // For absolute brightness, 开到/调到 最大 aims at turn_max, and 最小 or 关到最小 aims at turn_min.
            put("把屏幕亮度开到最大", new Pair<String, String>("已调至最大", "屏幕亮度"));
            put("把屏幕亮度调到最大", new Pair<String, String>("已调至最大", "屏幕亮度"));
            put("把屏幕亮度开到最小", new Pair<String, String>("已调至最小", "屏幕亮度"));
            put("把屏幕亮度调到最小", new Pair<String, String>("已调至最小", "屏幕亮度"));
            put("把屏幕亮度关到最小", new Pair<String, String>("已调至最小", "屏幕亮度"));

            // These 些 brightness variants use the same action labels as the 一些 group.
            put("增大些屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调高些屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调大些屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("减小些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("降低些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调小些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调低些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度增大些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度调高些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度调大些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调低些屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度降低些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度调小些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度减小些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度调低些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("屏幕亮度大些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("屏幕亮度小些", new Pair<String, String>("已调低", "屏幕亮度"));
            // These four keys are also put earlier in this block. Since put replaces, the values
            // here are what lookups return. For example, 把屏幕亮度开到最大 yields 已调至最高::turn_max, and
            // 把屏幕亮度调到最小 yields 已调至最暗::turn_min. The earlier labels map to the same tokens, so only
            // the Chinese half of action differs.
            put("把屏幕亮度开到最大", new Pair<String, String>("已调至最高", "屏幕亮度"));
            put("把屏幕亮度调到最大", new Pair<String, String>("已调至最高", "屏幕亮度"));
            put("把屏幕亮度开到最小", new Pair<String, String>("已调至最暗", "屏幕亮度"));
            put("把屏幕亮度调到最小", new Pair<String, String>("已调至最暗", "屏幕亮度"));

            // This is the 点 variant of the brightness phrasings; all of it resolves to increase or
            // decrease on brightness.
            put("增大点屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调高点屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调大点屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("减小点屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("降低点屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调小点屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调低点屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度增大点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度调高点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度调大点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度降低点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度调小点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度减小点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度调低点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("屏幕亮度大点", new Pair<String, String>("已调高", "屏幕亮度"));

            // This is the 一点 variant; the three keys that follow it add absolute forms.
            put("增大一点屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调高一点屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调大一点屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("减小一点屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("降低一点屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调小一点屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调低一点屏幕亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度增大一点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度调高一点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度调大一点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把屏幕亮度降低一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度调小一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度减小一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把屏幕亮度调低一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("屏幕亮度大一点", new Pair<String, String>("已调高", "屏幕亮度"));
            // 最低 and 最暗 both map to 已调至最小, and 最亮 maps to 已调至最大. For example, 把屏幕亮度调到最亮 gives
            // action 已调至最大::turn_max and object 屏幕亮度::brightness.
            put("把屏幕亮度调到最低", new Pair<String, String>("已调至最小", "屏幕亮度"));
            put("把屏幕亮度调到最暗", new Pair<String, String>("已调至最小", "屏幕亮度"));
            put("把屏幕亮度调到最亮", new Pair<String, String>("已调至最大", "屏幕亮度"));

            // 亮度 without 屏幕 forms a separate set of keys. All of them still use the target label
            // 屏幕亮度, so the output matches the 屏幕亮度 phrasings.
            put("增大一些亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调高一些亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调大一些亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("减小一些亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("降低一些亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调小一些亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调低一些亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度增大一些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度调高一些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度调大一些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度降低一些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度调小一些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度减小一些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度调低一些", new Pair<String, String>("已调低", "屏幕亮度"));
            // Absolute 亮度 forms use the labels 已调至最高 and 已调至最暗, while volume uses 已调至最大 and 已调至最小.
            // actionNames maps both pairs onto turn_max and turn_min. 把亮度调到最低 and 把亮度关到最小 both
            // give 已调至最暗::turn_min.
            put("把亮度开到最大", new Pair<String, String>("已调至最高", "屏幕亮度"));
            put("把亮度调到最大", new Pair<String, String>("已调至最高", "屏幕亮度"));
            put("把亮度开到最小", new Pair<String, String>("已调至最暗", "屏幕亮度"));
            put("把亮度调到最小", new Pair<String, String>("已调至最暗", "屏幕亮度"));
            put("把亮度调到最低", new Pair<String, String>("已调至最暗", "屏幕亮度"));
            put("把亮度关到最小", new Pair<String, String>("已调至最暗", "屏幕亮度"));

            // These 些 variants for 亮度 map to increase or decrease on brightness.
            put("增大些亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调高些亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调大些亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("减小些亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("降低些亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调小些亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调低些亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度增大些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度调高些", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度降低些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度调小些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度减小些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度调低些", new Pair<String, String>("已调低", "屏幕亮度"));
            put("亮度大些", new Pair<String, String>("已调高", "屏幕亮度"));

            // These are the 点 variants for 亮度, with the same labels.
            put("增大点亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调高点亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调大点亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("减小点亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("降低点亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调小点亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度增大点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度调高点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度调大点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度降低点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度调小点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度减小点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度调低点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("亮度大点", new Pair<String, String>("已调高", "屏幕亮度"));

            // These are the 一点 variants for 亮度. For example, 亮度大一点 gives 已调高::increase.
            put("增大一点亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调高一点亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("调大一点亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("减小一点亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("降低一点亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调小一点亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("调低一点亮度", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度增大一点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度调高一点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度调大一点", new Pair<String, String>("已调高", "屏幕亮度"));
            put("把亮度降低一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度调小一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度减小一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("把亮度调低一点", new Pair<String, String>("已调低", "屏幕亮度"));
            put("亮度大一点", new Pair<String, String>("已调高", "屏幕亮度"));

            // 打开魔眼 and 关闭魔眼 toggle magic_eye. 静音魔眼 and 魔眼静音 both switch on the separate target
            // 静音魔眼, which objectNames maps to silence_magic.
            put("打开魔眼", new Pair<String, String>("已开启", "魔眼"));
            put("关闭魔眼", new Pair<String, String>("已关闭", "魔眼"));
            put("静音魔眼", new Pair<String, String>("已开启", "静音魔眼"));
            put("魔眼静音", new Pair<String, String>("已开启", "静音魔眼"));

            // 停止音乐 and 关闭音乐 both give turn_off on music; only 打开音乐 switches it on.
            put("打开音乐", new Pair<String, String>("已开启", "音乐"));
            put("停止音乐", new Pair<String, String>("已关闭", "音乐"));
            put("关闭音乐", new Pair<String, String>("已关闭", "音乐"));

            // 行车记录仪 and 行车记录 phrasings share the target label 行车记录, which becomes
            // automobile_recorder. The bare phrase 行车记录 counts as switching it on.
            put("打开行车记录仪", new Pair<String, String>("已开启", "行车记录"));
            put("打开行车记录", new Pair<String, String>("已开启", "行车记录"));
            put("行车记录", new Pair<String, String>("已开启", "行车记录"));
            put("打开行车记录画面", new Pair<String, String>("已开启", "行车记录"));
            put("开启行车记录", new Pair<String, String>("已开启", "行车记录"));
            put("关闭行车记录", new Pair<String, String>("已关闭", "行车记录"));

            // 打开录像 and 启动录像 give turn_on on video, and 停止录像 gives turn_off. HashMap has no order,
            // so grouping keys together here is only for readability.
            put("打开录像", new Pair<String, String>("已开启", "录像"));
            put("启动录像", new Pair<String, String>("已开启", "录像"));
            put("停止录像", new Pair<String, String>("已关闭", "录像"));

            // Taking a photo is expressed as switching the camera on: both phrases give action
            // 已开启::turn_on and object 相机::camera.
            put("拍照", new Pair<String, String>("已开启", "相机"));
            put("拍张照片", new Pair<String, String>("已开启", "相机"));

            // 停止 and 关闭 turn audio off, and 开启 and 打开 turn it on.
            put("停止录音", new Pair<String, String>("已关闭", "录音"));
            put("关闭录音", new Pair<String, String>("已关闭", "录音"));
            put("开启录音", new Pair<String, String>("已开启", "录音"));
            put("打开录音", new Pair<String, String>("已开启", "录音"));

            // This is one more switch-on phrase for 录像, giving the same pair as 打开录像.
            put("开始录像", new Pair<String, String>("已开启", "录像"));

            // 前录 and 后录 are the target labels for front_camera and back_camera. Phrases naming
            // 前置摄像头 or 前摄像头 reuse 前录, and those naming 后置摄像头 or 后摄像头 reuse 后录. For example,
            // 打开前置摄像头 gives the object 前录::front_camera.
            put("打开前录", new Pair<String, String>("已开启", "前录"));
            put("打开后录", new Pair<String, String>("已开启", "后录"));
            put("打开前置摄像头", new Pair<String, String>("已开启", "前录"));
            put("打开后置摄像头", new Pair<String, String>("已开启", "后录"));
            put("打开前摄像头", new Pair<String, String>("已开启", "前录"));
            put("打开后摄像头", new Pair<String, String>("已开启", "后录"));
            put("开始前录", new Pair<String, String>("已开启", "前录"));
            put("开始前置摄像头", new Pair<String, String>("已开启", "前录"));
            put("开始后置摄像头", new Pair<String, String>("已开启", "后录"));
            put("开始前摄像头", new Pair<String, String>("已开启", "前录"));
            put("开始后摄像头", new Pair<String, String>("已开启", "后录"));
            put("启动前录", new Pair<String, String>("已开启", "前录"));
            put("启动前置摄像头", new Pair<String, String>("已开启", "前录"));
            put("启动后置摄像头", new Pair<String, String>("已开启", "后录"));
            put("启动前摄像头", new Pair<String, String>("已开启", "前录"));
            put("启动后摄像头", new Pair<String, String>("已开启", "后录"));
            // 停止, 结束 and 关闭 all map to 已关闭 (turn_off) for the named camera.
            put("停止前录", new Pair<String, String>("已关闭", "前录"));
            put("停止前置摄像头", new Pair<String, String>("已关闭", "前录"));
            put("停止后置摄像头", new Pair<String, String>("已关闭", "后录"));
            put("停止前摄像头", new Pair<String, String>("已关闭", "前录"));
            put("停止后摄像头", new Pair<String, String>("已关闭", "后录"));
            put("结束前录", new Pair<String, String>("已关闭", "前录"));
            put("结束前置摄像头", new Pair<String, String>("已关闭", "前录"));
            put("结束后置摄像头", new Pair<String, String>("已关闭", "后录"));
            put("结束前摄像头", new Pair<String, String>("已关闭", "前录"));
            put("结束后摄像头", new Pair<String, String>("已关闭", "后录"));
            put("关闭前录", new Pair<String, String>("已关闭", "前录"));
            put("关闭后录", new Pair<String, String>("已关闭", "后录"));
            put("关闭前置摄像头", new Pair<String, String>("已关闭", "前录"));
            put("关闭后置摄像头", new Pair<String, String>("已关闭", "后录"));
            put("关闭前摄像头", new Pair<String, String>("已关闭", "前录"));
            put("关闭后摄像头", new Pair<String, String>("已关闭", "后录"));

            // Five stop, cancel or exit verbs end in turn_off on navigation.
            put("停止导航", new Pair<String, String>("已关闭", "导航"));
            put("关闭导航", new Pair<String, String>("已关闭", "导航"));
            put("取消导航", new Pair<String, String>("已关闭", "导航"));
            put("结束导航", new Pair<String, String>("已关闭", "导航"));
            put("退出导航", new Pair<String, String>("已关闭", "导航"));
            // The bare word 导航 and each start phrasing switch navigation on, giving 已开启::turn_on
            // with the object 导航::navigation.
            put("导航", new Pair<String, String>("已开启", "导航"));
            put("开导航", new Pair<String, String>("已开启", "导航"));
            put("开始导航", new Pair<String, String>("已开启", "导航"));
            put("开启导航", new Pair<String, String>("已开启", "导航"));
            put("导航打开", new Pair<String, String>("已开启", "导航"));
            put("打开导航", new Pair<String, String>("已开启", "导航"));

            // These two phrases target brightness with 已关闭, giving action 已关闭::turn_off and object
            // 屏幕亮度::brightness. 关闭屏幕, in the target-less block below, is instead a lock-screen
            // command with no object.
            put("把屏幕关了", new Pair<String, String>("已关闭", "屏幕亮度"));
            put("把屏幕关闭", new Pair<String, String>("已关闭", "屏幕亮度"));

            // These are single variants added outside their groups. Their pairs follow the same
            // volume and brightness mapping as the groups above.
            put("把声音调大些", new Pair<String, String>("已调高", "音量"));
            put("加大些屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));
            put("加大点屏幕亮度", new Pair<String, String>("已调高", "屏幕亮度"));

            // 打开设置 and 启动设置 switch settings on, and 关闭设置 switches it off, through the 设置 →
            // settings entry.
            put("开启行车记录仪", new Pair<String, String>("已开启", "行车记录"));
            put("打开设置", new Pair<String, String>("已开启", "设置"));
            put("启动设置", new Pair<String, String>("已开启", "设置"));
            put("关闭设置", new Pair<String, String>("已关闭", "设置"));

            // 无操作对象的指令
            put("锁屏", new Pair<String, String>("锁屏", ""));
            // The second element is empty, so these commands fail the length > 1 test in
            // parseCommand and produce only an action key. For example, 熄屏 yields
            // {"action":"锁屏::lock_screen"}.
            put("锁闭屏幕", new Pair<String, String>("锁屏", ""));
            put("关闭屏幕", new Pair<String, String>("锁屏", ""));
            put("锁定屏幕", new Pair<String, String>("锁屏", ""));
            put("熄屏", new Pair<String, String>("锁屏", ""));
            put("灭屏", new Pair<String, String>("锁屏", ""));
            // Power-off phrasings for both 手机 and 手表 collapse to the label 关掉, which actionNames
            // maps to power_off.
            put("关机", new Pair<String, String>("关掉", ""));
            put("关闭手机", new Pair<String, String>("关掉", ""));
            put("关了手机", new Pair<String, String>("关掉", ""));
            put("手机关掉", new Pair<String, String>("关掉", ""));
            put("关闭手表", new Pair<String, String>("关掉", ""));
            put("关闭系统", new Pair<String, String>("关掉", ""));
            put("关掉手机", new Pair<String, String>("关掉", ""));
            put("关掉手表", new Pair<String, String>("关掉", ""));
            put("关了手表", new Pair<String, String>("关掉", ""));
            // 找手机 is both a key and the action label. For example, 手机在哪儿 gives
            // {"action":"找手机::find_my_phone"}.
            put("查找手机", new Pair<String, String>("找手机", ""));
            put("找一下手机", new Pair<String, String>("找手机", ""));
            put("手机在哪儿", new Pair<String, String>("找手机", ""));
            put("手机在哪里", new Pair<String, String>("找手机", ""));
            put("手机在哪", new Pair<String, String>("找手机", ""));
            put("找手机", new Pair<String, String>("找手机", ""));
            put("手机放哪儿", new Pair<String, String>("找手机", ""));
            put("手机放哪里", new Pair<String, String>("找手机", ""));
            put("手机放哪", new Pair<String, String>("找手机", ""));
            put("找下手机", new Pair<String, String>("找手机", ""));
            put("找找手机", new Pair<String, String>("找手机", ""));
        }
    };

    /**
     * Translates the first element of each commandMap pair into the English action token that
     * parseCommand appends after "::". Every action label used in commandMap has an entry here. A
     * label with no entry would make the lookup return null, and string concatenation would turn
     * that into the text null.
     */
    private Map<String, String> actionNames = new HashMap<String, String>() {
        {
            // The switch labels 已开启 and 已关闭 serve every on/off target, including mute, where on
            // means sound is muted.
            put("已开启", "turn_on");
            put("已关闭", "turn_off");
            put("已调高", "increase");
            put("已调低", "decrease");
            // Two Chinese labels share each extreme: 已调至最大 and 已调至最高 become turn_max, and 已调至最小
            // and 已调至最暗 become turn_min. Volume and brightness commands therefore agree on the
            // token even when their labels differ.
            put("已调至最大", "turn_max");
            put("已调至最高", "turn_max");
            put("已调至最小", "turn_min");
            put("已调至最暗", "turn_min");
            // These three labels are used only with an empty target, and every empty-target entry
            // uses one of them.
            put("关掉", "power_off");
            put("锁屏", "lock_screen");
            put("找手机", "find_my_phone");
        }
    };

    /**
     * Translates the second element of each pair into an English target token. parseCommand
     * consults it only for targets longer than one character. Every such label in commandMap has
     * an entry, so no object string ends in ::null.
     */
    private Map<String, String> objectNames = new HashMap<String, String>() {
        {
            // Several labels share a token: 移动网络, 4G and 3G become cellular, 定位服务 and GPS become
            // location, and 无线网络 and wifi become wifi.
            put("移动网络", "cellular");
            put("4G", "cellular");
            put("3G", "cellular");
            put("设置", "settings");
            put("个人热点", "hotspot");
            put("蓝牙", "bluetooth");
            put("FM", "fm");
            put("定位服务", "location");
            put("GPS", "location");
            put("行车模式", "drive_mode");
            put("微光模式", "ambient_mode");
            put("夜间模式", "night_mode");
            put("屏幕亮度", "brightness");
            put("音量", "volume");
            put("静音", "mute");
            put("魔眼", "magic_eye");
            put("音乐", "music");
            put("行车记录", "automobile_recorder");
            put("录像", "video");
            put("相机", "camera");
            put("录音", "audio");
            put("导航", "navigation");
            put("飞行模式", "airplane_mode");
            put("无线网络", "wifi");
            // This key is the lowercase target label used by the Wifi phrases, not the capitalised
            // spelling in those phrases.
            put("wifi", "wifi");
            // 静音魔眼 is a target distinct from both 静音 and 魔眼, with its own token.
            put("静音魔眼", "silence_magic");
            put("前录", "front_camera");
            put("后录", "back_camera");
        }
    };

    /**
     * Looks up the exact utterance and builds a JSON object with action and, when there is a
     * target, object. It returns null for any phrase that is not a key. That includes null input,
     * since no null key is stored, and input with extra spaces or punctuation, so callers must
     * null-check. For example, 把蓝牙打开 gives the pair (已开启, 蓝牙) and then
     * {"action":"已开启::turn_on","object":"蓝牙::bluetooth"}.
     */
    public JSONObject parseCommand(String command) {
        // The object is allocated before the lookup and discarded on a miss. A hit returns it with
        // at least the action key.
        JSONObject jo = new JSONObject();

        if (!commandMap.containsKey(command)) {
            jo = null;
        } else {
            // Both values start as the Chinese labels from the pair and are rewritten below into
            // label::token form before being stored.
            String action = commandMap.get(command).first;
            String object = commandMap.get(command).second;
            // The length test separates commands with no target, whose second element is empty
            // (length 0), from targeted ones. The shortest targets, such as FM, 4G or 静音, have
            // length 2 and pass. A one-character target label would be treated as no target.
            if (object.length() > 1) {
                // The Chinese label comes first and the English token second, for example 已调高 + ::
                // + increase = 已调高::increase. Splitting on :: yields either half.
                action = action + "::" + actionNames.get(action);
                object = object + "::" + objectNames.get(object);
                jo.put("action", action);
                jo.put("object", object);
            } else {
                action = action + "::" + actionNames.get(action);
                jo.put("action", action);
            }
        }
        // Returns either null, when no key matched, or the populated JSONObject.
        return jo;
    }

}
