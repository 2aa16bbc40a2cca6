/*
 * Minimal JSON response binding that carries only the status string and has no table mapping.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

/**
 * 返回的最基本数据
 */
public class RequestResult implements Serializable {

    private static final long serialVersionUID = 6752787752172355674L;

    public String status;

}
