/*
 * ORMLite link row for table ZTREATMENT_TAGS joining a Treatment and a Tag with a level;
 * Treatment.tags collects these through the treatment foreign key, and getScoreFor reads tagID and
 * level.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ZTREATMENT_TAGS")
public class Treatment_Tag implements Serializable {

    private static final long serialVersionUID = 1648808995743164052L;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;

    @JsonProperty("id")
    @DatabaseField(columnName = "ZID")
    public String _id;

    /**
     * Both foreign fields auto-create: persisting a link whose Treatment or Tag has no id yet
     * inserts that object first.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, canBeNull = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public Treatment treatment;

    @DatabaseField(columnName = "ZTREATMENTID")
    public String treatmentID;

    @JsonIgnore
    @DatabaseField(foreign = true, foreignAutoCreate = true, canBeNull = true, foreignAutoRefresh = true)
    public Tag tag;

    @DatabaseField(columnName = "ZTAGID")
    public int tagID;

    @DatabaseField(columnName = "ZLEVEL")
    public int level;
}
