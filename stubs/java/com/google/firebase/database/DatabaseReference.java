// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree of
// FirebaseDatabase (see there); reads, writes and listener registration go through it.
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    final List<String> path;

    DatabaseReference(List<String> path) { this.path = Collections.unmodifiableList(path); }

    public DatabaseReference child(String pathString) { return new DatabaseReference(FirebaseDatabase.join(path, FirebaseDatabase.split(pathString))); }

    public DatabaseReference getParent() { return path.isEmpty() ? null : new DatabaseReference(path.subList(0, path.size() - 1)); }

    public DatabaseReference getRoot() { return new DatabaseReference(Collections.<String>emptyList()); }

    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    /** Accepts Map / List / String / Number / Boolean / null (null deletes); callable from any thread. */
    public void setValue(Object value) { FirebaseDatabase.write(Collections.singletonMap(path, value)); }

    public void removeValue() { setValue(null); }

    /** Each key may be a child path ("a/b"); all writes are applied together. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) writes.put(FirebaseDatabase.join(path, FirebaseDatabase.split(e.getKey())), e.getValue());
        FirebaseDatabase.write(writes);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addValue(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) { FirebaseDatabase.addValue(path, listener, true); }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.addChild(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) { FirebaseDatabase.remove(listener); }

    public void removeEventListener(ChildEventListener listener) { FirebaseDatabase.remove(listener); }

    @Override public boolean equals(Object o) { return o instanceof DatabaseReference && ((DatabaseReference) o).path.equals(path); }

    @Override public int hashCode() { return path.hashCode(); }

    @Override public String toString() { return "/" + String.join("/", path); }
}
