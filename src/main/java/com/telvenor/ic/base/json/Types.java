/*
 * JSON-only entry of Trouble.type, holding two strings and no table mapping.
 */
package com.telvenor.ic.base.json;

import java.io.Serializable;

public class Types implements Serializable{

	private static final long serialVersionUID = 1975634217761900924L;
	public String distype;
    public String typeexp;
}
