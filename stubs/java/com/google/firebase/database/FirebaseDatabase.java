// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): a working in-memory
// JSON tree, seeded on first use from the file named by system property "oishi.firebase.seed"
// (default stubs/data/firebase.json; "{backend}" in its strings becomes system property "oishi.backend").
// Writes work from any thread; listeners are called on the Android main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Object LOCK = new Object();
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    /** Immutable tree: TreeMap (never changed once stored) / String / Long / Double / Boolean; null = empty. */
    private static Object root;
    private static boolean seeded;
    private static final List<Registration> registrations = new ArrayList<>();

    /** Firebase key order: integer keys first (numerically), then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(new ArrayList<>()); }

    /**
     * The path is split on '/' with no check of its characters, unlike Firebase, which throws
     * DatabaseException for paths containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) { return new DatabaseReference(split(path)); }

    /** Test hook: drops the tree and all listeners; the next use reseeds from the seed file. */
    public static void reset() {
        synchronized (LOCK) { root = null; seeded = false; registrations.clear(); }
    }

    // ---- tree -------------------------------------------------------------------------------

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        if (path != null) for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static List<String> join(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    static Object get(Object node, List<String> path) {
        for (String k : path) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node;
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll(castMap(node));
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i)); else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Converts a written or seeded value into tree form (maps, Long, Double, String, Boolean). */
    static Object normalize(Object v, String backend) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof String) return backend == null ? v : ((String) v).replace("{backend}", backend);
        if (v instanceof Character) return v.toString();
        if (v instanceof Boolean) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return n.longValue();
            double d = n.doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putNormalized(map, String.valueOf(e.getKey()), e.getValue(), backend);
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); putNormalized(map, k, o.opt(k), backend); }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) putNormalized(map, String.valueOf(i), a.opt(i), backend);
        } else if (v instanceof Collection || v instanceof Object[]) {
            int i = 0;
            for (Object o : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v) putNormalized(map, String.valueOf(i++), o, backend);
        } else {
            // Any other object is rejected here, unlike Firebase, which writes a plain Java object
            // by reading its getters and public fields into a map.
            throw new DatabaseException("Unsupported value type " + v.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putNormalized(Map<String, Object> map, String key, Object value, String backend) {
        Object n = normalize(value, backend);
        if (n != null) map.put(key, n);
    }

    /** Tree value to what getValue() returns: a fresh Map / List (array-like keys) / leaf. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = castMap(node);
        long max = -1;
        for (String k : map.keySet()) { Long i = asIndex(k); if (i == null) { max = Long.MAX_VALUE; break; } max = Math.max(max, i); }
        if (max < 2L * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    private static Long asIndex(String k) {
        if (k.isEmpty() || k.length() > 10 || !k.chars().allMatch(Character::isDigit) || (k.length() > 1 && k.charAt(0) == '0')) return null;
        long v = Long.parseLong(k);
        return v <= Integer.MAX_VALUE ? v : null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<>(KEY_ORDER);
    }

    private static void ensureSeeded() {
        if (seeded) return;
        seeded = true;
        File file = new File(System.getProperty("oishi.firebase.seed", "stubs/data/firebase.json"));
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            root = normalize(new JSONTokener(text).nextValue(), System.getProperty("oishi.backend"));
        } catch (Exception e) {
            System.err.println("FirebaseDatabase stand-in: no seed read from " + file.getAbsolutePath() + ": " + e);
            root = null;
        }
    }

    // ---- reads, writes, listeners -------------------------------------------------------------

    static Object read(List<String> path) {
        synchronized (LOCK) { ensureSeeded(); return get(root, path); }
    }

    /** Applies each (path -> value) write in order, then tells every listener whose node changed. */
    static void write(Map<List<String>, Object> writes) {
        synchronized (LOCK) {
            ensureSeeded();
            Map<List<String>, Object> normalized = new LinkedHashMap<>();
            for (Map.Entry<List<String>, Object> w : writes.entrySet()) normalized.put(w.getKey(), normalize(w.getValue(), null));
            Object old = root;
            for (Map.Entry<List<String>, Object> w : normalized.entrySet()) root = with(root, w.getKey(), 0, w.getValue());
            for (Registration r : new ArrayList<>(registrations)) r.changed(get(old, r.path), get(root, r.path));
        }
    }

    /**
     * No listener is ever cancelled here: onCancelled is not called, whereas Firebase calls it
     * when security rules deny the read.
     */
    static void addValue(List<String> path, ValueEventListener l, boolean once) {
        synchronized (LOCK) {
            ensureSeeded();
            Registration r = new Registration(path, l, null, once);
            if (!once) registrations.add(r);
            DataSnapshot s = new DataSnapshot(path, get(root, path));
            r.post(() -> l.onDataChange(s));
        }
    }

    static void addChild(List<String> path, ChildEventListener l) {
        synchronized (LOCK) {
            ensureSeeded();
            Registration r = new Registration(path, null, l, false);
            registrations.add(r);
            r.changed(null, get(root, path));
        }
    }

    /**
     * Drops the listener from every path it was added at, whichever reference this is reached
     * through, whereas Firebase removes it only from the location of the reference it is called
     * on.
     */
    static void remove(Object listener) {
        synchronized (LOCK) { registrations.removeIf(r -> r.value == listener || r.child == listener); }
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;

        Registration(List<String> path, ValueEventListener value, ChildEventListener child, boolean once) {
            this.path = path; this.value = value; this.child = child; this.once = once;
        }

        /** Runs on the main thread, unless the listener was removed meanwhile. */
        void post(Runnable run) {
            new Handler(Looper.getMainLooper()).post(() -> {
                boolean live;
                synchronized (LOCK) { live = once || registrations.contains(this); }
                if (live) run.run();
            });
        }

        void changed(Object before, Object after) {
            if (before == after || (before != null && before.equals(after))) return;
            if (value != null) { DataSnapshot s = new DataSnapshot(path, after); post(() -> value.onDataChange(s)); return; }
            Map<String, Object> o = castMap(before), n = castMap(after);
            for (String k : o.keySet()) if (!n.containsKey(k)) {
                DataSnapshot s = new DataSnapshot(join(path, Arrays.asList(k)), o.get(k));
                post(() -> child.onChildRemoved(s));
            }
            String prev = null;
            for (Map.Entry<String, Object> e : n.entrySet()) {
                DataSnapshot s = new DataSnapshot(join(path, Arrays.asList(e.getKey())), e.getValue());
                String p = prev;
                if (!o.containsKey(e.getKey())) post(() -> child.onChildAdded(s, p));
                else if (!e.getValue().equals(o.get(e.getKey()))) post(() -> child.onChildChanged(s, p));
                prev = e.getKey();
            }
        }
    }
}
