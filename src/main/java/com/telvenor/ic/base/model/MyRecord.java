/*
 * Maps one row of the ZMYRECORD table through ORMLite; each row belongs to one MyTreatment, and
 * these rows fill that treatment's lazy myRecords collection.
 */
package com.telvenor.ic.base.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "ZMYRECORD")
public class MyRecord implements Serializable {

    private static final long serialVersionUID = -4201399447070553020L;
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(columnName = "ZDOTIME", dataType = DataType.DATE)
    public Date doTime;
    @DatabaseField(columnName = "ZDOTIMESTR")
    public String dotimeStr;
    @DatabaseField(columnName = "ZSHARED")
    public int shared;
    @DatabaseField(columnName = "ZSTATUS")
    public int status = -1;
    /**
     * With foreignAutoRefresh, ORMLite loads the whole MyTreatment along with this row, not just
     * its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public MyTreatment myTreatment;
}
