package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.pelnonix.android.ypmobile.common.SyncDataDetails;

/***
 * ContactAccessor that adds contacts through the legacy Contacts provider
 */
public class ContactAccessorSdk3_4 extends ContactAccessor {

    /**
     * Must be set, by the constructor or setActivity, before any lookup or insert.
     */
    Activity m_activity = null;

    /***
     * constructor
     */
    public ContactAccessorSdk3_4(Activity activity) {

        m_activity = activity;

    }

    @Override
    public void setActivity(Activity activity) {

        m_activity = activity;

    }

    /***
     * checks whether the phone exists in the contacts db
     * @param business business whose phone number is looked up
     * @return whether a contact with that number exists
     */
    public boolean doesContactExist (SyncDataDetails business) {

        boolean exists = false;
        exists = this.isContactExists(business.getPhone());
        return exists;

    }

    /***
     * Adds the given contact to the contacts list
     * @param business business to add as a contact
     * @return always null
     */
    public String addToContact(SyncDataDetails business) {

        // add the business model's data as a new contact to the contacts list

        Intent i = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);

        String phone = business.getPhone();
        String name = business.getName();

        StringBuilder address = new StringBuilder();
        // Address, city and state must be non-null. Empty parts are skipped, so "1 Main St",
        // "Springfield" and "IL" give "1 Main St Springfield, IL".
        if (business.getAddress().length() > 0)
            address.append(business.getAddress());
        if (business.getCity().length() > 0)
            address.append(" " + business.getCity());
        if (business.getState().length() > 0)
            address.append(", " + business.getState());

        i.putExtra(Contacts.Intents.Insert.NAME, name);
        i.putExtra(Contacts.Intents.Insert.PHONE, phone);
        i.putExtra(Contacts.Intents.Insert.POSTAL, address.toString());
        // The contact editor runs as a separate activity, and its outcome reaches m_activity's
        // onActivityResult under request code 4369. This method therefore returns before the
        // contact is saved.
        m_activity.startActivityForResult(i, 4369); // 0x1111
        return null;

    }

    /***
     * checks if the given phone number exists in the contacts db
     * @param number - input phone number
     * @return whether the number exists or not
     */
    private boolean isContactExists(String number) {

        // try to match the incoming number against a list of contacts
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = {PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };

        boolean bPresent = false;
        // The lookup goes through ContactsContract PhoneLookup, although inserts use the legacy
        // provider. The cursor may be null and, when present, is closed in finally.
        Cursor cur = m_activity.getContentResolver().query(uri, mPhoneNumberProjection, null, null, null);
        try {
            if (cur != null && cur.moveToFirst()) {
                bPresent = true;
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return bPresent;
    }

}
