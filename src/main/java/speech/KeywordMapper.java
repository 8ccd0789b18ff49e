/*
 * Translates keywords between spoken forms and internal English identifiers through two static
 * lookup tables filled once when the class loads. Both tables are populated only if SpeechConfig
 * reports the "lite" product type at that moment, so the product type must be set before first
 * use. For any other type, both lookups return their input unchanged. Many synonyms collapse onto
 * one identifier; for example, several phrases and "4G" all map to "cellular".
 */
package speech;

import java.util.HashMap;

public class KeywordMapper {

	/**
	 * Many-to-one and keyed by exact, case-sensitive strings, so "WIFI" and "Wifi" need separate
	 * entries. A repeated put simply overwrites the earlier entry with the same value.
	 */
	private static final HashMap<String, String> keywordMap = new HashMap<String, String>();
    /**
     * Holds the inverse direction for a single identifier, "wifi"; every other identifier passes
     * through toChineseKeyword unchanged.
     */
    private static final HashMap<String, String> reverseKeywordMap =  new HashMap<String, String>();

	static
	{
		if (SpeechConfig.getProductType().equals("lite"))
		{
			reverseKeywordMap.put("wifi", "\u65E0\u7EBF\u7F51\u7EDC");
		}
		if (SpeechConfig.getProductType().equals("lite"))
		{
			keywordMap.put("无线网络", "wifi");
	        keywordMap.put("蓝牙", "bluetooth");
            keywordMap.put("定位服务", "location");
            keywordMap.put("行车记录", "automobile_recorder");
            keywordMap.put("魔眼", "magic_eye");
            keywordMap.put("设置", "settings");


			keywordMap.put("ADAS", "magic_eye");
			keywordMap.put("BLUETOOTH", "bluetooth");
			keywordMap.put("Wifi", "wifi");
			keywordMap.put("WIFI", "wifi");
		    keywordMap.put("wlan", "wifi");
			keywordMap.put("FM", "fm");
			keywordMap.put("GPS", "location");
			keywordMap.put("CELLULAR", "cellular");
			keywordMap.put("3G", "cellular");
			keywordMap.put("GPRS", "cellular");
			keywordMap.put("EDGE", "cellular");
			keywordMap.put("4G", "cellular");

			keywordMap.put("HOTSPOT", "hotspot");

            keywordMap.put("手势控制", "gesture_control");
            keywordMap.put("手势唤起语音", "gesture_control");
	        keywordMap.put("手势拍照", "gesture_photo");
	        keywordMap.put("手势音乐", "gesture_music");
	        keywordMap.put("手势切歌", "gesture_music");
            keywordMap.put("微光设置", "ambient_setting");
            keywordMap.put("魔眼", "magic_eye");
			keywordMap.put("音乐", "music");
			keywordMap.put("录像", "video");
            keywordMap.put("录音", "audio");
			keywordMap.put("相机", "camera");
			keywordMap.put("导航", "navigation");

			keywordMap.put("夜间模式", "night_mode");
			keywordMap.put("行车模式", "drive_mode");

			keywordMap.put("无线网卡", "wifi");
			keywordMap.put("无线", "wifi");
			keywordMap.put("无线热点", "wifi");
			keywordMap.put("无线网", "wifi");
			keywordMap.put("无线上网", "wifi");
			keywordMap.put("位置服务", "location");
			keywordMap.put("定位", "location");
			keywordMap.put("个人定位", "location");

			keywordMap.put("数据流量", "cellular");
			keywordMap.put("蜂窝流量", "cellular");
			keywordMap.put("流量", "cellular");
			keywordMap.put("移动网络", "cellular");

            keywordMap.put("热词唤醒", "hotword");
            keywordMap.put("热词", "hotword");
            keywordMap.put("语音唤醒", "hotword");

			keywordMap.put("省电模式", "power_saving_mode");
			keywordMap.put("低电模式", "power_saving_mode");
			keywordMap.put("微光模式", "ambient_mode");

			keywordMap.put("飞行模式", "airplane_mode");
			keywordMap.put("个人热点", "hotspot");
			keywordMap.put("热点", "hotspot");

			keywordMap.put("设置", "settings");
			keywordMap.put("配置", "settings");
			keywordMap.put("设定", "settings");
			keywordMap.put("系统设置", "settings");
			keywordMap.put("系统偏好", "settings");

			keywordMap.put("亮度", "brightness");
			keywordMap.put("屏幕", "brightness");
			keywordMap.put("屏幕亮度", "brightness"); 
			keywordMap.put("音量", "volume");
			keywordMap.put("声音", "volume");
			keywordMap.put("声音调", "volume");

		    keywordMap.put("行车记录仪", "automobile_recorder");
		    keywordMap.put("蓝牙配对", "bluetooth");
            
            keywordMap.put("前录", "front_camera");
            keywordMap.put("前置摄像头", "front_camera");
            keywordMap.put("前视画面", "front_camera");
            keywordMap.put("前摄像头", "front_camera");

            keywordMap.put("后置摄像头", "back_camera");
            keywordMap.put("后视画面", "back_camera");
            keywordMap.put("后录", "back_camera");
            keywordMap.put("后摄像头", "back_camera");
            
			
		}
	}

	/**
	 * Falls back to the input when it is unmapped. "wifi" is not a key yet still returns "wifi",
	 * unknown text passes through, and a null input returns null.
	 */
	public static String toEnglishKeyword(String nlgKeyword) {
		String keyword = keywordMap.get(nlgKeyword);
		if (keyword == null) {
 			return nlgKeyword;
 		} else {
 			return keyword;
 		}
	}

	/**
	 * Uses the same fallback rule as toEnglishKeyword, so an unknown identifier comes back exactly
	 * as given.
	 */
	public static String toChineseKeyword(String englishKeyword){
        String chineseKeyword = reverseKeywordMap.get(englishKeyword);
        if(chineseKeyword == null){
        	return englishKeyword;
        } else {
        	return chineseKeyword;
        }
    }

}
