// Stands in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a place
// in the in-process database tree, to write to, listen to or query.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.parsePath(pathString));
        if (childPath.size() == path.size()) {
            throw new DatabaseException("Empty child path");
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child with a new unique key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /**
     * Replaces the value here. Maps, lists, strings, numbers and booleans are stored; null or an
     * empty map removes it; ServerValue.TIMESTAMP becomes the current time in milliseconds.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        // This task is already complete, unlike the real client's, which completes once the server
        // confirms the write.
        return FirebaseDatabase.done();
    }

    public Task<Void> removeValue() {
        database.write(path, null);
        return FirebaseDatabase.done();
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
