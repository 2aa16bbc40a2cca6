/*
 * JSON wrapper whose field yaoshan is the key Jackson binds to the YaoShan array.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class YaoShanRoot implements Serializable{

    private static final long serialVersionUID = -1288049090980633854L;

    public YaoShan[] yaoshan ;
}
