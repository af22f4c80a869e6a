package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.pelnonix.android.ypmobile.data.Business;

/***
 * Looks a business up in the device contacts by its phone number, and opens the contact editor
 * filled with its name, phone and address (ContactsContract).
 */
public class ContactAccessor {

    Context m_context;

    public ContactAccessor() {
    }

    public ContactAccessor(Context context) {
        m_context = context;
    }

    public void setActivity(Activity activity) {
        m_context = activity;
    }

    public boolean doesContactExist(Business business) {
        if (TextUtils.isEmpty(business.phone)) {
            return false;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(business.phone));
        Cursor cur = m_context.getContentResolver().query(uri, new String[] {PhoneLookup._ID}, null, null, null);
        try {
            return cur != null && cur.moveToFirst();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /***
     * Opens the contact editor; the contact is saved there, after this returns. The address joins
     * the parts that are set: "1 Main St Springfield, IL 62701".
     */
    public void addToContact(Business business) {
        StringBuilder address = new StringBuilder();
        if (!TextUtils.isEmpty(business.address))
            address.append(business.address);
        if (!TextUtils.isEmpty(business.city))
            address.append(address.length() > 0 ? " " : "").append(business.city);
        if (!TextUtils.isEmpty(business.state))
            address.append(address.length() > 0 ? ", " : "").append(business.state);
        if (!TextUtils.isEmpty(business.zip))
            address.append(address.length() > 0 ? " " : "").append(business.zip);

        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, business.name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, business.phone);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address.toString());
        if (!(m_context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        m_context.startActivity(intent);
    }
}
