/*
 * Row model for table ZADVICEINFO that doubles as a Jackson binding: ORMLite maps each annotated
 * field to its column, and Jackson reads and writes the public fields under their Java names.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ZADVICEINFO")
public class AdviceInfo implements Serializable {
    private static final long serialVersionUID = 5188641766553948993L;

    /**
     * Assigned by the database on insert and skipped by Jackson, so parsed objects keep it null
     * until created.
     */
    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(columnName = "ZDESC")
    public String desc;
    @DatabaseField(columnName = "ZTYPE")
    public String type;
    @DatabaseField(columnName = "ZLINK")
    public String link;
    @DatabaseField(columnName = "ZTITLE")
    public String title;
}
