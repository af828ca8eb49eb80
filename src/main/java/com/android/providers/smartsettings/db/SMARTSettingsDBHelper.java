/*
 * Backs a content provider for three SQLite tables (update options, password and salt rows, and
 * exported settings) by turning content URIs into table operations. A static UriMatcher maps each
 * path, with or without a numeric id, to a match code. The query, insert, delete and update
 * methods switch on that code to pick the table, and for id URIs they add an "_id = ?" term to the
 * caller's selection. One SQLiteOpenHelper, built by initDatabase, opens the database lazily and
 * creates all three tables on first open. Writes report changes through the context's
 * ContentResolver, and query registers its cursor on the request URI so those notifications reach
 * it.
 */
package com.android.providers.smartsettings.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.SMARTSettingsContract;
import android.util.Log;

import java.util.HashMap;

public class SMARTSettingsDBHelper {
    /**
     * Kept for its ContentResolver, which query uses to register cursors and the write methods use
     * to send change notifications.
     */
    private Context mContext;
    /**
     * Replaced on each initDatabase call; every public operation opens its database through
     * whichever helper is current.
     */
    private LocalSQLiteOpenHelper mSQLiteOpenHelper;
    /**
     * Identity maps, each column to itself, handed to SQLiteQueryBuilder in query, so a projection
     * may name only the listed columns of the matching table and the builder rejects any other
     * name.
     */
    private static HashMap<String, String> sConfigProjectionMap;
    private static HashMap<String, String> sExportSettingsProjectionMap;
    private static HashMap<String, String> sPasswordProjectionMap;

    private static final UriMatcher sUriMatcher;

    /**
     * Match codes returned by sUriMatcher: each odd code is a whole-table path and the following
     * even code is the same path with a numeric id.
     */
    private static final int UPDATEOPTIONS = 1;
    private static final int UPDATEOPTIONS_ID = 2;
    private static final int PASSWORD = 3;
    private static final int PASSWORD_ID = 4;
    private static final int EXPORTED_SETTINGS = 5;
    private static final int EXPORTED_SETTINGS_ID = 6;


