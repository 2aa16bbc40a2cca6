/*
 * Maps a row of ZMYTROUBLE through ORMLite, sitting between a User and that trouble's test results
 * and treatments. The user link stores only the id, and both child collections are lazy, so
 * reading a trouble runs no queries for them until they are iterated.
 */
package com.telvenor.ic.base.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "ZMYTROUBLE")
public class MyTrouble implements Serializable {
    private static final long serialVersionUID = 1573476723331026083L;
    @DatabaseField(generatedId = true)
    private Integer id;
    /**
     * Unlike the other columns here, this name has no Z prefix, so queries must use "LASTTESTTIME"
     * as written.
     */
    @DatabaseField(columnName = "LASTTESTTIME", dataType = DataType.DATE)
    public Date lastTestTime;
    @DatabaseField(columnName = "ZTROUBLEID")
    public String troubleID;
    @DatabaseField(columnName = "ZLASTACTIVEDATE")
    public String lastActiveDate;
    @DatabaseField(columnName = "ZSTATUS")
    public int status = -1;
    @DatabaseField(columnName = "ZTRAIL")
    public int trail;
    @DatabaseField(columnName = "ZSTOPNOTIFICATION")
    public int stopNotification;
    /**
     * Only the id is set on load; refresh the user through its DAO to read the other fields.
     */
    @DatabaseField(foreign = true)
    public User user;
    @DatabaseField(columnName = "ZADDTIME")
    public Date addTime;
    @ForeignCollectionField(eager = false)
    public ForeignCollection<MyTestResult> testResults;
    @ForeignCollectionField(eager = false)
    public ForeignCollection<MyTreatment> myTreatments;
    @DatabaseField(columnName = "ZLASTSCORE")
    public int lastscore;
    @DatabaseField(columnName = "ZLASTTAGS")
    public String lasttags;
    @DatabaseField(columnName = "ZDAYS",defaultValue = "0")
    public int days;
    @DatabaseField(columnName = "ZCONTINUEDATS")
    public int continueDays;
}
