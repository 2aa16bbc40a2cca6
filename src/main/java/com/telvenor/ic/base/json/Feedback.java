/*
 * JSON-only holder with no table mapping; its options array nests Option entries, and arrays of it
 * sit in Treatment.feedback.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class Feedback implements Serializable {
    private static final long serialVersionUID = 6260044463233330852L;

    public String name;

    public String time;

    public String nameExplain;

    public Option[] options;
}
