package cs.orm;

import android.util.Pair;

/**
 * Column name and value, as used by the ORM filters (see U.pair).
 */
public class KeyPair extends Pair<String, Object> {
    public KeyPair(String name, Object value) {
        super(name, value);
    }
}
