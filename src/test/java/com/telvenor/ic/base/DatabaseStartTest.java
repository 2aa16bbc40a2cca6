/*
 * Asserts what the application's start does with its database files. User rows in an older ic.db
 * are carried into the current database, and ic.db is then removed; an ic.db lacking a needed
 * table is left alone. An existing current database is kept, a missing one comes back with its
 * base rows, and onUpgrade empties base tables but keeps user ones. Data is made through the real
 * screens or the DAOs, then restart reruns the start from fresh singletons.
 */
package com.telvenor.ic.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.table.TableUtils;
import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.activity.ResultActivity;
import com.telvenor.ic.base.activity.TestActivity;
import com.telvenor.ic.base.database.IcDatabaseHelper;
import com.telvenor.ic.base.database.MainDatabaseHelper;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DatabaseStartTest extends AppHost {

    /**
     * Builds real user data through the screens, copies it into an ic.db in the older layout,
     * drops the current database and restarts, then checks that ids, links and the done record
     * survived and that the main screen lists the tasks.
     */
    @Test
    public void olderDatabaseIsCarriedOverAndMainScreenShowsItsTasks() throws Exception {
        // a user's data: a first self-test and a retest (which gives the tasks new ids), one task done today
        MainActivity main = selfTest(1, 4);
        // The main screen's right button opens the result screen, whose retest button opens the
        // test again.
        main.findViewById(R.id.btn_right).performClick();
        ResultActivity result = next(main);
        result.findViewById(R.id.btn_retest).performClick();
        // an hour on, so the same tags are not a repeated submit
        MyTrouble tested = app.database.myTroubleDao.queryForAll().get(0);
        tested.lastTestTime = new Date(System.currentTimeMillis() - 3600 * 1000L);
        app.database.myTroubleDao.update(tested);
        TestActivity retest = next(result);
        // the last ticked tags come ticked
        retest.findViewById(R.id.btn_submit).performClick();
        idle();
        // Treatment 101 is marked done today by a record dated with the application's today
        // string.
        MyTreatment done = app.database.myTreatmentDao.queryForEq("ZTREATMENTID", "101").get(0);
        MyRecord record = new MyRecord();
        record.doTime = new Date();
        record.dotimeStr = app.todayDate;
        record.myTreatment = done;
        app.database.myRecordDao.create(record);
        // Task ids in query order, compared after the restart to show the copy keeps the primary
        // keys and their order.
        List<Integer> taskIds = new ArrayList<Integer>();
        for (MyTreatment task : app.database.myTreatmentDao.queryForAll()) {
            taskIds.add(app.database.myTreatmentDao.extractId(task));
        }

        // ic.db in the older schema (the user tables only) holds that data; the current database is gone
        IcDatabaseHelper old = new IcDatabaseHelper(app);
        for (Class<?> table : new Class<?>[] {User.class, MyTrouble.class, MyTestResult.class, MyTreatment.class, MyRecord.class}) {
            TableUtils.createTable(old.getConnectionSource(), table);
        }
        old.close();
        SQLiteDatabase db = app.database.getWritableDatabase();
        // Attaching ic.db as old lets one connection copy each table with INSERT ... SELECT *,
        // which relies on both sides being built from the same model classes so the columns line
        // up.
        db.execSQL("ATTACH DATABASE ? AS old", new Object[] {app.getDatabasePath("ic.db").getPath()});
        for (String table : new String[] {"ZUSER", "ZMYTROUBLE", "ZMYTESTRESULT", "ZMYTREATMENT", "ZMYRECORD"}) {
            db.execSQL("INSERT INTO old." + table + " SELECT * FROM main." + table);
        }
        db.execSQL("DETACH DATABASE old");
        // Dropping the current database leaves ic.db as the only source for this start.
        restart(true);

        assertFalse(app.getDatabasePath("ic.db").exists());
        assertEquals(2, app.database.sosInfoDao.countOf());
        MyTrouble trouble = app.database.myTroubleDao.queryForAll().get(0);
        assertEquals("[1,4]", trouble.lasttags);
        List<MyTestResult> tests = app.database.myTestResultDao.queryForAll();
        assertEquals(2, tests.size());
        // The second test result is the retest and must point at the carried trouble row.
        assertEquals(app.database.myTroubleDao.extractId(trouble), app.database.myTroubleDao.extractId(tests.get(1).myTrouble));
        List<Integer> carried = new ArrayList<Integer>();
        for (MyTreatment task : app.database.myTreatmentDao.queryForAll()) {
            carried.add(app.database.myTreatmentDao.extractId(task));
            assertEquals(trouble.lasttags, task.myTrouble.lasttags);
        }
        assertEquals(taskIds, carried);
        assertEquals("101", app.database.myRecordDao.queryForAll().get(0).myTreatment.treatmentID);

        // the main screen shows the carried-over tasks, the done one marked, and starts no self-test
        shadowOf(app).clearNextStartedActivities();
        List<String> texts = texts(launch());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The done task's text must be followed by the done label, then the next task's period,
        // time and method.
        int first = texts.indexOf("按揉神门穴安神助眠");
        assertEquals(Arrays.asList("按揉神门穴安神助眠", "已完成", "晚间", "21:30", "睡前按揉安眠穴"),
                texts.subList(first, first + 5));
    }

    /**
     * A start with the current database present keeps its user row; a start without it gets an
     * empty trouble table plus the base rows, 2 sosInfo rows and 10 tags.
     */
    @Test
    public void startWithCurrentDatabaseKeepsItAndWithNoneCopiesTheBundledOne() throws Exception {
        MyTrouble trouble = new MyTrouble();
        trouble.troubleID = "1";
        app.database.myTroubleDao.create(trouble);
        restart(false);
        assertEquals(1, app.database.myTroubleDao.countOf());

        restart(true);
        assertEquals(0, app.database.myTroubleDao.countOf());
        assertEquals(2, app.database.sosInfoDao.countOf());
        assertEquals(10, app.database.tagDao.countOf());
    }

    /**
     * An ic.db holding only the trouble table cannot be carried over: the file stays, and the
     * start still fills the base tags.
     */
    @Test
    public void olderDatabaseThatCannotBeCarriedOverIsKept() throws Exception {
        // an ic.db without the test-result table
        IcDatabaseHelper old = new IcDatabaseHelper(app);
        TableUtils.createTable(old.getConnectionSource(), MyTrouble.class);
        old.close();
        restart(true);
        assertTrue(app.getDatabasePath("ic.db").exists());
        assertEquals(10, app.database.tagDao.countOf());
    }

    @Test
    public void upgradeRebuildsTheBaseTablesAndKeepsTheUserOnes() throws Exception {
        selfTest(1, 4);
        // Calls onUpgrade from version 2 to 3 directly on the open database; afterwards the tip,
        // treatment-tag and treatment tables are empty, while the self-test's trouble row remains.
        app.database.onUpgrade(app.database.getWritableDatabase(), app.database.getConnectionSource(), 2, 3);
        assertEquals(0, app.database.tipDao.countOf());
        assertEquals(0, app.database.treatmentTagDao.countOf());
        assertEquals(0, app.database.treatmentDao.countOf());
        assertEquals(1, app.database.myTroubleDao.countOf());
    }

    /**
     * The application's start again, after the helper was closed (getInstance builds a new one)
     * and the settings' singleton reset; without the current database if asked.
     */
    private void restart(boolean dropCurrent) throws Exception {
        MainDatabaseHelper.getInstance(app).close();
        Field field = SharedConfig.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        if (dropCurrent) {
            // The DataBaseName string names the current database file; deleting it sends onCreate
            // down the path for a missing database.
            app.deleteDatabase(app.getString(R.string.DataBaseName));
        }
        // Runs the application's start again on the same application object rather than on a new
        // one.
        app.onCreate();
    }
}
