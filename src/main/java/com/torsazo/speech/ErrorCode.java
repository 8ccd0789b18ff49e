/*
 * Public int constants for error conditions. Real errors run from 0 to 7, and -1 means no error.
 * The class Javadoc pairs each value with a suggested way to handle it.
 */
package com.torsazo.speech;

import com.torsazo.speech.annotation.BasicApi;

/**
 * 错误码含义及建议处理流程<br><br>
 * 0：服务器错误，建议再次尝试相同操作：<br><br>
 * 1：网络错误，在重新触发新请求前需先检查网络是否已经连接: <br><br>
 * 2：没有网络可用，建议提示用户检查网络设置：<br><br>
 * 3：音频设备发生错误，建议提示用户检查麦克风：<br><br>
 * 4：语音检测超时，可能麦克风没有打开或正确连接，建议在相关应用的错误处理中进行处理：<br><br>
 * 5：说话时间过长，自动停止录音：<br><br>
 * 6：开始说话等待时间过长，请重试：<br><br>
 * 7：网络状况过差，请切换网络环境重试：<br><br>
 * -1：无错误
 */
@BasicApi
public class ErrorCode {

    @BasicApi
    public static final int SERVER_ERROR = 0;
    @BasicApi
    public static final int NETWORK_ERROR = 1;
    @BasicApi
    public static final int NO_NETWORK = 2;
    @BasicApi
    public static final int AUDIO_ERROR = 3;
    @BasicApi
    public static final int NO_SPEECH = 4;
    @BasicApi
    public static final int LONG_SPEECH = 5;
    @BasicApi
    public static final int BEGIN_SILENCE_LONG = 6;
    @BasicApi
    public static final int NETWORK_TOO_SLOW = 7;
    /**
     * Kept negative so it can never collide with the 0 to 7 range used by real errors.
     */
    @BasicApi
    public static final int NO_ERROR = -1;
}
