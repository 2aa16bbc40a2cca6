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

    public static String requestUser(Context context, String udid, String suid, String createTime) {
        List<NameValuePair> nlvp = new ArrayList<NameValuePair>();
        nlvp.add(new BasicNameValuePair("UDID", udid));
        nlvp.add(new BasicNameValuePair("suid", suid));
        nlvp.add(new BasicNameValuePair("createTime", createTime));
        return HttpHelper.postForm(context, nlvp, "http://hi.example/iC/User");
    }

    /**
     * 关于问题的信息
     */
    public static String requestTroubleInfo(Context context, String troubleID, String addTime, String userId) {
        List<NameValuePair> nlvp = new ArrayList<NameValuePair>();
        nlvp.add(new BasicNameValuePair("troubleID", troubleID));
        nlvp.add(new BasicNameValuePair("addTime", addTime));
        return HttpHelper.postForm(context, nlvp, "http://hi.example/iC/User/" + userId + "/TroubleInfo");
    }

    /**
     * 测评结果
     */
    public static String requestUserTestInfo(Context context, String udid, String troubleID, String testTime, String tagIds, String score, String treatments, String status) {
        List<NameValuePair> nlvp = new ArrayList<NameValuePair>();
        nlvp.add(new BasicNameValuePair("UDID", udid));
        nlvp.add(new BasicNameValuePair("troubleID", troubleID));
        nlvp.add(new BasicNameValuePair("testTime", testTime));
        nlvp.add(new BasicNameValuePair("tagIDs", "\"" + tagIds + "\""));
        nlvp.add(new BasicNameValuePair("score", score));
        nlvp.add(new BasicNameValuePair("treatments", treatments));
        nlvp.add(new BasicNameValuePair("status", status));
        return HttpHelper.postForm(context, nlvp, "http://hi.example/iC/UserTestInfo");
    }

    /**
     * 记录用户行为
     */
    public static String requestTreatmentRecord(Context context, String udid, String troubleID, String treatmentID, String doTime, String status) {
        List<NameValuePair> nlvp = new ArrayList<NameValuePair>();
        nlvp.add(new BasicNameValuePair("UDID", udid));
        nlvp.add(new BasicNameValuePair("troubleID", troubleID));
        nlvp.add(new BasicNameValuePair("doTime", doTime));
        nlvp.add(new BasicNameValuePair("treatmentID", treatmentID));
        nlvp.add(new BasicNameValuePair("status", status));
        return HttpHelper.postForm(context, nlvp, "http://hi.example/iC/UserTreatmentRecorder");
    }

}
