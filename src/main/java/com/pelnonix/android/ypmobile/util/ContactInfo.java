package com.pelnonix.android.ypmobile.util;

/** This is a simple contact pojo that can be used to store it. */
class ContactInfo {

    /**
     * Plain holder with no validation, and every field starts null.
     */
    public String fullName;
    public String title;
    public String company;
    public String address;
    public String workPhone;
    public String homePhone;
    public String mobilePhone;
    public String eMail;

}
