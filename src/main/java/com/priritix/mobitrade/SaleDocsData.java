/*
 * Plain holder for one row of the sales-documents list, with package-private mutable fields all
 * set by one positional constructor. SaleDocsCatalogAdapter reads status to choose the row kind:
 * 100 is a date header using the ttl counts, 200 is a territory header using tname, and other
 * values are document rows. The adapter may replace a null result with an empty string in place.
 */
package com.priritix.mobitrade;

public class SaleDocsData {
    String tcode;
    String scode;
    /**
     * For document rows, status sets the base label together with backtype, while targstatus and
     * targbacktype hold the pending target pair.
     */
    int status;
    long datedoc;
    String iddoc;
    String orderdoc;
    String geogps;
    String rgeogps;
    String tname;
    String rname;
    String nomberdoc;
    String raddres;
    String pcode;
    String osnzakaz;
    double summadoc;
    int cons;
    int targstatus;
    int backgr;
    String result;
    int backtype;
    int targbacktype;

    /**
     * The adapter displays ttlalldoc, ttldeldoc and ttlbackdoc in date header rows.
     */
    int ttlalldoc;
    int ttldeldoc;
    int ttlbackdoc;
    double ttlallsum;
    double ttlbacksum;
    double ttldelsum;


    /**
     * Parameter order differs from field order. For example, territorycode goes to tcode, storecode
     * to scode and pricecode to pcode. Check the position when calling.
     */
    SaleDocsData(int bg,String numberdoc,long dateoc,String idoc,String order,String territorycode,String territoryname,String retailname,String retailaddres,String storecode,String pricecode,String osnz,double sum,int conspayment,int statustarget,int statusorder,String restext,int xbacktype,int xbacktargtype,String xgeogps,String prgeogps, int ttlalldoc1, int ttldeldoc1, int ttlbackdoc1, double ttlallsum1, double ttlbacksum1, double ttldelsum1) {
        backgr=bg;
        nomberdoc=numberdoc;
        datedoc=dateoc;
        iddoc=idoc;
        orderdoc=order;
        tcode=territorycode;
        tname=territoryname;
        rname=retailname;
        raddres=retailaddres;
        scode=storecode;
        pcode=pricecode;
        summadoc=sum;
        cons=conspayment;
        targstatus=statustarget;
        status=statusorder;
        osnzakaz=osnz;
        result=restext;
        backtype=xbacktype;
        targbacktype=xbacktargtype;
        geogps=xgeogps;
        rgeogps=prgeogps;

        ttlalldoc=ttlalldoc1;
        ttldeldoc=ttldeldoc1;
        ttlbackdoc=ttlbackdoc1;
        ttlallsum=ttlallsum1;
        ttlbacksum=ttlbacksum1;
        ttldelsum=ttldelsum1;
    }

}
