/*
 * Checks how Result parses a payment status string. getResult yields the memo's inner text, and
 * string2JSON splits key=value parts on a separator into a JSONObject.
 */
package com.melraro.android.babyonline.alipay.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;

public class ResultTest {

    @Test
    public void readsMemoAndTurnsTheResultIntoJson() throws Exception {
        Result result = new Result("resultStatus={9000};memo={处理成功};result={partner=\"2088\"&success=\"true\"}");
        // The memo's text comes back without its braces, not the content of the result field.
        assertEquals("处理成功", result.getResult());
        // No ";result" end tag: the whole brace-less text comes back.
        assertEquals("resultStatus=6001;memo=", new Result("resultStatus={6001};memo={}").getResult());

        JSONObject json = result.string2JSON("partner=\"2088\"&sign=\"ab==\"&broken&after=\"1\"", "&");
        // Values keep their quotes, and only the first "=" splits a part, so the sign's trailing
        // "==" stays in its value.
        assertEquals("\"2088\"", json.getString("partner"));
        assertEquals("\"ab==\"", json.getString("sign"));
        // A part without "=" ends the parsing.
        assertFalse(json.has("after"));
    }
}
