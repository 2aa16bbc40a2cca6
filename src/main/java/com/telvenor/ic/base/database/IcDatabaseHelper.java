/*
 * Keeps a lazily filled cache of OrmLite DAOs over a database file named "ic.db" at schema version
 * 1. Only the MyTrouble and MyTestResult DAOs have getters: each is fetched through getDao on
 * first request and reused after that. close() shuts the helper and then nulls every cached DAO
 * field, so a getter called later fetches a fresh DAO instead of returning one bound to the closed
 * connection.
 */
package com.telvenor.ic.base.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvenor.ic.base.json.AdviceInfo;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Tip;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Treatment_Tag;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public final class IcDatabaseHelper extends OrmLiteSqliteOpenHelper {
    
    /** 单例 */
    private static IcDatabaseHelper instance = null;
    /** 记录全局单例的引用数 */
    private static final AtomicInteger refCount = new AtomicInteger(0);
    /** treatment */
    private Dao<Treatment, Integer> treatmentDao;
    /** trouble */
    private Dao<Trouble, Integer> troubleDao;
    /** tip */
    private Dao<Tip, Integer> tipDao;
    /** tag */
    private Dao<Tag, Integer> tagDao;
    /** treatment_tag */
    private Dao<Treatment_Tag, Integer> treatmentTagDao;
    /** step */
    private Dao<Step, Integer> stepDao;
    /** mytrouble */
    private Dao<MyTrouble, Integer> myTroubleDao;
    /** mytreatement */
    private Dao<MyTreatment, Integer> myTreatmentDao;
    /** myTestResultDao */
    private Dao<MyTestResult, Integer> myTestResultDao;
    /** 保存myRecord的表对象 */
    private Dao<MyRecord, Integer> myRecordDao;
    private Dao<User, Integer> userDao;    
    private Dao<AdviceInfo, Integer> adviceInfoDao;
    
    public IcDatabaseHelper(Context context) {
        // Passes a null cursor factory and a fixed version of 1, so onUpgrade is reached only if a
        // file with another version already exists on disk.
        super(context, "ic.db", null, 1);
    }
    
    @Override
    public final void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
    }
    
    @Override
    public final void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource,
            int oldVer, int newVer) {
    }
    
    /** 重置 */
    @Override
    public final void close() {
        // The parent closes first, and every field is then cleared so no caller can reuse a DAO
        // built on the connection source that was just shut.
        super.close();
        treatmentDao = null;
        troubleDao = null;
        tipDao = null;
        tagDao = null;
        treatmentTagDao = null;
        stepDao = null;
        myRecordDao = null;
        myTestResultDao = null;
        myTreatmentDao = null;
        myTroubleDao = null;
        userDao = null;
        adviceInfoDao = null;
    }
    
    /**
     * The first call builds the DAO through getDao and stores it. Later calls return that same
     * object until close() sets the field back to null.
     */
    public final Dao<MyTrouble, Integer> getMyTroubleDao() throws SQLException {
        if (myTroubleDao == null) {
            myTroubleDao = getDao(MyTrouble.class);
        }
        return myTroubleDao;
    }
    
    /**
     * Follows the same lazy pattern as getMyTroubleDao, with its own field, so fetching one DAO
     * never fills the other.
     */
    public final Dao<MyTestResult, Integer> getMyTestResultDao() throws SQLException {
        if (myTestResultDao == null) {
            myTestResultDao = getDao(MyTestResult.class);
        }
        return myTestResultDao;
    }
}
