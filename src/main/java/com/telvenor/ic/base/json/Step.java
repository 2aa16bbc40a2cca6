/*
 * ORMLite row for table ZTREATMENTSTEP, each belonging to one Treatment through a foreign key;
 * Treatment.steps is the reverse collection ORMLite builds from that key. Jackson fills the other
 * public fields from JSON, for example inside Treatment.step.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ZTREATMENTSTEP")
public class Step implements Serializable {

    private static final long serialVersionUID = 9085140806395022354L;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "ZSTEPID")
    public String stepID;

    @DatabaseField(columnName = "ZNAME")
    public String name;

    @DatabaseField(columnName = "ZEXPLANATION")
    public String explain;

    /**
     * Ignored by Jackson yet declared not null, so a Step parsed from JSON must have its Treatment
     * assigned before it is created; foreignAutoRefresh loads the full Treatment on each query.
     */
    @JsonIgnore
    @DatabaseField(foreign = true, canBeNull = false,foreignAutoRefresh = true)
    public Treatment treatment;

    @DatabaseField(columnName = "ZORDER")
    public int order;

    @DatabaseField(columnName = "ZCONTENT")
    public String content;

    @DatabaseField(columnName = "ZIMAGEPATH")
    public String img;

    @DatabaseField(columnName = "ZTIMES")
    public int times;

    @DatabaseField(columnName = "ZMERIDIAN")
    public String meridian;

    @DatabaseField(columnName = "ZXUEWEI")
    public String xuewei;

    @DatabaseField(columnName = "ZDURATION")
    public int duration;
}
