/*
 * ORMLite row for table ZYAOSHAN that Jackson also fills from JSON, with YaoShanRoot.yaoshan
 * carrying arrays of these. troubleId is a plain text column, not a foreign key, so no link to
 * Trouble is enforced or loaded.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ZYAOSHAN")
public class YaoShan implements Serializable {
    private static final long serialVersionUID = -4984987651892947148L;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;

    /**
     * Bound to JSON key id; the private id field is the database key and is ignored by Jackson, so
     * the two don't clash.
     */
    @DatabaseField(columnName = "ZYAOSHANID")
    @JsonProperty("id")
    public String yaoShanId;

    @DatabaseField(columnName = "ZTROUBLEID")
    public String troubleId;

    @DatabaseField(columnName = "ZNAME")
    public String name;

    @DatabaseField(columnName = "ZSHICAI")
    public String shicai;

    @DatabaseField(columnName = "ZEFFECT")
    public String effect;

    @DatabaseField(columnName = "ZCONTIME")
    public String contime;

    @DatabaseField(columnName = "ZMETHOD")
    public String method;

    @DatabaseField(columnName = "ZNOTICE")
    public String notice;

    @DatabaseField(columnName = "ZTYPE")
    public String type;

    @DatabaseField(columnName = "ZREF")
    public String ref;
}
