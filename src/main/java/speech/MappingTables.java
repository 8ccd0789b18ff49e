/*
 * Static alias tables built once at class load from SpeechConfig. The two maps send phrases to
 * canonical names, and a fixed set holds numeric strings. controlAliases is filled for only the
 * first matching family in vehicle, ROM, home order, and systemAliases only for ROM.
 */
package speech;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MappingTables {
	/**
	 * Double-brace initialisation: an anonymous HashMap subclass whose instance initialiser runs
	 * the puts. Most canonical names also map to themselves, so looking up an already canonical
	 * phrase succeeds.
	 */
	public static final Map<String, String> controlAliases = new HashMap<String, String>() {{
		if (SpeechConfig.isVehicle()) {
			put("移动网络", "移动网络");
			put("4G", "移动网络");
			put("3G", "移动网络");
			put("FM", "FM");
			put("GPS", "位置服务");
			put("Wifi", "无线网络");
			put("无线网络", "无线网络");
			put("热点", "个人热点");
			put("个人热点", "个人热点");
			put("蓝牙", "蓝牙");
			put("定位", "位置服务");
			put("定位服务", "位置服务");
			put("个人定位", "位置服务");
			put("屏幕", "屏幕");
			put("行车模式", "行车模式");
			put("微光模式", "夜间模式");
			put("夜间模式", "夜间模式");
			put("手势唤起语音", "手势唤起语音");
			put("手势切歌", "手势切歌");
			put("手势拍照", "手势拍照");
			put("语音唤醒", "语音唤醒");
		} else if (SpeechConfig.isRom()) {
			put("飞行模式", "飞行模式");
			put("省电模式", "省电模式");
			put("热词唤醒", "热词唤醒");
			put("热词", "热词唤醒");
            put("手势控制", "手势控制");
            put("通知铃声", "通知铃声");
			put("抬手点亮屏幕", "抬手点亮屏幕");
			put("抬手亮屏", "抬手点亮屏幕");
			put("充电时屏幕常亮","充电屏幕常亮");
			put("充电屏幕常亮","充电屏幕常亮");
		} else if (SpeechConfig.isHome()) {
			put("蓝牙","bluetooth");
			put("蓝牙配对", "bluetooth");
		}
	}};

	public static final Map<String, String> systemAliases = new HashMap<String, String>() {{
		if (SpeechConfig.isRom()) {
			put("系统更新", "系统更新");
			put("更新系统", "系统更新");
	        put("查找手机", "查找手机");
	        put("找手机", "查找手机");
		}
	}};

	public static final Set<String> emergencyNumbers = new HashSet<String>(Arrays.asList(
		"110", "119", "120",
		"10000", "10010", "10086",
		"95598", "12315", "95588",
		"95533", "95599", "95566",
		"95559", "95595", "95555",
		"95577", "95528", "95338",
		"95543", "95530", "95539",
		"95583", "95520"));
}
