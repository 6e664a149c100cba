// Stand-in for Firebase Realtime Database's DatabaseException: thrown for values it cannot store.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) { super(message); }
}
