/*
 * ORMLite row for table ZTREATMENT belonging to a Trouble, with lazy reverse collections of its
 * Step and Treatment_Tag rows, and at the same time a Jackson binding. feedback, step, sos,
 * useFlag and troubleName have no column, so they exist only in JSON or memory, and rejieqi is
 * neither stored nor in JSON. getScoreFor ranks a treatment against a set of tag IDs by summing
 * the levels of its matching tag links.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

/**
 * 方法
 */
@DatabaseTable(tableName = "ZTREATMENT")
public class Treatment implements Serializable {
    private static final long serialVersionUID = 8135161955085366486L;


    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "ZTREATMENTID", uniqueIndex = true)
    public String treatmentID;

    @DatabaseField(columnName = "ZTREATMENTNAME")
    public String methodName;

    @DatabaseField(columnName = "ZTOOLS")
    public String tools;

    @DatabaseField(columnName = "ZKNOWLEDGE")
    public String theory;

    @DatabaseField(columnName = "ZTOTALTIME")
    public String contime;

    @DatabaseField(columnName = "ZNOTES")
    public String attention;

    @DatabaseField(columnName = "ZPROFF")
    public String verified;

    @DatabaseField(columnName = "ZTYPE")
    public String type;

    @DatabaseField(columnName = "ZREFERENCE")
    public String ref;

    @DatabaseField(columnName = "ZTROUBLEID")
    public String troubleId;

    @DatabaseField(columnName = "ZPID")
    public String pid;

    @JsonIgnore
    @DatabaseField(columnName = "ZSELECTEDCOUNT")
    public int selectedCount;

    @DatabaseField(columnName = "ZISNIGHTTASK")
    public int isNightTask;

    /**
     * SERIALIZABLE stores each of these String arrays as one Java-serialized blob rather than as
     * separate rows.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "ZCHECKPOINTS")
    public String[] checkpoint;

    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "ZPOINTS")
    public String[] point;

    @DatabaseField(dataType = DataType.SERIALIZABLE, columnName = "ZRECOMMENDTIMES")
    public String[] doTime;

    @JsonIgnore
    @DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true)
    public Trouble trouble;

    public Feedback[] feedback;

    @JsonIgnore
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Step> steps;

    public Step[] step;


    public String[] sos;

    @JsonIgnore
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Treatment_Tag> tags;

    /**
     * 可以使用
     */
    public boolean useFlag;

    @JsonIgnore
    public String[] rejieqi;

    public String troubleName;

    /**
     * 累加标签ID在列表中的各标签等级
     */
    public int getScoreFor(List<Integer> list) {
        int score = 0;
        // Iterating the lazy tags collection queries the database; tags is null on a Treatment
        // parsed from JSON, and then this loop throws NullPointerException.
        for (Treatment_Tag treatmentTag : tags) {
            // contains boxes tagID to Integer and compares by value, so each link row adds its
            // level once whatever duplicates list holds; e.g. links (tag 3, level 2) and (tag 5,
            // level 4) with list [5, 7] give 4.
            score =list.contains(treatmentTag.tagID)? score + treatmentTag.level:score;
        }
        return score;
    }
}
