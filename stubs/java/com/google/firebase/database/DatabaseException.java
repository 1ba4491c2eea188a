// Stands in for com.google.firebase.database.DatabaseException (Firebase Realtime Database): thrown
// for bad paths, values that cannot be stored or converted, and carried by DatabaseError.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
