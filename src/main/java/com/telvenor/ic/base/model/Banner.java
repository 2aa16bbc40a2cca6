/*
 * Carries one banner entry as a JSON object mapped by Jackson, with its keys kept as public
 * constants.
 */
package com.telvenor.ic.base.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Banner implements Serializable {

    private static final long serialVersionUID = 6903810937890670532L;
    /**
     * Renaming a constant's value renames the JSON key for its field.
     */
    public static final String IMG = "img";
    public static final String LINK = "link";
    public static final String TYPE = "type";
    @JsonProperty(value = IMG)
    public String img;
    @JsonProperty(value = LINK)
    public String link;
    @JsonProperty(value = TYPE)
    public String type;
}
