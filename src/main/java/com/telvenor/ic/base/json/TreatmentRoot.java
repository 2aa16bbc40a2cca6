/*
 * JSON wrapper whose field Treatment is the key Jackson binds to the Treatment array.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class TreatmentRoot implements Serializable{
    private static final long serialVersionUID = 1605993322082494568L;

    public Treatment[] Treatment;
}
