package com.pelnonix.android.ypmobile.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.pelnonix.android.ypmobile.common.SyncDataDetails;
import com.pelnonix.android.ypmobile.data.Business;

import java.util.ArrayList;

/***
 * Saves a business to the device contacts (name, phone and postal address) and looks contacts up
 * by phone number. Writing needs the WRITE_CONTACTS permission, which callers check first.
 */
public class ContactAccessor {

    Context m_context = null;

    protected ContactAccessor() {
    }

    public ContactAccessor(Context context) {
        m_context = context;
    }

    public void setActivity(Activity activity) {
        m_context = activity;
    }

    public boolean doesContactExist(SyncDataDetails business) {
        return isContactExists(business.getPhone());
    }

    public boolean doesContactExist(Business business) {
        return business != null && isContactExists(business.phone);
    }

    /***
     * @return the id of the new raw contact, or null when nothing was saved
     */
    public String addToContact(SyncDataDetails business) {
        return insertContact(business.getName(), business.getPhone(), business.getAddress(),
                business.getCity(), business.getState(), business.getZip());
    }

    public String addToContact(Business business) {
        if (business == null) {
            return null;
        }
        return insertContact(business.name, business.phone, business.address, business.city,
                business.state, business.zip);
    }

    private boolean isContactExists(String number) {
        if (m_context == null || TextUtils.isEmpty(number)) {
            return false;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cur = m_context.getContentResolver().query(uri, new String[] { PhoneLookup._ID }, null, null, null);
        try {
            return cur != null && cur.moveToFirst();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private String insertContact(String name, String phone, String street, String city, String state, String zip) {
        if (m_context == null || TextUtils.isEmpty(name)) {
            return null;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        if (!TextUtils.isEmpty(phone)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK)
                    .build());
        }
        if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(city)) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.STREET, street)
                    .withValue(CommonDataKinds.StructuredPostal.CITY, city)
                    .withValue(CommonDataKinds.StructuredPostal.REGION, state)
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, zip)
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .build());
        }
        try {
            ContentProviderResult[] results = m_context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            return results.length > 0 && results[0].uri != null ? results[0].uri.getLastPathSegment() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
