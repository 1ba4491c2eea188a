// Stands in for com.google.firebase.database.OnDisconnect (Firebase Realtime Database): a write the
// database does when this client goes away. Here the client goes away on FirebaseDatabase.goOffline().
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class OnDisconnect {
    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public Task<Void> removeValue() {
        database.removeOnDisconnect(path);
        return FirebaseDatabase.done();
    }
}
