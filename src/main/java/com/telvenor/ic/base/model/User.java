/*
 * Maps a row of ZUSER through ORMLite and is the row that MyTrouble rows point to through their
 * user column; those troubles load lazily via myTroubles.
 */
package com.telvenor.ic.base.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = "ZUSER")
public class User implements Serializable {

    private static final long serialVersionUID = -143380626972973739L;

    /**
     * Assigned by the database on insert and null until then.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "ZLASTACTIVEDATE")
    public String lastActiveDate;
    @DatabaseField(columnName = "ZTAGIDS")
    public String tagIDs;
    @DatabaseField(columnName = "ZDISEASES")
    public String diseases;
    @DatabaseField(columnName = "ZJOBS")
    public String jobs;
    /**
     * New instances start at -1 until a status is set.
     */
    @DatabaseField(columnName = "ZSTATUS")
    public int status = -1;
    @DatabaseField(columnName = "ZSUID")
    public int suid;
    @DatabaseField(columnName = "ZUDID")
    public String udid;
    @DatabaseField(columnName = "ZCREATETIME", dataType = DataType.DATE)
    public Date createTime;
    @ForeignCollectionField(eager = false)
    public ForeignCollection<MyTrouble> myTroubles;

    /**
     * Not a database column: a per-instance yyyyMMdd formatter, carried along when the object is
     * Java-serialized.
     */
    public SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    @DatabaseField(columnName = "ZSTOPNOTIFICATION")
    public int stopNotification;
    @DatabaseField(columnName = "ZPHOTO")
    public String photo;
}
