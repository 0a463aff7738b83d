/*
 * One job row of the Client_GetCurrentJob answer, filled by GetCurrentJob and UpdateDriverGPS;
 * serializable so that it travels in intents and broadcast bundles.
 */
package com.pritaria.hispanoamericantaxi.model;

import java.io.Serializable;

/**
 * Every field is a String or a double, so a whole job serializes into an Intent or Bundle; a field
 * of a non-serializable type would make putting a job there fail.
 */
public class CurrentJob implements Serializable {

    /**
     * Shown unchanged on the address line of CurrentJobActivity.
     */
    private String address;
    private String addressName;
    private String telephone;
    /**
     * Shown before the last name, with one space between them, on the driver line of
     * CurrentJobActivity.
     */
    private String firstName;
    private String lastName;
    /**
     * Sent as it is to CancelJob when the rider cancels.
     */
    private String jobID;
    /**
     * Kept as text, but CurrentJobActivity parses it with Integer.parseInt, so it must hold a
     * decimal code such as "5" or "6".
     */
    private String jobStatus;
    private String comments;
    /**
     * Shown unchanged on the plate line of CurrentJobActivity.
     */
    private String licensePlateNumber;
    private String driverImageUrl;
    /**
     * Two coordinate pairs travel with the job, the job's own and the driver's; each stays 0.0
     * until set.
     */
    private double latitude;
    private double longitude;
    private double driverLatitude;
    private double driverLongitude;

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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(String jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getLicensePlateNumber() {
        return licensePlateNumber;
    }

    public void setLicensePlateNumber(String licensePlateNumber) {
        this.licensePlateNumber = licensePlateNumber;
    }

    public String getDriverImageUrl() {
        return driverImageUrl;
    }

    public void setDriverImageUrl(String driverImageUrl) {
        this.driverImageUrl = driverImageUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDriverLatitude() {
        return driverLatitude;
    }

    public void setDriverLatitude(double driverLatitude) {
        this.driverLatitude = driverLatitude;
    }

    public double getDriverLongitude() {
        return driverLongitude;
    }

    public void setDriverLongitude(double driverLongitude) {
        this.driverLongitude = driverLongitude;
    }
}
