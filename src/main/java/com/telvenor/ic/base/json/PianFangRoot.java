/*
 * Top-level JSON wrapper whose field name pianfang is the key Jackson binds to the PianFang array.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

/**
 * 偏方根节点
 */
public class PianFangRoot implements Serializable {

    private static final long serialVersionUID = -8328879826657005103L;

    public PianFang[] pianfang;
}
