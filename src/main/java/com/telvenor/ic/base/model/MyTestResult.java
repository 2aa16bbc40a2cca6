/*
 * Maps a row of ZMYTESTRESULT through ORMLite, linked to the MyTrouble whose testResults
 * collection lists it.
 */
package com.telvenor.ic.base.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "ZMYTESTRESULT")
public class MyTestResult implements Serializable {
    private static final long serialVersionUID = -3154231442534798531L;
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(columnName = "ZTESTTIME", dataType = DataType.DATE)
    public Date testTime;
    /**
     * DataType.SERIALIZABLE stores the string as Java-serialized bytes rather than as plain text.
     */
    @DatabaseField(columnName = "ZPROPERTYS", dataType = DataType.SERIALIZABLE)
    public String propertys;
    public List<String> treatments;
    @DatabaseField(columnName = "ZSCORE")
    public int score;
    @DatabaseField(columnName = "ZSTATUS")
    public int status = -1;
    @DatabaseField(columnName = "ZTAGID")
    public String tagIDs;
    @DatabaseField(foreign = true)
    public MyTrouble myTrouble;
}
