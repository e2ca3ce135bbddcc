/*
 * Stores string settings (license id, license state, agreement state and two demo timer values) as
 * name/value rows in a single SQLite table. onCreate creates the table and seeds one row per
 * setting, getValueByName reads a row's value, and updateValueByName overwrites the value of
 * existing rows. Because updates never insert, only the names seeded in onCreate can hold values.
 */
package rs.cc.license.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public static final String LICENSE_UUID_KEY = "uuid";
    public static final String LICENSE_STATE_KEY = "license";
    public static final String USER_AGREEMENT_KEY = "user_agreement";
    public static final String DEMO_START_TIMER_KEY = "demo_start_timer";
    public static final String DEMO_END_TIMER_KEY = "demo_end_timer";

    /**
     * These are the values written under LICENSE_STATE_KEY; the unknown value is never written by
     * this class.
     */
    public static final String LICENSED_VAL = "licensed";
    public static final String NOT_LICENSED_VAL = "not_licensed";
    public static final String UNKNOWN_LICENSED_VAL = "unknown_licensed";

    public static final String AGREEMENT_ACCEPTED_VAL = "accepted";
    public static final String AGREEMENT_REJECTED_VAL = "rejected";

    public static final String KEY_ID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_VALUE = "value";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, and onUpgrade here
     * leaves the table and rows unchanged.
     */
    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "RSRDP3DB";
    public static final String TABLE_NAME = "RSRDP3DBTable";

    /**
     * constructor for map db
     * @param context context
     */
    public DBHelper(Context context) {

        super(context, DB_NAME, null, DB_VERSION);
    }
    private final String TAG = "RSRDP3DBHelper";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        String CREATE_MAP_TABLE = "create table " + TABLE_NAME + "(" + KEY_ID + " integer primary key," +
                KEY_NAME +" text," + KEY_VALUE + " text)";
        // The integer primary key gets its ids automatically because the seeding insert leaves it
        // out; the name column has no unique constraint.
        db.execSQL(CREATE_MAP_TABLE);

        //insert default fields
        String defaultFields = "insert into " +TABLE_NAME+ "("+KEY_NAME+", "+KEY_VALUE+") values "+
                rowKeyVal(USER_AGREEMENT_KEY,AGREEMENT_REJECTED_VAL)+","+
                rowKeyVal(LICENSE_UUID_KEY,"")+","+
                rowKeyVal(LICENSE_STATE_KEY,NOT_LICENSED_VAL)+","+
                rowKeyVal(DEMO_START_TIMER_KEY,"0")+","+
                rowKeyVal(DEMO_END_TIMER_KEY,"0")+"";
        // Seeds five rows in one statement: agreement "rejected", id "", license "not_licensed",
        // and both timers "0".
        db.execSQL(defaultFields);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     *
     * @param name key
     * @return value
     */
    public String getValueByName(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = KEY_NAME + "=?";
        String[] selectionArgs = {name};
        Cursor cursor = db.query(TABLE_NAME, new String[]{KEY_ID,KEY_NAME,KEY_VALUE},
                selection, selectionArgs, null, null, null, null);
        // Returns "" for a missing name, which callers cannot tell apart from the empty seeded id;
        // if a name appears twice, the first row is used.
        if (cursor != null && cursor.moveToFirst()) {
            String val = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
            cursor.close();
            return val;
        }
        return "";
    }

    /**
     *
     * @param name key to update
     * @param value value to set
     * @return update status
     */
    public boolean updateValueByName(String name, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_VALUE, value);
        String selection = KEY_NAME + "=?";
        String[] selectionArgs = {name};
        // Returns false for a name that was never seeded, since an update matches no rows and adds
        // none.
        int rowsUpdated = db.update(TABLE_NAME, values, selection, selectionArgs);
        return rowsUpdated > 0;
    }

    private String rowKeyVal(String key, String val) {
        // For example, rowKeyVal("license", "not_licensed") gives ('license', 'not_licensed').
        return "('"+key+"', '"+val+"')";
    }

}
