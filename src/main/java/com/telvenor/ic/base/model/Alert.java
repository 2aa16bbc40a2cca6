/*
 * Carries one alert as a JSON object that Jackson reads or writes, and it can also travel through
 * Java serialization.
 */
package com.telvenor.ic.base.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Alert implements Serializable {

    private static final long serialVersionUID = -3994029289389431942L;
    /**
     * Each key constant is the exact JSON name its field maps to, so changing a constant's value
     * changes the wire format.
     */
    public static final String TITLE = "title";
    public static final String CONTENT = "content";
    public static final String LINK = "link";
    public static final String TYPE = "type";
    public static final String ICON= "icon";
    public static final String ID = "id";
    @JsonProperty(value = TITLE)
    public String title;
    @JsonProperty(value = CONTENT)
    public String content;
    @JsonProperty(value = LINK)
    public String link;
    @JsonProperty(value = TYPE)
    public String type;
    @JsonProperty(value = ICON)
    public String icon;
    @JsonProperty(value = ID)
    public String id;
    
}
