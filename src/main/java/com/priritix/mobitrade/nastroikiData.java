/*
 * Holds a setting's name and two text values, which nastroikiCatalogAdapter shows as one row.
 */
package com.priritix.mobitrade;

public class nastroikiData {

    String nastroikiName;
    String nastroikiLeft;
    String nastroikiRight;

    nastroikiData(String paramname, String reference, String dannye) {

        this.nastroikiName=paramname;
        this.nastroikiLeft=reference;
        this.nastroikiRight=dannye;

    }
}
