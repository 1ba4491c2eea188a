// Stands in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): a value read
// from one place of the in-process tree at one moment. getValue() gives fresh copies: HashMap for
// objects, ArrayList for array-like objects (keys 0..n), Long or Double for numbers, String, Boolean.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;    // stored form: a map (in the snapshot's order) or a leaf, null if absent

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return FirebaseDatabase.toPlain(value);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.childOf(value, FirebaseDatabase.parsePath(path)));
    }

    /** The children in the snapshot's order (the query's order, else by key). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }
}
