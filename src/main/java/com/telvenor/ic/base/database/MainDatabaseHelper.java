/*
 * Opens the app's main OrmLite database and exposes one DAO per table through public fields.
 * Callers get the helper only through getInstance, which builds a new helper when none exists or
 * the current one is closed. The constructor fetches every DAO up front. onCreate makes fifteen
 * tables if they are absent. onUpgrade drops the nine base-data tables (Treatment, Trouble, Tag,
 * Step, SosInfo, PianFang, YaoShan, Tip, Treatment_Tag) and recreates them, while MyTreatment,
 * MyTestResult, MyRecord, MyTrouble, User and AdviceInfo keep their rows. close() nulls every DAO
 * field, which is why getInstance checks isOpen before handing the instance out.
 */
package com.telvenor.ic.base.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.AdviceInfo;
import com.telvenor.ic.base.json.PianFang;
import com.telvenor.ic.base.json.SosInfo;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Tip;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Treatment_Tag;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.json.YaoShan;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.telvenor.ic.base.util.TagUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/** 数据库操作相关类 */
public class MainDatabaseHelper extends OrmLiteSqliteOpenHelper {
    // 成员变量
    // 打印LOG时使用的TAG
    private static final String logTag = TagUtils.buildTag(MainDatabaseHelper.class);
    
    // 单例，本类
    private static MainDatabaseHelper instance = null;
    
    // 获得本类单例时接收的Context
    private static Context appContext;
    
    // 记录全局单例的引用数
    private static final AtomicInteger refCount = new AtomicInteger(0);  
     
    /**
     * These DAO fields are public and are read directly by other classes. Each one stays null if
     * the constructor's fetch sequence fails before reaching it, or after close() has run.
     */
    public Dao<User, Integer> userDao;        
    public Dao<AdviceInfo, Integer> adviceInfoDao;    
    public Dao<Treatment, Integer> treatmentDao;
    public Dao<Tag, Integer> tagDao;    
    public Dao<Step, Integer> stepDao;        
    public Dao<Treatment_Tag, Integer> treatmentTagDao;
    public Dao<Tip, Integer> tipDao;
    public Dao<MyRecord, Integer> myRecordDao;
    public Dao<MyTreatment, Integer> myTreatmentDao;
    public Dao<Trouble, Integer> troubleDao;
    public Dao<SosInfo, Integer> sosInfoDao;
    public Dao<YaoShan, Integer> yaoShanDao;
    public Dao<PianFang, Integer> pianFangDao;
    // 用户使用的数据表对象，自定义构造方法时赋值
    public Dao<MyTrouble, Integer> myTroubleDao;
    /**
     * Like myTroubleDao, this field is filled through its lazy getter rather than by a direct
     * getDao assignment.
     */
    public Dao<MyTestResult, Integer> myTestResultDao;
    
    /**
     * 构造函数私有
     */
    private MainDatabaseHelper(Context context) {
        // The database name and version both come from string resources. Integer.valueOf throws
        // NumberFormatException if the version string is not a plain integer, so the constructor
        // fails before any DAO is fetched.
        super(context, context.getString(R.string.DataBaseName), null,
                Integer.valueOf(context.getString(R.string.DataBaseVersion)));
        appContext = context;
        
        // The DAOs are fetched in sequence, so the order matters when a fetch fails. For example,
        // if the Tag fetch throws, the fields before it (userDao, adviceInfoDao, myTroubleDao,
        // treatmentDao) are set, and tagDao and everything after it stay null.
        try {
            this.userDao = getDao(User.class);
            this.adviceInfoDao = getDao(AdviceInfo.class);
            // The getter assigns myTroubleDao itself, so its return value is not needed here.
            this.getMyTroubleDao();
            this.treatmentDao = getDao(Treatment.class);
            this.tagDao = getDao(Tag.class);            
            this.stepDao = getDao(Step.class);
            this.treatmentTagDao = getDao(Treatment_Tag.class);
            this.tipDao = getDao(Tip.class);
            this.myRecordDao = getDao(MyRecord.class);
            this.myTreatmentDao = getDao(MyTreatment.class);
            this.troubleDao = getDao(Trouble.class);
            this.getMyTestResultDao();
            this.sosInfoDao  = getDao(SosInfo.class);
            this.yaoShanDao  = getDao(YaoShan.class);
            this.pianFangDao  = getDao(PianFang.class);
        } catch (SQLException e) {
            // The exception is only printed, so the constructor still completes and getInstance
            // returns a helper whose later DAO fields may be null.
            e.printStackTrace();
        }
    }
    
