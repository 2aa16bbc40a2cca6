/*
 * JSON wrapper whose field TreatmentTags is the key Jackson binds to the Treatment_Tag array.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class Treatment_TagRoot implements Serializable{

    private static final long serialVersionUID = 8484981875851526878L;

    public Treatment_Tag[] TreatmentTags ;
}
