package wyvern.common.util;

import java.util.Hashtable;

/**
 * A Hashtable keyed by int. The keys are stored as Integers, so keys() enumerates Integers.
 */
public class IntHashtable extends Hashtable {
    public IntHashtable() {
        super();
    }

    public IntHashtable(int capacity) {
        super(capacity);
    }

    public Object put(int key, Object value) {
        return put(Integer.valueOf(key), value);
    }

    public Object get(int key) {
        return get(Integer.valueOf(key));
    }

    public Object remove(int key) {
        return remove(Integer.valueOf(key));
    }
}
