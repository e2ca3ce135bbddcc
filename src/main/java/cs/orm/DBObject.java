package cs.orm;

import android.database.sqlite.SQLiteDatabase;

public abstract class DBObject {
	public final static String ID_FLD_NAME = "_id";

	/**
	 * Primary key column, named _id as Android's CursorAdapter expects.
	 */
	@DBIDField
	@DBField(name = ID_FLD_NAME)
	private long _id;

	@DBField(name = "USED")
	private boolean _used = true;

	/**
	 * Constructor
	 */
	public DBObject() {
	}

	/**
	 * @brief Copy constructor
	 * 
	 * @param right
	 */
	protected DBObject(DBObject right) {
		// Copies only the id. _used keeps its default of true.
		this._id = right._id;
	}

	/**
	 * For internal usage
	 */
	public void onLoaded() {

	};

	/**
	 * @return object id
	 */
	public long id() {
		return _id;
	};


	public void setUsed(boolean used) {
		_used = used;
	}

	public boolean isUsed() {
		return _used;
	}

	/**
	 * Save object in database
	 * 
	 * @ret true when successfully saved.
	 */
	public boolean store() {
		// Any exception from ORMHelper is caught and reported as false.
		try {
			return ORMHelper.save(this);
		} catch (Exception e) {
			return false;
		}
	};

	/**
	 * Delete object from database
	 * 
	 * @ret true when successfully deleted
	 */
	public boolean delete() {
		try {
			return ORMHelper.delete(this);
		} catch (Exception e) {
			return false;
		}
	};

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o.getClass() != this.getClass()) {
			return false;
		}
		// Equal means the exact same class and the same id. Objects whose id is still 0 compare
		// equal to each other.
		return this.id() == ((DBObject) o).id();
	}

	/**
	 * put here your code to create custom tables 
	 * @param db
	 */
	public static void onCreateTable(SQLiteDatabase db){
	}
}
