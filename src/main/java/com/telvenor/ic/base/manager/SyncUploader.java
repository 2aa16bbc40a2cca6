/*
 * Sends locally stored User, MyTrouble, MyTestResult and MyRecord rows to the server through
 * UserApi. A row is marked as synced only when the server's JSON reply has status "1". The upload
 * methods then set the row's status to 1 and update it through the matching DAO, so a row with no
 * reply or a failed reply keeps its old status. uploadUnsynced picks rows whose ZSTATUS column is
 * -1 and runs them through the same upload methods.
 */
package com.telvenor.ic.base.manager;

import android.content.Context;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.http.UserApi;
import com.telvenor.ic.base.json.RequestResult;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.telvenor.ic.base.util.DateFormatter;
import com.telvenor.ic.base.util.DeviceUtils;
import com.telvenor.ic.base.util.JsonHelper;
import com.telvenor.ic.base.util.ListJsonUtils;
import com.telvenor.ic.base.util.NetworkUtils;
import com.telvenor.ic.base.util.TagUtils;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/** 处理用户数据的同步提交 */
public class SyncUploader {
    private static final String logTag = TagUtils.buildTag(SyncUploader.class);
    Context context = null;
    String deviceId = null;
    TelvenorApplication app;
    
    /**
     * 初始化
     */
    public SyncUploader(Context context)
    {
        this.context = context;
        // The device ID is read once and sent with every request made by this instance.
        this.deviceId = DeviceUtils.getDeviceId(context);        
        app = TelvenorApplication.getInstance();
    }
    
    /**
     * 更新当前未同步的本地数据到服务器
     */
    public final void uploadUnsynced() {
        // Without a network, nothing is queried and every unsynced row keeps status -1 for a later
        // call.
        if (!NetworkUtils.isNetworkAvailable(context)) return;        
        try {
            // 更新未同步的User信息
            QueryBuilder<User, Integer> userQueryBuilder = app.database.userDao.queryBuilder();
            // Only the first unsynced user and the first unsynced trouble are sent, while every
            // unsynced test result and record is sent.
            userQueryBuilder.where().eq("ZSTATUS", -1);
            User user = userQueryBuilder.queryForFirst();
            if (user != null) uploadUser(user);
            
            // 更新未同步的当前的病症
            QueryBuilder<MyTrouble, Integer> troubleQueryBuilder = app.database.myTroubleDao.queryBuilder();
            troubleQueryBuilder.where().eq("ZSTATUS", -1);
            MyTrouble myTrouble = troubleQueryBuilder.queryForFirst();
            if (myTrouble != null) uploadTrouble(myTrouble);

            // 更新本地的诊断结果信息
            QueryBuilder<MyTestResult, Integer> resultQueryBuilder = app.database.myTestResultDao.queryBuilder();
            resultQueryBuilder.where().eq("ZSTATUS", -1);
            List<MyTestResult> resultList = resultQueryBuilder.query();
            for (MyTestResult result : resultList) {
                app.database.myTroubleDao.refresh(result.myTrouble); // a row read back holds only the trouble's id
                uploadTestResult(result);
            }
            
            // 更新本地的疗法记录信息
            QueryBuilder<MyRecord, Integer> myRecordQueryBuilder = app.database.myRecordDao.queryBuilder();
            myRecordQueryBuilder.where().eq("ZSTATUS", -1);
            List<MyRecord> recordList = myRecordQueryBuilder.query();
            for (MyRecord record : recordList) {
                uploadRecord(record);
            }
        } catch (SQLException e) {
            // errors are ignored
        }

    }

    /**
     * 上传用户的状态
     */
    public final void uploadUser(User user)
    {
        // Only the device ID and the formatted creation time of the user are sent.
        String response = UserApi.requestUser(context, deviceId, "-1", DateFormatter.formatDateTime(user.createTime));
        // With no reply the user row is left unchanged, so it is still picked up by a later
        // uploadUnsynced run if its status is -1.
        if (response == null) return; // 无响应
        
        try {
            RequestResult result = JsonHelper.getInstance().fromJson(response, RequestResult.class);
            // A reply that fails to parse or has a null status throws inside the try. The
            // exception is swallowed and the row stays unsynced.
            if (result.status.equals("1")) {
                user.status = 1;
                app.database.userDao.update(user);
            }
        } catch (Exception e) {
            // errors are ignored
        }        
    }
    
    /**
     * 上传当前病症
     */
    public final void uploadTrouble(MyTrouble myTrouble)
    {
        // The trouble is identified by its troubleID and the time it was added, formatted by
        // DateFormatter.
        String response = UserApi.requestTroubleInfo(context, 
                myTrouble.troubleID, 
                DateFormatter.formatDateTime(myTrouble.addTime), 
                deviceId);
        if (response == null) return; // 无响应
        
        try {
            RequestResult result = JsonHelper.getInstance().fromJson(response, RequestResult.class);
            if (result.status.equals("1")) {
                myTrouble.status = 1;
                app.database.myTroubleDao.update(myTrouble);
            }
        } catch (Exception e) {
            // errors are ignored
        }            
    }
    
    /**
     * 上传诊断结果
     */
    public final void uploadTestResult(MyTestResult result)
    {
        // Reads result.myTrouble.troubleID, so the linked trouble must be loaded. That is why
        // uploadUnsynced refreshes it first. The row's current status is sent along with it.
        String response = UserApi.requestUserTestInfo(
                context,
                deviceId,
                result.myTrouble.troubleID,
                DateFormatter.formatDateTime(result.testTime),
                result.tagIDs,
                "" + result.score,
                ListJsonUtils.toJsonArray(result.treatments),
                "" + result.status);
        if (response == null) return; // 无响应
        
        try {
            RequestResult re = JsonHelper.getInstance().fromJson(response, RequestResult.class);
            if (re.status.equals("1")) {
                result.status = 1;
                app.database.myTestResultDao.update(result);
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }
    
    /**
     * 上传疗法记录
     */
    public final void uploadRecord(MyRecord record)
    {
        String response = UserApi.requestTreatmentRecord(
                context,
                deviceId,
                context.getString(R.string.TroubleID),
                record.myTreatment.treatmentID,
                DateFormatter.formatDateTime(record.doTime),
                "" + record.status);
        if (response == null) return; // 无响应
        
        try {
            RequestResult re = JsonHelper.getInstance().fromJson(response, RequestResult.class);
            // Only a reply status of "1" marks the record as synced, which keeps later
            // uploadUnsynced runs from sending it again.
            if (re.status.equals("1")) {
                record.status = 1;
                app.database.myRecordDao.update(record);
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }
}
