// Stands in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database): told,
// on the main looper, the whole value at a place in the database and again after each change.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
