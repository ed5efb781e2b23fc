/*
 * Queries the Android contacts provider for the figures `PhoneSignatureRecorder` hashes and
 * counts: the number of contacts, the distinct account sources, and phone numbers stripped to
 * digits in three orders. Each query closes its cursor in a `finally` block. A null cursor yields
 * 0 or an empty collection.
 */
package com.tellenix.remit.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SignatureContactUtil
{
    static int getNumberOfContacts(ContentResolver resolver)
    {
        // Only `_ID` is projected because only the row count is used.
        final Cursor contactsCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (contactsCursor != null)
        {
            int length = 0;
            try
            {
                length = contactsCursor.getCount();
            }
            finally
            {
                contactsCursor.close();
            }
            return length;
        }
        return 0;
    }

    static List<String> getPhoneNumbersAlphabetically(ContentResolver resolver)
    {
        // Sorts by display name, ignoring case.
        return getPhoneNumbers(resolver, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC", null);
    }

    static List<String> getPhoneNumbersChronologically(ContentResolver resolver)
    {
        // Sorts by the phone data row `_ID`.
        return getPhoneNumbers(resolver, ContactsContract.CommonDataKinds.Phone._ID, null);
    }

    static List<String> getPhoneNumbersAfterM(ContentResolver resolver)
    {
        // Keeps names whose uppercase form sorts after "M" as a string: "Mary" ("MARY") is kept,
        // while "Lee" and a bare "M" are not.
        return getPhoneNumbers(resolver, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC", "upper(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + ") > 'M'");
    }

    private static List<String> getPhoneNumbers(ContentResolver resolver, String sortOrder, String selection)
    {
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        final Cursor phonesCursor = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder
        );

        if (phonesCursor != null)
        {
            try
            {
                List<String> phoneNumbers = new ArrayList<>();
                while (phonesCursor.moveToNext())
                {
                    // The number column is found by name, so its position in the projection does
                    // not matter.
                    String number = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (number == null)
                    {
                        continue;
                    }
                    // Removes every non-digit, including '+': "+1 (555) 010-2000" becomes
                    // "15550102000". Numbers that end up empty are skipped, and duplicates are
                    // kept.
                    number = number.replaceAll("[\\D]", "");
                    if (number.isEmpty())
                    {
                        continue;
                    }
                    phoneNumbers.add(number);
                }
                return phoneNumbers;
            }
            finally
            {
                phonesCursor.close();
            }
        }
        // The empty list is immutable; callers only read it.
        return Collections.emptyList();
    }

    static Set<String> getContactAccounts(ContentResolver resolver)
    {
        String[] fields = {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE};
        final Cursor rawContactsCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                fields, null, null, null);
        if (rawContactsCursor != null)
        {
            try
            {
                Set<String> accounts = new HashSet<>();
                while (rawContactsCursor.moveToNext())
                {
                    // Each account is keyed as type followed by name, so repeated type/name pairs
                    // collapse into one entry, and the set's size counts the distinct sources.
                    accounts.add(rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)) + rawContactsCursor.getString(rawContactsCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)));
                }
                return accounts;
            }
            finally
            {
                rawContactsCursor.close();
            }
        }
        return Collections.emptySet();
    }
}
