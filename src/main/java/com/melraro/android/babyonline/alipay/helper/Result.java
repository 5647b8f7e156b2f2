/*
 * Wraps a raw payment result string and pulls pieces out of it by plain text search. A static
 * table maps status codes to user-facing messages. getResult strips braces and returns the text
 * between the memo and result markers through getContent. string2JSON separately turns a delimited
 * key=value string into a JSONObject.
 */
package com.melraro.android.babyonline.alipay.helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Result {

    /**
     * Lookup from status code to message, filled once when the class loads.
     */
    private static final Map<String, String> sResultStatus = new HashMap<String, String>();
    static {
        sResultStatus.put("9000", "操作成功");
        sResultStatus.put("4000", "系统异常");
        sResultStatus.put("4001", "数据格式不正确");
        sResultStatus.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
        sResultStatus.put("4004", "该用户已解除绑定");
        sResultStatus.put("4005", "绑定失败或没有绑定");
        sResultStatus.put("4006", "订单支付失败");
        sResultStatus.put("4010", "重新绑定账户");
        sResultStatus.put("6000", "支付服务正在进行升级操作");
        sResultStatus.put("6001", "用户中途取消支付操作");
        sResultStatus.put("7001", "网页支付失败");
    }

    private String mResult = null;


    String resultStatus = null;
    String memo = null;
    String result = null;
    boolean isSignOk = false;

    public Result(String result) {
        mResult = result;
    }

    public String getResult() {
        String ret = mResult;
        // Braces are removed first so the markers meet plain text. For example,
        // resultStatus={9000};memo={};result={x} becomes resultStatus=9000;memo=;result=x, and the
        // memo comes back as an empty string. A null result string throws here.
        ret = ret.replace("{", "");
        ret = ret.replace("}", "");

        return getContent(ret, "memo=", ";result");
    }

    public JSONObject string2JSON(String src, String split) {
        JSONObject json = new JSONObject();
        try {
            // The split argument is a regular expression, not a literal. Each piece keys on the
            // text before its first '=' and keeps everything after it, so a=b=c gives key a with
            // value b=c. A piece without '=' throws, which ends the loop and returns the keys
            // parsed so far.
            String[] arr = src.split(split);
            for (int i = 0; i < arr.length; i++) {
                String[] arrKey = arr[i].split("=");
                json.put(arrKey[0],
                        arr[i].substring(arrKey[0].length() + 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }


    private String getContent(String src, String startTag, String endTag) {
        String content = src;
        // A missing start tag gives index -1, so start becomes the tag length minus one. If the
        // end tag is missing or comes before start, substring throws and the whole source is
        // returned unchanged.
        int start = src.indexOf(startTag);
        start += startTag.length();

        try {
            if (endTag != null) {
                int end = src.indexOf(endTag);
                content = src.substring(start, end);
            } else {
                content = src.substring(start);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }
}
