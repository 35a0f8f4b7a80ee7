/*
 * Holds one row of the plan list: either a data row with its figures or, when tname is non-empty,
 * a territory header row.
 */
package com.priritix.mobitrade;

public class PlanData
{
	String groupOfPlan;

	String edPlana;

	double planKolichestvo;
	double planUpakovki;
	double planSumma;
	double planPlan;
	double planVypolneniye;
	double planDoPlana;
	double planVDen;
	boolean planMark;

	String tname;

	/**
	 * The numeric parameters are double, so the long values read from the cursor are widened on
	 * the way in.
	 */
	PlanData(String gr, String ed, double plkol, double plupk, double plsum, double plpln, double plvyp, double pldop, double plvdn, boolean pltoo, String tn)
	{
		groupOfPlan = gr;
		edPlana = ed;

		planKolichestvo = plkol;
		planUpakovki = plupk;
		planSumma = plsum;
		planPlan = plpln;
		planVypolneniye = plvyp;
		planDoPlana = pldop;
		planVDen = plvdn;
		planMark = pltoo;

		tname = tn;
	}
}
