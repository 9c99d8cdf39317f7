/*
 * Implements an Android content provider over one SQLite database that holds three tables: pulses,
 * tasks and chosens. A static UriMatcher turns each incoming URI into an integer code, and query,
 * insert, update, delete and getType switch on that code to pick a table. For single-row URIs, the
 * code also adds a filter built from the numeric path segment. The nested DatabaseHelper creates
 * the schema when the database file is new and rebuilds it on an upgrade to version 4. Each
 * provider call opens the database through the shared helper. Successful inserts, and every update
 * or delete, notify the ContentResolver so that cursors returned by query can refresh.
 */
package com.vallenor.picflick;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallenor.picflick.provider.PicFlick;

import java.util.HashMap;

/**
 * Serves the pulses, tasks and chosens tables under the com.vallenor.provider.PicFlick authority.
 * Each table is addressed as a collection or as a single row by _id.
 */
public class PicFlickProvider extends ContentProvider
{
    private static final String tag = "PicFlickProvider";

    /**
     * Database file name given to SQLiteOpenHelper; together with the version below it decides
     * whether onCreate or onUpgrade runs when the database is first opened.
     */
    private static final String DATABASE_NAME = "PickFlick.db";
    /**
     * A stored version lower than this makes SQLiteOpenHelper call onUpgrade, which acts only when
     * this value is exactly 4.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String PULSE_TABLE_NAME = "pulses";
    private static final String TASK_TABLE_NAME = "tasks";
    private static final String FACEBOOK_TASK_TABLE_NAME = "facebookTasks";
    private static final String CHOSEN_TABLE_NAME = "chosens";
    /**
     * SQLiteQueryBuilder uses the pulse, task and chosen maps in query to turn each requested
     * column name into the expression it selects; here every entry maps a name to itself.
     */
    private static HashMap<String, String> sPulseProjectionMap;
    private static HashMap<String, String> sTaskProjectionMap;
    private static HashMap<String, String> sFacebookTaskProjectionMap;
    private static HashMap<String, String> sChosenProjectionMap;
   
    /**
     * Codes returned by sUriMatcher. Each odd code means a whole table, and the even code after it
     * means one row of that table selected by _id.
     */
    private static final int PULSE = 1;
    private static final int PULSE_ID = 2;
    private static final int TASK = 3;
    private static final int TASK_ID = 4;
    private static final int CHOSEN = 5;
    private static final int CHOSEN_ID = 6;
    
    /**
     * Matches copies/# and selects task rows whose copies column equals the number in the path.
     * Only query and update handle it; getType, insert and delete fall to their default branch and
     * throw.
     */
    private static final int COPIES = 7;
    
