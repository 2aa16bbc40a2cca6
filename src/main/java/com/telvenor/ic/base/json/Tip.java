/*
 * ORMLite row for table ZTIPS that Jackson also fills from JSON. troubleID, tagId and treatmentID
 * are plain columns, not foreign keys, so ORMLite neither checks them nor loads the related
 * Trouble, Tag or Treatment; TipRoot.Tips carries arrays of these.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ZTIPS")
public class Tip implements Serializable {
    private static final long serialVersionUID = -5213982600993397089L;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(columnName = "ZTROUBLEID")
    public String troubleID;
    @DatabaseField(columnName = "ZTAG")
    public String tag;
    @DatabaseField(columnName = "ZTAGID")
    public int tagId;
    @DatabaseField(columnName = "ZTREATMENTID")
    public String treatmentID;
    @DatabaseField(columnName = "ZTIPSID")
    public String tipsID;
    @DatabaseField(columnName = "ZTIP")
    public String tip;
}
