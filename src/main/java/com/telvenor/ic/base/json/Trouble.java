/*
 * ORMLite row for table ZTROUBLE, unique by troubleID, that owns Tag and Treatment rows through
 * their trouble foreign keys. tags and type come from JSON only, while _tags and _treatments are
 * lazy DAO-side collections hidden from JSON, so the two tag lists are filled by different paths
 * and neither fills the other.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 症状
 */
@DatabaseTable(tableName = "ZTROUBLE")
public class Trouble implements Serializable {

    private static final long serialVersionUID = 4692335575239385245L;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(columnName = "ZNAME")
    public String troubleName;
    @DatabaseField(columnName = "ZTROUBLEID",uniqueIndex = true)
    public String troubleID;
    @DatabaseField(columnName = "ZEXPLANATION")
    public String explanation;
    @DatabaseField(columnName = "ZWARNING")
    public String warning;

    public Tag[] tags;

    @JsonIgnore
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Tag> _tags;

    @JsonIgnore
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Treatment> _treatments;

    public Types[] type;

}
