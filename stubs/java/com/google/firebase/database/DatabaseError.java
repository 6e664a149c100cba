// Stand-in for Firebase Realtime Database's DatabaseError (the in-memory stand-in never cancels a
// listener, so this only carries a code and a message).
package com.google.firebase.database;

public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;
    public static final int DISCONNECTED = -4;
    private final int code;
    private final String message;

    public DatabaseError(int code, String message) { this.code = code; this.message = message; }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public String getDetails() { return ""; }

    public DatabaseException toException() { return new DatabaseException(message); }

    @Override public String toString() { return "DatabaseError: " + message; }
}
