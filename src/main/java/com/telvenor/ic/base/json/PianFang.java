/*
 * ORMLite row for table ZPIANFANG that Jackson also fills from JSON, with every domain field a
 * String stored under the column named in its annotation. PianFangRoot.pianfang carries arrays of
 * these for JSON binding. troubleId is a plain text column rather than a foreign key, so ORMLite
 * neither enforces nor loads a link to Trouble, and matching it to Trouble.troubleID is left to
 * queries.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 偏方
 */
@DatabaseTable(tableName = "ZPIANFANG")
public class PianFang implements Serializable {

    private static final long serialVersionUID = 9106023015410435789L;

    /**
     * Generated on insert and skipped by Jackson.
     */
    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "ZPFID")
    public String pfid;

    @DatabaseField(columnName = "ZTROUBLEID")
    public String troubleId;

    @DatabaseField(columnName = "ZPFNAME")
    public String pfname;

    @DatabaseField(columnName = "ZPEILIAO")
    public String peiliao;

    @DatabaseField(columnName = "ZVERIFIED")
    public String verified;

    @DatabaseField(columnName = "ZXUEWEI")
    public String xuewei;

    @DatabaseField(columnName = "ZZHUNBEI")
    public String zhunbei;

    @DatabaseField(columnName = "ZZUOFA")
    public String zuofa;

    @DatabaseField(columnName = "ZZHULIAO")
    public String zhuliao;

    @DatabaseField(columnName = "ZREF")
    public String ref;

    @DatabaseField(columnName = "ZGONGXIAO")
    public String gongxiao;

    @DatabaseField(columnName = "ZJINJI")
    public String jinji;

    @DatabaseField(columnName = "ZGONGXIAOBIAOQIAN")
    public String gongxiaobiaoqian;
}
