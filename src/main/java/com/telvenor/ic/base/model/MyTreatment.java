/*
 * Maps a row of ZMYTREATMENT through ORMLite, linking a Treatment row and a MyTrouble row and
 * owning MyRecord rows. Both foreign parents are loaded whole when this row is read, while the
 * records are fetched only when the collection is used.
 */
package com.telvenor.ic.base.model;

import com.telvenor.ic.base.json.Treatment;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ZMYTREATMENT")
public class MyTreatment implements Serializable {

    private static final long serialVersionUID = -3139336236617704681L;
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(columnName = "ZTREATMENTID")
    public String treatmentID;
    @DatabaseField(columnName = "ZBEGINDATE")
    public String beginDate;
    @DatabaseField(columnName = "ZENDDATE")
    public String endDate;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Treatment treatment;
    @DatabaseField(columnName = "ZTAGIDS")
    public String tagIDs;
    @DatabaseField(columnName = "ZRESULT")
    public String result;
    @DatabaseField(columnName = "ZSTOPREASON")
    public String stopReason;
    /**
     * AlarmReceiver posts a reminder for this treatment only while this value is 0.
     */
    @DatabaseField(columnName = "ZSTOPNOTIFICATION", defaultValue = "0")
    public int stopNotification;
    @DatabaseField(columnName = "ZDOCOUNT")
    public int doCount;
    @DatabaseField(columnName = "ZDOTIME")
    public String doTime;
    /**
     * Lazy: each iteration runs a query over the ZMYRECORD rows whose myTreatment points at this
     * row.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<MyRecord> myRecords;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public MyTrouble myTrouble;
}
