/*
 * Pairs a table name with an item code, both set at construction.
 */
package com.priritix.mobitrade;

public class ConfirmData {
	String code;
	String table;
	ConfirmData(String table, String itemCode){
		this.table=table;
		this.code=itemCode;
	}
}
