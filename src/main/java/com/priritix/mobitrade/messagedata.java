/*
 * Plain record of one message. The constructor stores each argument in its matching field, with
 * the three dates kept as long numbers; being package-private, it is used only within this
 * package.
 */
package com.priritix.mobitrade;

class messagedata {

    String type;
    int mesid;
    String sender;
    long dateofcreate;
    long dateofdelive;
    long dateofread;
    String messagecontent;
    int mesCount;
    int allMess;

    messagedata(String type, int mesid, String sender, long dateofcreate, long dateofdelive, long dateofread, String messagecontent, int mesCount, int allMess) {

        this.type = type;
        this.mesid = mesid;
        this.sender = sender;
        this.dateofcreate = dateofcreate;
        this.dateofdelive = dateofdelive;
        this.dateofread = dateofread;
        this.messagecontent = messagecontent;
        this.mesCount =mesCount;
        this.allMess = allMess;
    }
}
