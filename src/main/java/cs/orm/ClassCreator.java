package cs.orm;

import android.database.Cursor;

/**
 * Type of a class's static CREATOR: builds the instance for a row before its fields are read.
 */
public interface ClassCreator<T> {
    T newInstance(Cursor cursor);
}
