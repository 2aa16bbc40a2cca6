/*
 * ORMLite row for table ZTAG owned by a Trouble through a foreign key, which lets Trouble._tags
 * collect it; terminology has no column, so it exists only in JSON and memory.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ZTAG")
public class Tag implements Serializable{
    private static final long serialVersionUID = 5857698184184558381L;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;
    /**
     * Unique index: inserting a second row with the same tagID fails.
     */
    @DatabaseField(columnName = "ZTAGID",uniqueIndex = true)
    public int tagID;
    @DatabaseField(columnName = "ZTAGNAME")
    public String tag;
    @DatabaseField(columnName = "ZPROPERTY")
    public String property;
    @DatabaseField(columnName = "ZSCORE")
    public double score;
    @DatabaseField(columnName = "ZEXPLANATION")
    public String explain;
    @DatabaseField(columnName = "ZORDER")
    public int orderId;
    @DatabaseField(columnName = "ZTYPE")
    public int type;
    @DatabaseField(columnName = "ZSHORTTAG")
    public String shortTag;

    public String terminology;

    /**
     * Not null and without auto-refresh, so a queried Tag carries a Trouble with only its id set.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, canBeNull = false)
    public Trouble trouble;
}