    /**
     * Filled in the static initializer at the end of the class. A URI it does not know yields
     * NO_MATCH, which reaches each switch's default branch and throws IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Set in onCreate and shared by every call. SQLiteOpenHelper opens the actual database on the
     * first getReadableDatabase or getWritableDatabase call, not at construction.
     */
    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String tag = "DatabaseHelper";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs once, when the database file does not exist yet. A thrown SQLException is only
         * printed, so a failing statement stops the later CREATE statements and the method still
         * returns normally.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	try {
        		db.execSQL(CREATE_PULSE_TABLE);
        		db.execSQL(CREATE_TASK_TABLE);
        		db.execSQL(CREATE_CHOSEN_TABLE);
        	} catch (SQLException exception) {
        		exception.printStackTrace();
        	}
        }

        /**
         * Going from version 2 to 4 passes both checks and drops every table, so all stored rows
         * are lost before onCreate rebuilds the schema. Any other target version leaves the
         * database as it is.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
			if(newVersion == 4){
    				if(oldVersion < newVersion) {
    			        Log.w(DatabaseHelper.tag, "Upgrading database from version " + oldVersion + " to " + newVersion
                               + ", which will destroy all old data");
    			        
    			        // These names belong to an older layout; IF EXISTS lets the drops succeed
    			        // on databases that never had them.
    			        db.execSQL("DROP TABLE IF EXISTS PluseFrame");
    			        db.execSQL("DROP TABLE IF EXISTS TaskTable");
    			        db.execSQL("DROP TABLE IF EXISTS DeviceTable");
    			        db.execSQL("DROP TABLE IF EXISTS DefaultPrinterSize");
    			        db.execSQL("DROP TABLE IF EXISTS MailInfo");
    			        
    			        // The current tables are dropped as well, because onCreate's plain CREATE
    			        // TABLE statements would fail if these tables still existed.
    			        db.execSQL("DROP TABLE IF EXISTS " + PULSE_TABLE_NAME);
    			        db.execSQL("DROP TABLE IF EXISTS " + TASK_TABLE_NAME);
    			        db.execSQL("DROP TABLE IF EXISTS " + CHOSEN_TABLE_NAME);
    			        onCreate(db);
    				}
            	}
        }
        
		/**
		 * _id INTEGER PRIMARY KEY aliases SQLite's rowid, so db.insert returns this value and the
		 * single-row URIs filter on it.
		 */
		private static final String CREATE_PULSE_TABLE = "CREATE TABLE pulses"
				+ " ( _id INTEGER PRIMARY KEY,"
				+ "name TEXT,"
				+ "mail TEXT"
				+ ");";
		
		/**
		 * These column names must match sTaskProjectionMap, because query refuses a requested
		 * column that is not in that map.
		 */
		private static final String CREATE_TASK_TABLE = "CREATE TABLE tasks"
				+ " ( _id INTEGER PRIMARY KEY," 
				+ "taskid INTEGER,"
				+ "imageid INTEGER,"
				+ "bucketId TEXT,"
				+ "url TEXT,"
				+ "deviceuuid TEXT,"
				+ "devicename TEXT,"
				+ "devicetype INTEGER,"
				+ "edited INTEGER,"
				+ "paperheight FLOAT,"
				+ "rotate FLOAT,"
				+ "transx FLOAT,"
				+ "transy FLOAT,"
				+ "scale FLOAT,"
				+ "status INTEGER,"
				+ "size INTEGER," 
				+ "created INTEGER,"
				+ "copies INTEGER"
				+ ");";
		
		private static final String CREATE_CHOSEN_TABLE = "CREATE TABLE chosens"
			+ " ( _id INTEGER PRIMARY KEY,"
			+ "deviceid TEXT,"
			+ "devicename TEXT"
			+ ");";
    }

    /**
     * Only builds the helper and does no database I/O here. Returning true reports that the
     * provider loaded.
     */
    @Override
    public boolean onCreate()
    {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Picks the table, projection map and default order from the matched URI, then runs one query
     * with the caller's selection, arguments and optional sort. For the path tasks/7, the builder
     * gets _id=7 ANDed with any caller selection, and the rows come back ordered by imageid.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy;
        switch (sUriMatcher.match(uri)) {
        case PULSE:
            qb.setTables(PULSE_TABLE_NAME);
            qb.setProjectionMap(sPulseProjectionMap);
            orderBy = "name ASC";
            break;

        case PULSE_ID:
            qb.setTables(PULSE_TABLE_NAME);
            qb.setProjectionMap(sPulseProjectionMap);
            // Segment 0 is the table name and segment 1 is the number the # pattern matched, so
            // this adds _id=<number> to the caller's selection.
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            orderBy = "name ASC";
            break;

        case TASK:
            qb.setTables(TASK_TABLE_NAME);
            qb.setProjectionMap(sTaskProjectionMap);
            orderBy = "imageid ASC";
            break;
            
        case TASK_ID:
            qb.setTables(TASK_TABLE_NAME);
            qb.setProjectionMap(sTaskProjectionMap);
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            orderBy = "imageid ASC";
            break;
            
        case CHOSEN:
        	qb.setTables(CHOSEN_TABLE_NAME);
            qb.setProjectionMap(sChosenProjectionMap);
            orderBy = "devicename ASC";
            break;
            
        case CHOSEN_ID:
        	qb.setTables(CHOSEN_TABLE_NAME);
            qb.setProjectionMap(sChosenProjectionMap);
            qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
            orderBy = "devicename ASC";
            break;

        case COPIES:
        	qb.setTables(TASK_TABLE_NAME);
            qb.setProjectionMap(sTaskProjectionMap);
            // Filters on copies rather than _id, so copies/2 returns every task whose copies value
            // is 2, which can be many rows.
            qb.appendWhere("copies" + "=" + uri.getPathSegments().get(1));
            orderBy = "imageid ASC";
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified uses the default
        String finalSortOrder;
        // A null or empty sortOrder falls back to the table's default, for example name ASC for
        // pulses.
        if (TextUtils.isEmpty(sortOrder)) {
            finalSortOrder = orderBy;
        } else {
            finalSortOrder = sortOrder;
        }

        // Get the database and runs the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, finalSortOrder);

        // Tells the Cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns the dir MIME type for collection URIs and the item type for single-row URIs.
     * copies/# has no entry, so it throws like any unknown URI.
     */
    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case PULSE:
            return "vnd.android.cursor.dir/vnd.kodak.pulse";

        case PULSE_ID:
            return "vnd.android.cursor.item/vnd.kodak.pulse";
            
        case TASK:
            return "vnd.android.cursor.dir/vnd.kodak.task";

        case TASK_ID:
            return "vnd.android.cursor.item/vnd.kodak.task";
            
        case CHOSEN:
            return "vnd.android.cursor.dir/vnd.kodak.chosen";

        case CHOSEN_ID:
            return "vnd.android.cursor.item/vnd.kodak.chosen";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts only collection URIs; a row URI such as tasks/7 throws. The new _id is appended to
     * the table's CONTENT_URI from PicFlick, observers of that row URI are notified, and the row
     * URI is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Validate the requested uri
    	Uri contentUri;
    	String tablename;
    	
    	switch (sUriMatcher.match(uri))
    	{
    		case PULSE:
    			contentUri = PicFlick.Pulse.CONTENT_URI;
    			tablename = PULSE_TABLE_NAME;
    			break;
            case TASK:
            	contentUri = PicFlick.Task.CONTENT_URI;
            	tablename = TASK_TABLE_NAME;
                break;
            case CHOSEN:
            	contentUri = PicFlick.Chosen.CONTENT_URI;
            	tablename = CHOSEN_TABLE_NAME;
                break;
    		default:
    			throw new IllegalArgumentException("Unknown URI " + uri);
    	}

        // Gets a handle to the database
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        
        // db.insert returns -1 on failure. The > 0 check also rejects 0, and in both cases
        // SQLException is thrown instead of returning a URI.
        long rowId = db.insert(tablename, null, initialValues);

        if (rowId > 0) {
        	Uri noteUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

	/**
	 * Collection URIs delete by the caller's where clause alone, so a null clause removes every
	 * row. Row URIs put _id=<n> first and wrap any caller clause in parentheses, which keeps an OR
	 * in that clause from reaching past the id filter.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case PULSE:
            count = db.delete(PULSE_TABLE_NAME, where, whereArgs);
            break;

        case PULSE_ID:
            // For pulses/5 with where name=?, this builds _id=5 AND (name=?), and whereArgs still
            // bind in order to the caller's placeholders.
            String noteId = uri.getPathSegments().get(1);
            count = db.delete(PULSE_TABLE_NAME,
                    "_id" + "=" + noteId + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""), whereArgs);
            break;

        case TASK:
            count = db.delete(TASK_TABLE_NAME, where, whereArgs);
            break;

        case TASK_ID:
        	noteId = uri.getPathSegments().get(1);
            count = db.delete(TASK_TABLE_NAME,
                    "_id" + "=" + noteId + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""), whereArgs);
            break;

        case CHOSEN:
            count = db.delete(CHOSEN_TABLE_NAME, where, whereArgs);
            break;

        case CHOSEN_ID:
        	noteId = uri.getPathSegments().get(1);
            count = db.delete(CHOSEN_TABLE_NAME,
                    "_id" + "=" + noteId + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the request URI even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	/**
	 * Builds its filters the same way as delete. It also accepts copies/#, which updates every
	 * task whose copies column equals the path number.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String noteId;
        switch (sUriMatcher.match(uri)) {
        case PULSE:
            count = db.update(PULSE_TABLE_NAME, values, where, whereArgs);
            break;

        case PULSE_ID:
            noteId = uri.getPathSegments().get(1);
            count = db.update(PULSE_TABLE_NAME, values,
        			"_id" + "=" + noteId + (!TextUtils.isEmpty(where) ? " AND ("
                    + where + ')' : ""), whereArgs);
            break;

        case TASK:
            count = db.update(TASK_TABLE_NAME, values, where, whereArgs);
            break;

        case TASK_ID:
        	noteId = uri.getPathSegments().get(1);
            count = db.update(TASK_TABLE_NAME, values,
                    "_id" + "=" + noteId + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""), whereArgs);
            break;

        case CHOSEN:
            count = db.update(CHOSEN_TABLE_NAME, values, where, whereArgs);
            break;

        case CHOSEN_ID:
        	noteId = uri.getPathSegments().get(1);
            count = db.update(CHOSEN_TABLE_NAME, values,
                    "_id" + "=" + noteId + (!TextUtils.isEmpty(where) ? " AND ("
                            + where + ')' : ""), whereArgs);
            break;

        case COPIES:
        	// For copies/1 with values status=2, this runs UPDATE tasks SET status=2 WHERE
        	// copies=1. If the values also change copies, those rows stop matching copies/1.
        	noteId = uri.getPathSegments().get(1);
        	count = db.update(TASK_TABLE_NAME, values,
                     "copies" + "=" + noteId + (!TextUtils.isEmpty(where) ? " AND ("
                             + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
	
    static {
        // # matches only a numeric segment, so pulses/abc gets NO_MATCH and every method throws
        // for it.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.vallenor.provider.PicFlick", "pulses", PULSE);
        sUriMatcher.addURI("com.vallenor.provider.PicFlick", "pulses/#", PULSE_ID);
        sUriMatcher.addURI("com.vallenor.provider.PicFlick", "tasks", TASK);
        sUriMatcher.addURI("com.vallenor.provider.PicFlick", "tasks/#", TASK_ID);
        sUriMatcher.addURI("com.vallenor.provider.PicFlick", "chosens", CHOSEN);
        sUriMatcher.addURI("com.vallenor.provider.PicFlick", "chosens/#", CHOSEN_ID);
        sUriMatcher.addURI("com.vallenor.provider.PicFlick", "copies/#", COPIES);
        
		/*
		 * Create and initialize projection map for content columns.
		 */
        sPulseProjectionMap = new HashMap<String, String>();
        // A column missing from a map cannot be requested through query, so a new table column
        // needs an entry here as well as in its CREATE statement.
        sPulseProjectionMap.put("_id", "_id");
        sPulseProjectionMap.put("name", "name");
        sPulseProjectionMap.put("mail", "mail");

        sTaskProjectionMap = new HashMap<String, String>();
        sTaskProjectionMap.put("_id", "_id");
        sTaskProjectionMap.put("taskid", "taskid");
        sTaskProjectionMap.put("imageid", "imageid");
        sTaskProjectionMap.put("bucketId", "bucketId");
        sTaskProjectionMap.put("url", "url");
        sTaskProjectionMap.put("deviceuuid", "deviceuuid");
        sTaskProjectionMap.put("devicename", "devicename");
        sTaskProjectionMap.put("devicetype", "devicetype");
        sTaskProjectionMap.put("edited", "edited");
        sTaskProjectionMap.put("paperheight", "paperheight");
        sTaskProjectionMap.put("rotate", "rotate");
        sTaskProjectionMap.put("transx", "transx");
        sTaskProjectionMap.put("transy", "transy");
        sTaskProjectionMap.put("scale", "scale");
        sTaskProjectionMap.put("status", "status");
        sTaskProjectionMap.put("size", "size");
        sTaskProjectionMap.put("created", "created");
        sTaskProjectionMap.put("copies", "copies");

        sChosenProjectionMap= new HashMap<String, String>();
        sChosenProjectionMap.put("_id", "_id");
        sChosenProjectionMap.put("deviceid", "deviceid");
        sChosenProjectionMap.put("devicename", "devicename");      
    }
}
