/*
 * Fills the phone's contacts with number-to-name pairs from a "contacts" line. The app then finds
 * names by PhoneLookup queries. run() adds pairs to a ContactsProvider that is reused across
 * lines, or registered on first use. Its query() answers only PhoneLookup filter URIs, matching
 * numbers with PhoneNumberUtils.compare. The provider keeps nothing else: inserts, updates and
 * deletes change nothing.
 */
package com.dalravel.fitness.example;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "contacts {"+49...":"Name", ...}": adds people to the phone's contacts provider, which the app
 * asks for a caller's or an SMS sender's name.
 */
public class ContactsCommand implements Command {

    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        // Numbers are keys and names values; a number given again replaces its name but keeps its
        // place.
        JSONObject json = new JSONObject(rest.trim());
        ContactsProvider provider = provider();
        for (Iterator<String> numbers = json.keys(); numbers.hasNext(); ) {
            String number = numbers.next();
            provider.contacts.put(number, json.getString(number));
        }
    }

    private static ContactsProvider provider() {
        // Reuses the provider already registered under the contacts authority, so contacts from
        // earlier lines stay; otherwise a new one is set up there.
        ContentProviderClient client = PhoneSystem.granted().getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY);
        if (client != null) {
            ContentProvider local = client.getLocalContentProvider();
            client.close();
            if (local instanceof ContactsProvider) {
                return (ContactsProvider) local;
            }
        }
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** The phone's contacts: answers PhoneLookup by number, as the system's provider does. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Insertion order fixes ids: the nth contact added has id n in query results.
         */
        final Map<String, String> contacts = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any URI but a PhoneLookup filter gets an empty cursor with the requested columns.
            if (!uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
                return cursor;
            }
            String number = uri.getLastPathSegment();
            int id = 0;
            for (Map.Entry<String, String> contact : contacts.entrySet()) {
                id++;
                // Matches equivalent numbers as PhoneNumberUtils.compare judges them, not only
                // identical strings; every match gives a row.
                if (PhoneNumberUtils.compare(contact.getKey(), number)) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // The display-name column holds the name and every other requested column
                        // holds the contact's id.
                        row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME)
                                 ? contact.getValue() : id;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ignored: contacts only come from contacts lines.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
