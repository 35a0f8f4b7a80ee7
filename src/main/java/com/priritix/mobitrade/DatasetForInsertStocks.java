/*
 * Carries one stock record of goodscode, skladcode, ostatok and reserv values, filled only by the
 * constructor.
 */
package com.priritix.mobitrade;

public class DatasetForInsertStocks {
	String goodscode;
	String skladcode;
	double ostatok;
	double reserv;
	DatasetForInsertStocks(String goodscode, String skladcode, double ostatok,	double reserv){
		this.goodscode=goodscode;
		this.skladcode=skladcode;
		this.ostatok=ostatok;
		this.reserv=reserv;
	}
}
