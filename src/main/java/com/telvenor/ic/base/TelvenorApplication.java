/*
 * Sets up process-wide state when the app starts. It opens the main database helper, and if the
 * current database file is absent it installs the bundled database from assets. When an older
 * ic.db exists, it also copies user rows from that file into the new database. It lazily creates
 * shared services, a five-thread executor and a drawable cache. It passes low-memory callbacks on
 * to weakly held listeners and drops any that have been collected.
 */
package com.telvenor.ic.base;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvenor.ic.base.image.DrawableCache;
import com.telvenor.ic.base.database.IcDatabaseHelper;
import com.telvenor.ic.base.database.MainDatabaseHelper;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.util.MiPushHelper;
import com.telvenor.ic.base.util.TagUtils;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import guard.shell.loader.AppGuard;

/**
 * App实例
 */
public class TelvenorApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application's onCreate has run.
     */
    private static TelvenorApplication instance = null;
    private static final String logTag = TagUtils.buildTag(TelvenorApplication.class);

    /**
     * Created on the first getExecutor call and reused after that.
     */
    private ExecutorService executor;
    /**
     * Shared by every executor this class creates; the counter starts at 1, so threads are named
     * "Telvenor thread #1", "#2" and so on.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable runnable) {
            return new Thread(runnable, "Telvenor thread #" + counter.getAndIncrement());
        }
    };

    /**
     * Weak references keep a registered listener from being held alive by the application. Cleared
     * entries are removed in onLowMemory. The list is created near the end of onCreate, so
     * listeners can only be added after that point.
     */
    private ArrayList<WeakReference<LowMemoryListener>> lowMemoryListeners;
    public MainDatabaseHelper database;
    public String databaseName;
    /** Today's date as yyyyMMdd, set by MainActivity. */
    public String todayDate;

    private DrawableCache cacheManager;

    public static TelvenorApplication getInstance() {
        return instance;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so getInstance works for the rest of startup.
        instance = this;

        // 启动的时候，初始化数据库操作
        database = MainDatabaseHelper.getInstance(this);

        // The directory the helpers open, on a device and under the host alike.
        String path = getDatabasePath(getString(R.string.DataBaseName)).getPath();
        // The file name comes from the DataBaseName string resource. Whether that file exists
        // decides between leaving it alone and installing the bundled copy.
        File dbFile = new File(path);
        // An existing current-version database is opened read-only and closed again; the
        // version and the configured version are read but not compared, so this branch leaves the
        // file unchanged.
        if (dbFile.exists())
        {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            db.getVersion();

            db.close();

            Integer.valueOf(getString(R.string.DataBaseVersion)).intValue();
        }
        else
        {

            // ic.db is the older database file name, and its presence selects the path that copies
            // user data over.
            path = getDatabasePath("ic.db").getPath();
            File oldDbFile = new File(path);
            if (oldDbFile.exists())
            {
                IcDatabaseHelper oldDb = new IcDatabaseHelper(this);
                // Opening and closing the new helper's writable database creates the database file
                // and its directory. This step has to come first, because FileOutputStream in
                // copyDatabaseFromAssets needs that directory to exist. The copy then overwrites
                // the file with the bundled one.
                database.getWritableDatabase().close();
                copyDatabaseFromAssets();

                // This becomes true only if all four tables are copied without an SQLException.
                // Only then is the old file deleted.
                boolean carriedOver = false;
                try {
                    // The order is test results, treatments, troubles and then records. Records
                    // point at treatments through myTreatment_id, and treatments point at troubles
                    // through myTrouble_id.
                    Dao<MyTestResult, Integer> myTestResultDaoOld = oldDb.getMyTestResultDao();
                    Dao<MyTestResult, Integer> myTestResultDaoNew = database.getMyTestResultDao();

                    for (MyTestResult temp : myTestResultDaoOld.queryForAll())
                    {
                        myTestResultDaoNew.create(temp);
                    }

                    // Treatment rows are copied column by column with their id included. This
                    // keeps the myTreatment_id values in the records copied below pointing at the
                    // same rows.
                    Cursor myTreatment = oldDb.getWritableDatabase().query("ZMYTREATMENT", null, null, null, null, null, "id");

                    SQLiteDatabase newDb = database.getWritableDatabase();

                    // If the query returns no cursor, this table is skipped and the copy goes on.
                    if (myTreatment != null) {
                        while (myTreatment.moveToNext()) {
                            ContentValues values = new ContentValues();
                            values.put("id", myTreatment.getInt(myTreatment.getColumnIndex("id")));
                            values.put("ZBEGINDATE", myTreatment.getString(myTreatment.getColumnIndex("ZBEGINDATE")));
                            values.put("ZTREATMENTID", myTreatment.getString(myTreatment.getColumnIndex("ZTREATMENTID")));
                            values.put("ZDOTIME", myTreatment.getString(myTreatment.getColumnIndex("ZDOTIME")));
                            values.put("ZENDDATE", myTreatment.getString(myTreatment.getColumnIndex("ZENDDATE")));
                            values.put("ZRESULT", myTreatment.getString(myTreatment.getColumnIndex("ZRESULT")));
                            values.put("ZSTOPREASON", myTreatment.getString(myTreatment.getColumnIndex("ZSTOPREASON")));
                            values.put("ZTAGIDS", myTreatment.getString(myTreatment.getColumnIndex("ZTAGIDS")));
                            values.put("ZSTOPNOTIFICATION", myTreatment.getInt(myTreatment.getColumnIndex("ZSTOPNOTIFICATION")));
                            values.put("ZDOCOUNT", myTreatment.getInt(myTreatment.getColumnIndex("ZDOCOUNT")));
                            values.put("myTrouble_id", myTreatment.getInt(myTreatment.getColumnIndex("myTrouble_id")));
                            values.put("treatment_id", myTreatment.getInt(myTreatment.getColumnIndex("treatment_id")));
                            // SQLiteDatabase.insert reports a failed row by returning -1 instead
                            // of throwing. A rejected row therefore does not stop the loop or
                            // affect carriedOver.
                            newDb.insert("ZMYTREATMENT", null, values);
                        }
                        myTreatment.close();
                    }


                    Dao<MyTrouble, Integer> myTroubleDaoOld = oldDb.getMyTroubleDao();
                    Dao<MyTrouble, Integer> myTroubleDaoNew = database.getMyTroubleDao();

                    for (MyTrouble temp : myTroubleDaoOld.queryForAll())
                    {
                        myTroubleDaoNew.create(temp);
                    }


                    // Record rows are copied without an id column, so the new database gives them
                    // fresh ids. Only their link to a treatment is kept.
                    Cursor myRecord = oldDb.getWritableDatabase().query("ZMYRECORD", null, null, null, null, null, "id");

                    if (myRecord != null) {
                        while (myRecord.moveToNext()) {
                            ContentValues values = new ContentValues();
                            values.put("ZDOTIME", myRecord.getString(myRecord.getColumnIndex("ZDOTIME")));
                            values.put("ZDOTIMESTR", myRecord.getString(myRecord.getColumnIndex("ZDOTIMESTR")));
                            values.put("ZSHARED", myRecord.getInt(myRecord.getColumnIndex("ZSHARED")));
                            values.put("ZSTATUS", myRecord.getInt(myRecord.getColumnIndex("ZSTATUS")));
                            values.put("myTreatment_id", myRecord.getInt(myRecord.getColumnIndex("myTreatment_id")));
                            newDb.insert("ZMYRECORD", null, values);
                        }
                        myRecord.close();
                    }
                    // Reached only after all four copies have finished.
                    carriedOver = true;
                } catch (SQLException e) {
                    // errors are ignored
                }

                // The old database is closed before its file is deleted.
                oldDb.getWritableDatabase().close();
                // kept when the carry-over failed, so its user data is not lost
                if (carriedOver) {
                    oldDbFile.delete();
                }
            }
            else
            {
                // With no database file of any version, the same create-then-overwrite order
                // installs the bundled database.
                database.getWritableDatabase().close();
                copyDatabaseFromAssets();

            }
        }

        lowMemoryListeners = new ArrayList<WeakReference<LowMemoryListener>>();

        MiPushHelper.initMiPush(this);

    }

    /**
     * Copies the asset named by DataBaseName byte for byte over the file at the database path, in
     * chunks of up to 4096 bytes. For example, a 10000-byte asset is written as 4096, 4096 and
     * 1808 bytes. The loop stops when read returns -1 at the end of the stream.
     */
    private void copyDatabaseFromAssets() {
        // Open your local db as the input stream
        try {
            String fileName = getString(R.string.DataBaseName);
            InputStream myInput = getAssets().open(fileName);

            // Path to the just created empty db
            String outFileName = getDatabasePath(fileName).getPath();

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[4096];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();
        } catch (IOException e) {
            // errors are ignored
        }
    }

    /**
     * A fixed pool of five threads, all named by the shared threadFactory. Every later call
     * returns the same pool.
     */
    public final ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(5, threadFactory);
        }
        return executor;
    }

    /**
     * The cache is created on first use with the application as its context, and then shared.
     */
    public final DrawableCache getCacheManager() {
        if (cacheManager == null) {
            cacheManager = new DrawableCache(this);
        }
        return cacheManager;
    }

    /**
     * Null is ignored. There is no duplicate check, so a listener added twice is called twice.
     */
    public final void addLowMemoryListener(LowMemoryListener object) {
        if (object == null) {
            return;
        }
        lowMemoryListeners.add(new WeakReference<LowMemoryListener>(object));
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // The index moves forward only when an entry is kept, because remove shifts the next entry
        // into slot i. For example, with entries [a, cleared, b]: a is called at i=0, the cleared
        // entry is removed at i=1, and b then sits at index 1 and is called next.
        int i = 0;
        while (i < lowMemoryListeners.size()) {
            WeakReference<LowMemoryListener> ref = lowMemoryListeners.get(i);
            LowMemoryListener listener = ref.get();
            if (listener == null) {
                lowMemoryListeners.remove(i);
            } else {
                listener.onLowMemory();
                i++;
            }
        }
    }

    /**
     * Listeners register through addLowMemoryListener and are called in the order they were added.
     */
    public interface LowMemoryListener {

        void onLowMemory();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs inside attachBaseContext, after the base context is set and before onCreate.
        AppGuard.attach(this);
    }

}
