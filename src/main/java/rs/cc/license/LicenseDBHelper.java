/*
 * Keeps license data as name/value text rows in one SQLite table. onCreate makes the table and
 * seeds four rows: uuid, license and the two demo timer bounds. The rest of the code only reads or
 * rewrites those rows by name through getValueByName and updateValueByName, and never inserts new
 * ones.
 */
package rs.cc.license;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LicenseDBHelper extends SQLiteOpenHelper {

    public final static String DB_NAME = "LicenseRSRDP3DB";
    public final static int DB_VERSION = 1;

    public static final String TABLE_NAME="LicenseRSRDP3DBTable";
    public static final String KEY_ID="_id";
    public static final String KEY_NAME="name";
    public static final String KEY_VALUE="value";

    /**
     * Name of the row whose value holds LICENSED or NOT_LICENSED; it starts as an empty string.
     */
    public static final String LICENSE="license";

    public static final String LICENSE_UUID ="uuid";

    public static final String DEMO_BEGIN_TIMER="demo_begin_timer";

    public static final String DEMO_END_TIMER="demo_end_timer";

    public static final String LICENSED="licensed";

    public static final String NOT_LICENSED="not_licensed";

    public LicenseDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table "+ TABLE_NAME+"("+KEY_ID+" integer primary key,"
                +KEY_NAME+" text,"
                +KEY_VALUE +" text"
                +") ");

        // Seeds the rows that updateValueByName relies on, since an update only changes existing
        // rows; the timer rows start at "0", and uuid and license start empty.
        db.execSQL("insert into " + TABLE_NAME +"("+
                KEY_NAME+","+ KEY_VALUE +
                ")"+"values ('"+LICENSE_UUID+"', '"+""+"')," +
                "('"+DEMO_BEGIN_TIMER+"', '"+0+"')," +
                "('"+DEMO_END_TIMER+"', '"+0+"')," +
                "('"+LICENSE+"', '"+""+"')");

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Returns the value of the first row with this name, or an empty string when no row matches.
     * For example, demo_end_timer gives "0" on a fresh database.
     */
    public String getValueByName(String name) {
        String value = "";

        Cursor cursor = getReadableDatabase().query(
                LicenseDBHelper.TABLE_NAME,
                new String[]{LicenseDBHelper.KEY_ID, LicenseDBHelper.KEY_NAME, LicenseDBHelper.KEY_VALUE},
                LicenseDBHelper.KEY_NAME + "=?",
                new String[]{name},
                null,
                null,
                null,
                null);

        if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndex(LicenseDBHelper.KEY_VALUE));
            cursor.close();
        }
        return value;
    }

    public boolean updateValueByName(String name, String value) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_VALUE, value);
        // True when at least one row was changed; a name that was never seeded gives false and
        // adds no row.
        return (long) sqLiteDatabase.update(TABLE_NAME, contentValues, "name=?", new String[]{name}) > 0L;
    }
}
