/*
 * One company row of the GetCompanyInfo answer, filled by GetCompany.
 */
package com.pritaria.hispanoamericantaxi.model;

/**
 * A plain holder with no checks: each setter stores its value as given, and unset fields stay null
 * for the texts and 0.0 for the coordinates.
 */
public class CModel {

    /**
     * The six fields mirror one company row: four texts and a latitude and longitude pair.
     */
    private String companyName;
    private String companyURL;
    private String companyLogo;
    private String contactNumber;
    private double companyLatitude;
    private double companyLongitude;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyURL() {
        return companyURL;
    }

    public void setCompanyURL(String companyURL) {
        this.companyURL = companyURL;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public void setCompanyLogo(String companyLogo) {
        this.companyLogo = companyLogo;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public double getCompanyLatitude() {
        return companyLatitude;
    }

    public void setCompanyLatitude(double companyLatitude) {
        this.companyLatitude = companyLatitude;
    }

    public double getCompanyLongitude() {
        return companyLongitude;
    }

    public void setCompanyLongitude(double companyLongitude) {
        this.companyLongitude = companyLongitude;
    }
}
