/*
 * JSON-only entry nested in Feedback.options; it has no table mapping, so it lives only in parsed
 * data.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class Option implements Serializable{

    private static final long serialVersionUID = -4273139059453360022L;

    public String content;

    public String proposal;

    public String optionExplain;
}
