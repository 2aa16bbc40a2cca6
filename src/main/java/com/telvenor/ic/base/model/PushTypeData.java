/*
 * Holds the JSON body of a push message; XiaoMiPushReceiver copies its three fields into
 * launch-intent extras of the same names.
 */
package com.telvenor.ic.base.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PushTypeData implements Serializable {
    private static final long serialVersionUID = 6497696697907417610L;
    @JsonProperty(value = "type")
    public String type;
    @JsonProperty(value = "contentId")
    public String contentId;
    @JsonProperty(value = "link")
    public String link;
}
