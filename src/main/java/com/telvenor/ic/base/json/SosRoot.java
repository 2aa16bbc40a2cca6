/*
 * JSON wrapper pairing a troubleID with its SosInfo array under the key sos; it has no table
 * mapping.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class SosRoot implements Serializable {

    private static final long serialVersionUID = -2378259752934566144L;

    public String troubleID;

    public SosInfo[] sos;
}
