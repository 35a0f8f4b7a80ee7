/*
 * Plain holder for one debts list row; mode tells DebtsCatalogAdapter which layout to use and so
 * which fields are shown.
 */
package com.priritix.mobitrade;

public class DebtsListData {
    Long debt, begdebt;
    String retailname, retailcode, docnum;
    String tername, tercode;
    /**
     * Document date in epoch seconds, which the adapter formats and counts elapsed days from.
     */
    int docdate;
    int mode;
    String note;

    DebtsListData(String rname, String rcode, String docnum, int docdate, Long begdebt, Long debt, int mode, String tercode, String tername, String note) {
      this.retailname = rname;
      this.retailcode = rcode;
      this.docnum = docnum;
      this.docdate = docdate;
      this.begdebt = begdebt;
      this.debt = debt;
      this.mode = mode;
      this.tercode = tercode;
      this.tername = tername;
      this.note = note;
    }
}
