/*
 * Turns one diagnosis into local rows and pushes each new row to the server through a
 * SyncUploader. It covers the user, the current trouble, the chosen treatments with their reminder
 * times, and the test result. All writes go through the DAO fields of app.database. Callers set
 * the public tagIDs field before getOrCreateTrouble, createTreatments or saveTestResult, because
 * each of these serializes it as JSON; saveTestResult also stores testTime. SQLExceptions are
 * swallowed throughout, so a failure shows up only as a null or partly built return value.
 */
package com.telvenor.ic.base.manager;

import android.content.Context;
import android.util.Pair;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.telvenor.ic.base.util.AlarmScheduler;
import com.telvenor.ic.base.util.DeviceUtils;
import com.telvenor.ic.base.util.JsonHelper;
import com.telvenor.ic.base.util.TagUtils;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 生成诊断结果相关的数据 */
public class DataGenerator {
    // 成员变量区
    private static final String logTag = TagUtils.buildTag(DataGenerator.class);
    /**
     * The application singleton, whose database field supplies every DAO this class uses.
     */
    TelvenorApplication app;
    Context context = null;
    /**
     * Each generator builds its own uploader from the same context. User, trouble and test-result
     * rows are handed to it right after they are stored.
     */
    public SyncUploader uploader;
    
    /**
     * Stored into MyTestResult.testTime by saveTestResult, so it must be set before that call.
     */
    public Date testTime; // 诊断的时间
    /**
     * Serialized as JSON into MyTrouble.lasttags, every MyTreatment.tagIDs and
     * MyTestResult.tagIDs.
     */
    public List<Integer> tagIDs; // 满足的中医症状编号
    
    /**
     * 初始化
     */
    public DataGenerator(Context context)
    {
        this.context = context;
        uploader = new SyncUploader(this.context);
        app = TelvenorApplication.getInstance();        
    }
    
    /**
     * 为全新用户创建 User 对象，并上传至服务端
     */
    public final User createUser()
    {
        User user = null;
        try {
            // 用户数不为一时清空原用户信息
            if (app.database.userDao.countOf() != 1) {
                TableUtils.clearTable(app.database.getConnectionSource(), User.class);
            }
                        
            // 生成新用户
            user = new User();
            // lastActiveDate is derived from createTime through the user's own dateFormatter, so
            // both values describe the same moment.
            user.createTime = new Date();
            user.udid = DeviceUtils.getDeviceId(context); // app的唯一设备标识
            user.lastActiveDate = user.dateFormatter.format(user.createTime);
            user.suid = 1;
            // The row is inserted before the upload, so a successful reply updates a row that
            // already exists.
            app.database.userDao.create(user);
            
            // 上传User信息至服务端
            uploader.uploadUser(user);
        } catch (SQLException e) {
            // errors are ignored
        }
        // The result is null if countOf or clearTable throws. It is an unsaved User if the insert
        // itself throws.
        return user;
    }
    
    /**
     * 获取当前病症信息，或是全新诊断的病症信息对象
     * 
     * @param lastscore 最近一次的测试结果
     */
    public final MyTrouble getOrCreateTrouble(User user, int lastscore)
    {
        MyTrouble myTrouble = null;
        try {
            // Any count other than one resets the table and builds a fresh trouble from the
            // base-data Trouble table. With exactly one row, that row is reused.
            if (app.database.myTroubleDao.countOf() != 1) {
                // 清空旧的病症
                TableUtils.clearTable(app.database.getConnectionSource(), MyTrouble.class);
                
                // 创建新的病症对象
                myTrouble = insertTrouble(lastscore, user);

                // 上传病症信息至服务端
                uploader.uploadTrouble(myTrouble);
            } else {
                // The existing row is loaded, but the trail, lasttags, lastscore and lastTestTime
                // changes below are made only in memory. Nothing in this method writes them back,
                // so the caller must update the row.
                myTrouble = app.database.myTroubleDao.queryBuilder().queryForFirst();
                
                // 重置诊断成绩标志
                myTrouble.trail = (lastscore == -1) ? 1 : 0;
            }
            
            // 正常诊断提交的情况下，记录本次测试结果信息
            if (lastscore != -1) {
                // 缓存本次诊断成绩的中医症状
                myTrouble.lasttags = JsonHelper.getInstance().toJson(tagIDs);
                myTrouble.lastscore = lastscore;
                myTrouble.lastTestTime = new Date();
            }            
        } catch (SQLException e) {
            // errors are ignored
        }
        // Returns null only when the table count or clear throws before a trouble is obtained.
        return myTrouble;
    }
    
