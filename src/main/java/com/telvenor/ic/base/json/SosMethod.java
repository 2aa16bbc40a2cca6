/*
 * Element of SosInfo.method; because that array is Java-serialized into a single column, this
 * class's fields and serialVersionUID decide whether stored rows can be read.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class SosMethod implements Serializable {

    private static final long serialVersionUID = -3701357517256258227L;

    public String ID;

    public String name;

    public String type;

    public int score;

    public int total;

    public float difficulty;

    public float improvement;

}
