/*
 * Wrappers that each build an ordered list of form fields and post it through HttpHelper.postForm
 * to a fixed user-service endpoint. Each returns the raw response text, or null on failure. Field
 * names and their order are fixed in each method, and the values are passed through as given,
 * except that tagIDs is wrapped in quotes.
 */
package com.telvenor.ic.base.http;

import android.content.Context;

import com.telvenor.ic.base.util.TagUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户相关的接口请求
 */
public class UserApi {
    private static final String tag = TagUtils.buildTag(UserApi.class);

    /**
     * Posts the device id, suid and creation time to the user endpoint.
     */
    public static String requestUser(Context context, String udid, String suid, String createTime) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UDID", udid));
        params.add(new BasicNameValuePair("suid", suid));
        params.add(new BasicNameValuePair("createTime", createTime));
        return HttpHelper.postForm(context, params, "http://hi.example/iC/User");
    }

    /**
     * 关于问题的信息
     */
    public static String requestTroubleInfo(Context context, String troubleID, String addTime, String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("troubleID", troubleID));
        params.add(new BasicNameValuePair("addTime", addTime));
        // userId is joined into the URL path without encoding, so it must not contain characters
        // such as / or spaces.
        return HttpHelper.postForm(context, params, "http://hi.example/iC/User/" + userId + "/TroubleInfo");
    }

    /**
     * 测评结果
     */
    public static String requestUserTestInfo(Context context, String udid, String troubleID, String testTime, String tagIds, String score, String treatments, String status) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UDID", udid));
        params.add(new BasicNameValuePair("troubleID", troubleID));
        params.add(new BasicNameValuePair("testTime", testTime));
        // tagIds is wrapped in double quotes before encoding; for example 1,2 is sent as "1,2".
        params.add(new BasicNameValuePair("tagIDs", "\"" + tagIds + "\""));
        params.add(new BasicNameValuePair("score", score));
        params.add(new BasicNameValuePair("treatments", treatments));
        params.add(new BasicNameValuePair("status", status));
        return HttpHelper.postForm(context, params, "http://hi.example/iC/UserTestInfo");
    }

    /**
     * 记录用户行为
     */
    public static String requestTreatmentRecord(Context context, String udid, String troubleID, String treatmentID, String doTime, String status) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UDID", udid));
        params.add(new BasicNameValuePair("troubleID", troubleID));
        // doTime is added before treatmentID, unlike the parameter order; the field order in the
        // body follows these add calls.
        params.add(new BasicNameValuePair("doTime", doTime));
        params.add(new BasicNameValuePair("treatmentID", treatmentID));
        params.add(new BasicNameValuePair("status", status));
        return HttpHelper.postForm(context, params, "http://hi.example/iC/UserTreatmentRecorder");
    }

}
