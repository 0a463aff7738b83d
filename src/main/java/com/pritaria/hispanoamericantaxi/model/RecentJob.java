/*
 * One row of the Client_GetRecentJobs answer, filled by GetRecentJobs; serializable so
 * that it travels in intents.
 */
package com.pritaria.hispanoamericantaxi.model;

import java.io.Serializable;

/**
 * Each instance becomes one row of ExistingCustomerActivity; all its fields are Strings, so the
 * list fits in the "recent_jobs" intent extra.
 */
public class RecentJob implements Serializable {

    /**
     * The row's second line.
     */
    private String address;
    /**
     * The row's first line, above the address.
     */
    private String addressName;
    private String telephone;
    /**
     * Kept as text rather than a number, so nothing is parsed here.
     */
    private String addressID;
    private String comments;
    private String customerID;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAddressID() {
        return addressID;
    }

    public void setAddressID(String addressID) {
        this.addressID = addressID;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCustomerID() {
        return customerID;
    }

    public void setCustomerID(String customerID) {
        this.customerID = customerID;
    }
}
