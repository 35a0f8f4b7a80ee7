/*
 * Pairs a document id with a status value, set only by the constructor.
 */
package com.priritix.mobitrade;

public class ExStatusData {
	int docid;
	int docstatus;

	ExStatusData(int id, int st) {
		docid = id;
		docstatus = st;
	}
}
