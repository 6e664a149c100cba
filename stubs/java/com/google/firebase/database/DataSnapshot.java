// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable view of one node of the
// in-memory tree (see FirebaseDatabase). Numbers come back as Long or Double, maps as Map.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final List<String> path;
    private final Object node;

    DataSnapshot(List<String> path, Object node) { this.path = path; this.node = node; }

    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    public DatabaseReference getRef() { return new DatabaseReference(path); }

    /** Map (for objects), List (for array-like nodes), String, Long, Double, Boolean or null. */
    public Object getValue() { return FirebaseDatabase.plain(node); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        Object v = getValue();
        if (v == null || type.isInstance(v)) return (T) v;
        if (type == String.class) return (T) v.toString();
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (type == Long.class) return (T) Long.valueOf(n.longValue());
            if (type == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class) return (T) Float.valueOf(n.floatValue());
        }
        // Only direct instances, toString() for String and the four number boxes are converted
        // here, so any other class throws, unlike Firebase, which fills a plain Java object from a
        // map and refuses to turn a non-string into String.
        throw new DatabaseException("Can't convert " + v.getClass().getSimpleName() + " to " + type.getName());
    }

    public DataSnapshot child(String childPath) {
        List<String> sub = FirebaseDatabase.split(childPath);
        return new DataSnapshot(FirebaseDatabase.join(path, sub), FirebaseDatabase.get(node, sub));
    }

    public boolean exists() { return node != null; }

    public boolean hasChild(String childPath) { return child(childPath).exists(); }

    public boolean hasChildren() { return node instanceof Map; }

    public long getChildrenCount() { return node instanceof Map ? ((Map<?, ?>) node).size() : 0; }

    public Iterable<DataSnapshot> getChildren() {
        if (!(node instanceof Map)) return Collections.emptyList();
        List<DataSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(node).entrySet())
            out.add(new DataSnapshot(FirebaseDatabase.join(path, Collections.singletonList(e.getKey())), e.getValue()));
        return out;
    }

    @Override public String toString() { return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }"; }
}
