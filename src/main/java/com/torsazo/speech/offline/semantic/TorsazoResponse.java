/*
 * Carries a semantic result: a status string, a content block holding a list of typed items, and
 * error details. Callers check isSuccess, then read the first item's type and params through the
 * default getters. Those getters fall back to empty values when content or its list is missing.
 * createErrorResponse builds a filled-in error instance, so readers of it need no null checks.
 */
package com.torsazo.speech.offline.semantic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class TorsazoResponse implements Serializable {
    public String status = "";
    public TorsazoContent content;
    public ErrorMsg errorMsg;

    //上层来判断是否是成功的请求
    public boolean isSuccess() {
        // Compares against the exact lowercase wire string, for example "success"; a null status
        // gives false because String.equals(null) is false.
        return Status.statusEqual(Status.SUCCESS, status);
    }

    //当没有给定type的时候，给一个默认type
    public String getDefaultType() {
        return content != null && content.data != null && content.data.size() > 0
                ? content.data.get(0).type
                : "";
    }

    //获取任务
    public String getDefaultTask() {
        // An empty string when there is no content, like the other getters.
        return content != null ? content.task : "";
    }

    /**
     * The fallback map is a new instance on each call, so writes to it are not kept on the
     * response.
     */
    public HashMap<String, Object> getDefaultParams() {
        return content != null && content.data != null && content.data.size() > 0
                ? content.data.get(0).params
                : new HashMap<String, Object>();
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Content and errorMsg are non-null here, so getDefaultTask returns "" from the new content
     * rather than going through the no-content branch.
     */
    public static TorsazoResponse createErrorResponse() {
        TorsazoResponse torsazoResponse = new TorsazoResponse();
        torsazoResponse.status = Status.ERROR.status;
        torsazoResponse.content = new TorsazoContent();
        torsazoResponse.errorMsg = new ErrorMsg();
        return torsazoResponse;
    }

    public static class TorsazoItem implements Serializable {
        public final static String CONTENT = "content";
        public final static String DETAILS = "details";
        public String type;
        public HashMap<String, Object> params;
    }

    public static class TorsazoContent implements Serializable {
        public List<TorsazoItem> data;
        public String task = "";
        public String query = "";
        /**
         * fastjson reads and writes this field under the JSON key "msg_id".
         */
        @JSONField(name = "msg_id")
        public String msgId = "";
    }

    public static class ErrorMsg implements Serializable {
        public String code = "";
        public String exception = "";
        public String desc = "";
        @Override
        public String toString() {
            return String.format("[code: %s, desc: %s, exception: %s]", code, desc, exception);
        }
    }

    public enum Status {
        EMPYT("empty"),
        SUCCESS("success"),
        NEEDLOCATION("need_location"),
        //出错了。检查错误信息
        ERROR("error");

        public String status;

        Status(String status) {
            this.status = status;
        }

        public static boolean statusEqual(Status status, String other) {
            return status.status.equals(other);
        }
    }
}
