// Stands in for com.google.firebase.database.Query (Firebase Realtime Database): a place in the
// in-process tree, optionally limited to its last children in key order. Listeners are told on
// the main looper.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final int limitLast;        // 0: no limit

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, 0);
    }

    private Query(FirebaseDatabase database, List<String> path, int limitLast) {
        this.database = database;
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.limitLast = limitLast;
    }

    /** Only the last `limit` children, in key order (push keys: the newest). */
    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer");
        }
        return new Query(database, path, limit);
    }

    /** Told the current value now (posted) and after every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(this, listener, false);
        return listener;
    }

    /** Told the current value once (posted), then forgotten. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(path, listener);
    }

    DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** What this query sees of the stored node (stored maps are in key order). */
    Object view(Object node) {
        if (limitLast == 0 || !(node instanceof Map) || ((Map<?, ?>) node).size() <= limitLast) {
            return node;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        int skip = ((Map<?, ?>) node).size() - limitLast;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            if (skip-- <= 0) {
                out.put((String) e.getKey(), e.getValue());
            }
        }
        return out;
    }
}
