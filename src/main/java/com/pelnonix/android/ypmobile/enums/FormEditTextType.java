/*
 * Lists the kinds of form text fields, each pairing a fixed numeric id with a readable label such
 * as "ZIP Code" or "email address".
 */
package com.pelnonix.android.ypmobile.enums;

public enum FormEditTextType {
    DEFAULT(0, "Default"),
    FIRST_NAME(1, "first name"),
    LAST_NAME(2, "last name"),
    ZIP_CODE(3, "ZIP Code"),
    EMAIL(4, "email address"),
    PASSWORD(5, "password"),
    ADDRESS(6, "address"),
    CITY_STATE(7, "city,state"),
    PASSWORD_CURRENT(8, "current password"),
    PASSWORD_NEW(9, "new password");
    
    /**
     * The ids run from 0 to 9 in declaration order, so they equal ordinal(), but they are stored
     * separately.
     */
    private final int id;
    private final String name;

    FormEditTextType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }
}
