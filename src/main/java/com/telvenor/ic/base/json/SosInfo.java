/*
 * ORMLite row for table SOSTREATMENT that Jackson also fills from JSON; its generated id is hidden
 * from JSON and set by the database on insert.
 */
package com.telvenor.ic.base.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "SOSTREATMENT")
public class SosInfo implements Serializable {

    private static final long serialVersionUID = -527589945376075550L;

    @JsonIgnore
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "SOSTREATMENTNAME")
    public String name;

    /**
     * SERIALIZABLE stores the whole SosMethod array as one Java-serialized blob, so changing
     * SosMethod's fields can stop existing rows from being read back.
     */
    @DatabaseField(columnName = "SOSMETHOD",dataType = DataType.SERIALIZABLE)
    public SosMethod[] method;

    @DatabaseField(columnName = "SOSTREATMENTEXPLAIN")
    public String explain;


}