    static {
        sConfigProjectionMap = new HashMap<String, String>();
        sConfigProjectionMap.put("_id", "_id");
        sConfigProjectionMap.put("enabled", "enabled");
        sConfigProjectionMap.put("server", "server");
        sConfigProjectionMap.put("username", "username");
        sConfigProjectionMap.put("authorization", "authorization");
        sConfigProjectionMap.put("frequency", "frequency");
        sConfigProjectionMap.put("day_of_week", "day_of_week");
        sConfigProjectionMap.put("hour_of_day", "hour_of_day");
        sConfigProjectionMap.put("minute_of_hour", "minute_of_hour");

        sExportSettingsProjectionMap = new HashMap<String, String>();
        sExportSettingsProjectionMap.put("_id", "_id");
        sExportSettingsProjectionMap.put("exported_settings_enabled", "exported_settings_enabled");
        sExportSettingsProjectionMap.put("exported_settings_server", "exported_settings_server");
        sExportSettingsProjectionMap.put("exported_settings_username", "exported_settings_username");
        sExportSettingsProjectionMap.put("exported_settings_authorization", "exported_settings_authorization");
        sExportSettingsProjectionMap.put("exported_settings_frequency", "exported_settings_frequency");
        sExportSettingsProjectionMap.put("exported_settings_day_of_week", "exported_settings_day_of_week");
        sExportSettingsProjectionMap.put("exported_settings_hour_of_day", "exported_settings_hour_of_day");
        sExportSettingsProjectionMap.put("exported_settings_minute_of_hour", "exported_settings_minute_of_hour");

        sPasswordProjectionMap = new HashMap<String, String>();
        sPasswordProjectionMap.put("_id", "_id");
        sPasswordProjectionMap.put("password", "password");
        sPasswordProjectionMap.put("salt", "salt");

        // NO_MATCH makes unknown URIs match as -1, which every switch below sends to its default
        // branch. The "#" wildcard matches digits only, so the last segment of an id URI is always
        // a number.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.android.providers.smartsettings",
                "updateoptions", UPDATEOPTIONS);
        sUriMatcher.addURI("com.android.providers.smartsettings",
                "updateoptions/#", UPDATEOPTIONS_ID);
        sUriMatcher.addURI("com.android.providers.smartsettings",
                "password", PASSWORD);
        sUriMatcher.addURI("com.android.providers.smartsettings",
                "password/#", PASSWORD_ID);
        sUriMatcher.addURI("com.android.providers.smartsettings",
                "exported_settings", EXPORTED_SETTINGS);
        sUriMatcher.addURI("com.android.providers.smartsettings",
                "exported_settings/#", EXPORTED_SETTINGS_ID);

    }

    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade only when getReadableDatabase or
     * getWritableDatabase first opens the file, comparing the stored version with the one given
     * here.
     */
    private static class LocalSQLiteOpenHelper extends SQLiteOpenHelper {
        public LocalSQLiteOpenHelper(Context context, String databaseName,
                SQLiteDatabase.CursorFactory factory, int databaseVersion) {
            super(context, databaseName, factory, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("LocalSQLiteOpenHelper", "onCreate() Create statement: " +
                    "create table updateoptions (_id integer primary key autoincrement, enabled integer, server text, username text, authorization text, frequency integer, day_of_week integer, hour_of_day integer, minute_of_hour integer);; " +
                    "create table password (_id INTEGER PRIMARY KEY, password TEXT, salt TEXT);; " +
                    "create table exported_settings (_id integer primary key autoincrement, exported_settings_enabled integer, exported_settings_server text, exported_settings_username text, exported_settings_authorization text, exported_settings_frequency integer, exported_settings_day_of_week integer, exported_settings_hour_of_day integer, exported_settings_minute_of_hour integer);");
            // Each table gets its own execSQL call because execSQL runs a single statement; the
            // database counts as created only once all three succeed.
            db.execSQL("create table updateoptions (_id integer primary key autoincrement, enabled integer, server text, username text, authorization text, frequency integer, day_of_week integer, hour_of_day integer, minute_of_hour integer);");
            db.execSQL("create table password (_id INTEGER PRIMARY KEY, password TEXT, salt TEXT);");
            db.execSQL("create table exported_settings (_id integer primary key autoincrement, exported_settings_enabled integer, exported_settings_server text, exported_settings_username text, exported_settings_authorization text, exported_settings_frequency integer, exported_settings_day_of_week integer, exported_settings_hour_of_day integer, exported_settings_minute_of_hour integer);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only logs; the stored tables stay as they are and the helper still records the new
            // version.
            Log.w("LocalSQLiteOpenHelper", "Database upgrade from v" + oldVersion + " to v" +
                    newVersion + " detected, but no upgrade procedure available!");
        }
    }

    public SMARTSettingsDBHelper(Context context) {
        mContext = context;
        // A null name selects the built-in defaults, so the zero version passed here is never
        // used.
        initDatabase(mContext, null, 0);
    }

    public void initDatabase(Context context, String databaseName, int databaseVersion) {
        // Without a name the version is forced to 1 as well; with a name, the caller's version
        // goes to SQLiteOpenHelper unchanged, which rejects values below 1.
        if (databaseName == null) {
            databaseName = "smartsettings.db";
            databaseVersion = 1;
        }

        // Creating the helper does not open the file; the tables appear at the first database
        // access.
        mSQLiteOpenHelper = new LocalSQLiteOpenHelper(context, databaseName, null,
                databaseVersion);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db;
        SQLiteQueryBuilder qb;

        db = mSQLiteOpenHelper.getReadableDatabase();
        qb = new SQLiteQueryBuilder();
        // Strict mode has the builder check the selection before running it, on top of the
        // projection-map column check.
        qb.setStrict(true);

        // An id URI and its whole-table URI share a table and column map and differ only by the id
        // filter added below. Unmatched URIs yield null instead of an exception.
        switch (sUriMatcher.match(uri)) {
        case UPDATEOPTIONS:
        case UPDATEOPTIONS_ID:
            qb.setTables("updateoptions");
            qb.setProjectionMap(sConfigProjectionMap);
            break;

        case PASSWORD:
        case PASSWORD_ID:
            qb.setTables("password");
            qb.setProjectionMap(sPasswordProjectionMap);
            break;

        case EXPORTED_SETTINGS:
        case EXPORTED_SETTINGS_ID:
            qb.setTables("exported_settings");
            qb.setProjectionMap(sExportSettingsProjectionMap);
            break;

        default:
            return null;
        }

        // An id URI ("<table>/<id>") names its own row, whatever the selection adds.
        if (uri.getPathSegments().size() > 1) {
            // Example: ".../updateoptions/7" with selection "enabled = ?" and args {"1"} becomes
            // "(enabled = ?) AND (_id = ?)" with {"1", "7"}; a null selection becomes just "_id =
            // ?" with {"7"}.
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }
        // No GROUP BY or HAVING is applied; sortOrder passes through as given, and a null one
        // leaves row order to SQLite.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so notifyChange calls on that URI or on URIs below
        // it tell observers to requery.
        c.setNotificationUri(mContext.getContentResolver(), uri);

        return c;
    }

    public Uri insert(Uri uri, ContentValues values) {
        Log.d("SMARTSettingsDBHelper", "insert called uri = " + uri);
        SQLiteDatabase db;
        db = mSQLiteOpenHelper.getWritableDatabase();

        Uri contentUri = null;
        long rowId = -1;
        // Only whole-table URIs insert; an id URI falls to default and returns null, since the
        // database assigns the row id.
        switch (sUriMatcher.match(uri)) {
        case UPDATEOPTIONS:
            rowId = db.insert("updateoptions", null, values);
            // The returned and notified URI is built from the contract's content URI, not from the
            // request URI.
            contentUri = SMARTSettingsContract.UpdateOptionsColumns.CONTENT_URI;
            break;
        case PASSWORD:
            rowId = db.insert("password", null, values);
            contentUri = SMARTSettingsContract.PasswordColumns.CONTENT_URI;
            break;
        case EXPORTED_SETTINGS:
            rowId = db.insert("exported_settings", null, values);
            contentUri = SMARTSettingsContract.ExportedSettingsOptionsColumns.CONTENT_URI;
            break;
        default:
            return null;
        }
        Log.d("SMARTSettingsDBHelper", "db.insert returned " + rowId);
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert sends no notification
        // and returns null. Example: row id 3 in updateoptions yields the contract URI with "/3"
        // appended.
        if (rowId > -1) {
            Uri configUri = ContentUris.withAppendedId(contentUri, rowId);
            ContentResolver cr = mContext.getContentResolver();
            cr.notifyChange(configUri, null);
            return configUri;
        }

        return null;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d("SMARTSettingsDBHelper", "delete called uri = " + uri);
        int count;
        String table;
        String whereClause;

        SQLiteDatabase db;
        db = mSQLiteOpenHelper.getWritableDatabase();

        // Only id URIs delete; whole-table URIs return -1, which callers can tell apart from a
        // count of 0 rows matched.
        switch (sUriMatcher.match(uri)) {
        case UPDATEOPTIONS_ID:
            table = "updateoptions";
            break;
        case PASSWORD_ID:
            table = "password";
            break;
        case EXPORTED_SETTINGS_ID:
            table = "exported_settings";
            break;
        default:
            return -1;
        }

        // The URI's id names the row, whatever the selection adds.
        whereClause = DatabaseUtils.concatenateWhere(selection, "_id = ?");
        // Example: with a null selection and URI ".../password/2", the delete runs "_id = ?" with
        // {"2"}, removing at most one row.
        selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] { uri.getLastPathSegment() });
        count = db.delete(table, whereClause, selectionArgs);
        ContentResolver cr = mContext.getContentResolver();
        // Unlike update, this notifies even when no row was removed.
        cr.notifyChange(uri, null);
        return count;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.d("SMARTSettingsDBHelper", "update called uri = " + uri);
        int count;
        String table;

        SQLiteDatabase db;
        db = mSQLiteOpenHelper.getWritableDatabase();

        // Both URI forms are accepted here, so a whole-table URI with a null selection updates
        // every row of the table.
        switch (sUriMatcher.match(uri)) {
        case UPDATEOPTIONS:
        case UPDATEOPTIONS_ID:
            table = "updateoptions";
            break;
        case PASSWORD:
        case PASSWORD_ID:
            table = "password";
            break;
        case EXPORTED_SETTINGS:
        case EXPORTED_SETTINGS_ID:
            table = "exported_settings";
            break;
        default:
            return -1;
        }

        // An id URI ("<table>/<id>") names its own row, whatever the selection adds.
        if (uri.getPathSegments().size() > 1) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] { uri.getLastPathSegment() });
        }
        count = db.update(table, values, selection, selectionArgs);
        // Observers hear nothing when the filter matched no row.
        if (count > 0) {
            ContentResolver cr = mContext.getContentResolver();
            cr.notifyChange(uri, null);
        }
        return count;
    }
}
