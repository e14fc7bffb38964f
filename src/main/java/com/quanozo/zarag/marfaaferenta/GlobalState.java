/*
 * Holds the logged-in seller's id and name for the whole app process; login stores both together,
 * and any non-null name is what counts as logged in.
 */
package com.quanozo.zarag.marfaaferenta;

import android.app.Application;

public class GlobalState extends Application {

    public String sellerName;
    public int seller_id;

    public void setSellerId(int id) {
        seller_id = id;
    }

    public int getSellerId() {
        return seller_id;
    }

    public void setSellerData(int id, String name) {
        seller_id = id;
        sellerName = name;
    }

    public String[] getSellerData() {
        return new String[] {seller_id+"", sellerName};
    }

    public boolean isLoggedIn() {
        return sellerName != null;
    }
}
