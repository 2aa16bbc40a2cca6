/*
 * Pairs a Banner with an Alert under the JSON keys "banner" and "alert"; if a key is absent from
 * the input, its field stays null.
 */
package com.telvenor.ic.base.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BannerResult implements Serializable {

    private static final long serialVersionUID = -9178466704731941358L;
    public static final String BANNER = "banner";
    public static final String ALERT = "alert";
    @JsonProperty(value = BANNER)
    public Banner banner;
    @JsonProperty(value = ALERT)
    public Alert alert;
}
