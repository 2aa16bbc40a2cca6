/*
 * JSON wrapper whose capitalised field Tips is the key Jackson binds to the Tip array.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class TipRoot implements Serializable{
    private static final long serialVersionUID = -8580638044949081596L;

    public Tip[] Tips;
}