    /**
     * 保证数据库单例的访问，确保多线程的环境下没有意外产生
     */
    public static synchronized MainDatabaseHelper getInstance(Context context) {
        // 保存当前的数据库连接Context
        appContext = context;
        
        // A closed helper has dropped its DAOs, so a new one is built in its place.
        if (instance == null || !instance.isOpen()) {
            // A closed instance is replaced rather than reopened, because close() has already
            // nulled its DAO fields.
            instance = new MainDatabaseHelper(context);
        }
        // The count rises on every call, including the call that built a new instance.
        refCount.incrementAndGet();
        return instance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Because this uses createTableIfNotExists, existing tables and their rows are
            // untouched. onUpgrade depends on this: calling onCreate after the drops rebuilds only
            // the dropped tables.
            TableUtils.createTableIfNotExists(connectionSource, Tag.class);
            TableUtils.createTableIfNotExists(connectionSource, Trouble.class);
            TableUtils.createTableIfNotExists(connectionSource, Treatment.class);
            TableUtils.createTableIfNotExists(connectionSource, Step.class);
            TableUtils.createTableIfNotExists(connectionSource, Treatment_Tag.class);
            TableUtils.createTableIfNotExists(connectionSource, Tip.class);
            TableUtils.createTableIfNotExists(connectionSource, MyTreatment.class);            
            TableUtils.createTableIfNotExists(connectionSource, MyTestResult.class);
            TableUtils.createTableIfNotExists(connectionSource, MyRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, MyTrouble.class);            
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, AdviceInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, SosInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, YaoShan.class);
            TableUtils.createTableIfNotExists(connectionSource, PianFang.class);
        } catch (SQLException e) {
            // thrown on, so the open fails and its transaction leaves no half-made schema
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 版本更新的处理：删除基础数据表后重新建表
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
            int newVersion) {
        try {
            // The true argument ignores errors for a missing table, so an upgrade from a schema
            // that lacks one of these tables still goes on to the next drop.
            TableUtils.dropTable(connectionSource, Treatment.class, true);
            TableUtils.dropTable(connectionSource, Trouble.class, true);
            TableUtils.dropTable(connectionSource, Tag.class, true);
            TableUtils.dropTable(connectionSource, Step.class, true);
            TableUtils.dropTable(connectionSource, SosInfo.class, true);
            TableUtils.dropTable(connectionSource, PianFang.class, true);
            TableUtils.dropTable(connectionSource, YaoShan.class, true);
            TableUtils.dropTable(connectionSource, Tip.class, true);
            TableUtils.dropTable(connectionSource, Treatment_Tag.class, true);
            // Only the nine base-data tables were dropped, so this call recreates just those. The
            // user-owned tables keep their rows across the version change.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            // thrown on, so the upgrade's transaction is rolled back whole
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 重置各个DAO对象，保证关闭后可以重查。
     */
    @Override
    public void close() {
        // After the parent closes, isOpen() returns false, which makes the next getInstance call
        // build a new helper. Any caller still holding this object sees null DAO fields from here
        // on.
        super.close();
        this.myTreatmentDao = null;
        this.myTestResultDao = null;
        this.treatmentDao = null;
        this.troubleDao = null;
        this.tagDao = null;
        this.stepDao = null;
        this.treatmentTagDao = null;
        this.tipDao = null;
        this.myRecordDao = null;
        this.myTroubleDao = null;
        this.userDao = null;
        this.adviceInfoDao = null;
        this.sosInfoDao = null;
        this.pianFangDao = null;
        this.yaoShanDao = null;
    }
    
    // MyTrouble - 病症，一对一的关系
    public final Dao<MyTrouble, Integer> getMyTroubleDao() throws SQLException {
        // The DAO is fetched once and then cached in the public field. The constructor calls this
        // getter, so the field is normally already set unless close() has run.
        if (myTroubleDao == null) {
            myTroubleDao = getDao(MyTrouble.class);
      }
      return myTroubleDao;
    }
    
    public final Dao<MyTestResult, Integer> getMyTestResultDao() throws SQLException {
        // Uses the same lazy fetch as getMyTroubleDao; after close() the next call builds a new
        // DAO on this helper's connection source.
        if (myTestResultDao == null) {
            myTestResultDao = getDao(MyTestResult.class);
        }
        return myTestResultDao;
    }
}
