/*
 * JSON wrapper holding a single Trouble under the key Trouble, not an array.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class TroubleRoot implements Serializable {
    private static final long serialVersionUID = -8580638044949081596L;
    public Trouble Trouble;
}
