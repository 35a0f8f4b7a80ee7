/*
 * Holds seven string fields describing a retail entry, each set by the package-private constructor
 * exactly as given.
 */
package com.priritix.mobitrade;

class RetailData {
	
	String code,name,parentcode,address,regnom,isgroup,deleted;
	
	RetailData(String code, String name, String parentcode, String address,
			String regnom, String isgroup, String deleted) {
		this.code = code;
		this.name = name;
		this.parentcode = parentcode;
		this.address = address;
		this.regnom = regnom;
		this.isgroup = isgroup;
		this.deleted = deleted;
	}
}
