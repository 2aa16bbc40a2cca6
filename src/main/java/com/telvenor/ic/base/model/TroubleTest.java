/*
 * Plain serializable holder for one test item; it has no ORM or JSON annotations, so neither layer
 * maps it.
 */
package com.telvenor.ic.base.model;

import java.io.Serializable;

public class TroubleTest implements Serializable {
    private static final long serialVersionUID = 3174026003523669718L;
    public int orderID;
    public int tagID;
    public double score;
    public String tag;
    public String explain;
    public boolean checked;
    public String troubleID;
}