    /**
     * 构造全新的诊断结果子分类对象 MyTreatment
     *
     * @param max 最多构造的个数
     * @return 已构造的子分类编号
     */
    public final List<String> createTreatments(MyTrouble myTrouble, List<Pair<Integer, Treatment>> treatments, int max) {
        List<String> tids = new ArrayList<>();
        try {
            // Alarms are cancelled before the table is cleared, so no reminder is left pointing at
            // a treatment row that is about to be deleted.
            AlarmScheduler.cancelAllAlarms(context); // 重置所有闹铃
            
            // 清空原有记录
            TableUtils.clearTable(app.database.getConnectionSource(), MyTreatment.class);
            
            // 构造新的记录
            List<String> notificationTimeList = new LinkedList<>(
                    Arrays.asList(context.getString(R.string.TreamentDotimes).split(",")));
            // The number of treatments created is capped at the smaller of the time count and max.
            // For example, 4 times with max 3 allows 3 treatments.
            int size = notificationTimeList.size();
            if (size > max) size = max;
            int insertedNum = 0;
            boolean hasAdded = false;
            
            // The loop ends when the candidates run out or the cap is reached, so fewer than max
            // rows are created when treatments is short.
            for (int i = 0; i < treatments.size() && insertedNum < size; i++) {
                // 获取患者 - 分类关联列表中的子分类
                Pair<Integer, Treatment> pairTreatment = treatments.get(i);
                Treatment treatment = pairTreatment.second;

                // 设置子分类的提醒时间
                String time = "";
                // Night tasks take times from the end of the list and day tasks take times from
                // the front, so the two never share a time.
                if (treatment.isNightTask == 1) {
                    // 夜间的只有一个，已安排过就跳过
                    if (hasAdded) continue;
                    time = notificationTimeList.get(notificationTimeList.size() - 1);
                    // remove(Object) drops the first entry equal to this string. That entry is the
                    // last one unless the same time also appears earlier in the list.
                    notificationTimeList.remove(time);
                    hasAdded = true;
                    insertedNum++;
                } else {
                    time = notificationTimeList.get(0);
                    notificationTimeList.remove(0);
                    insertedNum++;
                    
                    // 晚于16点的提醒时间改为13:00
                    if ((time.length() == 4 ? " " + time : time).substring(0, 2).compareTo("16") > 0) {
                        time = "13:00";
                    }                    
                }
                // Full-width colons in the resource text are turned into ASCII colons before the
                // time is stored.
                String dotime = time.replace("：", ":");
                
                // 构造新的诊断结果子分类对象
                MyTreatment myTreatment = new MyTreatment();
                myTreatment.treatmentID = treatment.treatmentID;                
                // The start date is today in yyyyMMdd form. Locale.ENGLISH keeps the digits ASCII
                // whatever the device language is.
                myTreatment.beginDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
                myTreatment.tagIDs = JsonHelper.getInstance().toJson(tagIDs);
                // Pads one-digit hours to five characters, for example "9:00" becomes " 9:00", so
                // every stored doTime has the same width.
                if (dotime.length() == 4) dotime = " " + dotime;
                myTreatment.doTime = dotime;
                myTreatment.treatment = treatment;
                myTreatment.myTrouble = myTrouble;
                app.database.myTreatmentDao.create(myTreatment);
                
                // 更新原来的表的选上次数。
                treatment.selectedCount = treatment.selectedCount + 1;
                app.database.treatmentDao.update(treatment);
                
                tids.add(treatment.treatmentID);
            }
        } catch (SQLException e) {
            // errors are ignored
        }
        // If a SQLException occurs partway through, the IDs gathered so far are returned, and the
        // rows already created stay in the table.
        return tids;
    }    
    

    /**
     * 保存诊断结果，并上传至服务端
     */
    public final void saveTestResult(int score, MyTrouble myTrouble, List<String> suggestTSubIDs, Map<String, Double> scoreMap) {
        MyTestResult testResult = new MyTestResult();
        testResult.tagIDs = JsonHelper.getInstance().toJson(tagIDs);
        testResult.score = score;
        testResult.testTime = testTime;
        testResult.myTrouble = myTrouble;
        // Holds the IDs of the suggested treatments, as they are sent to the server in the upload.
        testResult.treatments = suggestTSubIDs;
        // The per-property score map is stored as a JSON string.
        testResult.propertys = JsonHelper.getInstance().toJson(scoreMap);
        try {
            // If the insert fails, nothing is uploaded: a reply could only update a row that was
            // never stored.
            app.database.myTestResultDao.create(testResult);
        } catch (SQLException e) {
            return;
        }
        uploader.uploadTestResult(testResult);
    }
    
    /**
     * 提取并复制服务端病症对象信息
     * 
     * @param lastScore 最近一次的测试结果
     * @return 新建的病症对象
     */
    private MyTrouble insertTrouble(int lastScore, User user) {
        MyTrouble myTrouble = null;
        try {
            // The troubleID is copied from the first row of the base-data Trouble table.
            Trouble trouble = app.database.troubleDao.queryBuilder().queryForFirst();
            myTrouble = new MyTrouble();
            myTrouble.user = user;
            myTrouble.troubleID = trouble.troubleID;
            myTrouble.addTime = new Date();
            // The same rule as in getOrCreateTrouble applies: -1 (no scored test) sets trail to 1,
            // and any other score sets it to 0.
            myTrouble.trail = (lastScore == -1) ? 1 : 0;
            // Uses the user's dateFormatter, so a null user cannot get past this line.
            myTrouble.lastActiveDate = user.dateFormatter.format(myTrouble.addTime);
            // Both day counters start at 1 on the day the trouble is added.
            myTrouble.continueDays = 1;
            myTrouble.days = 1;
            // If this insert throws, the filled but unsaved object is still returned, and
            // getOrCreateTrouble would then try to upload it.
            app.database.myTroubleDao.create(myTrouble);
        } catch (SQLException e) {
            // errors are ignored
        }
        return myTrouble;
    }
}
