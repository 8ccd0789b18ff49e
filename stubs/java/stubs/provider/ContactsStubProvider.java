// Stand-in for the phone's contacts provider: phone rows inserted by a run, answered to queries.
package stubs.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsStubProvider extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        // The uri, selection and its arguments are ignored, so every row comes back, unlike the
        // platform contacts provider, which filters by them.
        List<ContentValues> sorted = new ArrayList<ContentValues>(rows);
        if (sortOrder != null) {
            // Only sortOrder's first word counts, compared as text, so DESC is ignored.
            final String column = sortOrder.split(" ")[0];
            Collections.sort(sorted, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues a, ContentValues b) {
                    return String.valueOf(a.get(column)).compareTo(String.valueOf(b.get(column)));
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : sorted) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (this) {
            rows.add(new ContentValues(values));
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
