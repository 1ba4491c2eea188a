// Stands in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): one
// JSON-like tree kept in this process. Writes replace whole nodes (copy on write, so snapshots never
// change); after each write every listener whose view changed is told on the main looper, as the
// real client delivers its callbacks.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Keeps the whole tree in memory for this process alone; the real database syncs through a server,
 * so there other clients' writes reach these listeners and data outlives the process. Here
 * listeners see only this process's own writes.
 */
public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Pattern BAD_KEY = Pattern.compile(".*[.#$\\[\\]\\x00-\\x1F\\x7F].*");
    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            return compareKeys(a, b);
        }
    };
    private static FirebaseDatabase instance;

    /** One listener on one query; lastView is what it was last told. */
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean active = true;
        Object lastView;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<List<String>> removeOnDisconnect = new ArrayList<>();
    private final Random random = new Random();
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, parsePath(path));
    }

    /** This client leaves: the onDisconnect() writes it asked for are done now. */
    public void goOffline() {
        List<List<String>> paths;
        synchronized (this) {
            paths = new ArrayList<>(removeOnDisconnect);
            removeOnDisconnect.clear();
        }
        for (List<String> path : paths) {
            write(path, null);
        }
    }

    synchronized void removeOnDisconnect(List<String> path) {
        removeOnDisconnect.add(path);
    }

    void write(List<String> path, Object value) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            // The write lands in the tree before any listener is checked, and the changed
            // listeners' calls go out together in one posted batch, so each listener is called
            // once per write with the tree as that write left it.
            root = put(root, path, 0, stored(value, System.currentTimeMillis()));
            for (Registration r : registrations) {
                Object view = r.query.view(read(r.query.path));
                if (!Objects.equals(view, r.lastView)) {
                    tell(r, view, events);
                }
            }
            // Posted while still holding the lock, so writes from several threads are told in order.
            post(events);
        }
    }

    void register(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            tell(r, query.view(read(query.path)), events);
            if (!once) {
                registrations.add(r);
            }
            post(events);
        }
    }

    synchronized void unregister(List<String> path, ValueEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration r = it.next();
            if (r.query.path.equals(path) && r.listener == listener) {
                r.active = false;
                it.remove();
            }
        }
    }

    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        char[] key = new char[20];
        if (now == lastPushTime) {
            // Same millisecond: count up the random part so keys still sort in push order.
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) {
                lastPushRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastPushRandom[i]++;
            }
        } else {
            for (int i = 0; i < 12; i++) {
                lastPushRandom[i] = random.nextInt(64);
            }
        }
        lastPushTime = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(key);
    }

    private Object read(List<String> path) {
        return childOf(root, path);
    }

    /** Adds telling r the view to events, and remembers it as what r was last told. */
    private static void tell(final Registration r, Object view, List<Runnable> events) {
        r.lastView = view;
        final DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), view);
        events.add(new Runnable() {
            @Override
            public void run() {
                // A listener removed after the change was made is not told any more.
                if (r.active) {
                    if (r.once) {
                        r.active = false;
                    }
                    r.listener.onDataChange(snapshot);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return (Map<String, Object>) node;
    }

    private static void post(final List<Runnable> events) {
        if (events.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    event.run();
                }
            }
        });
    }

    /**
     * The real client completes a write's task only once the server has acknowledged it, and can
     * fail it. This task is already successful when returned, so completion listeners run on the
     * next main-looper turn.
     */
    static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    // ---- the tree ----

    static List<String> parsePath(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (BAD_KEY.matcher(part).matches()) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Paths must not contain '.', '#', '$', '[', or ']'");
            }
            parts.add(part);
        }
        return parts;
    }

    static Object childOf(Object node, List<String> path) {
        for (String part : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** A copy of node with value at path; nodes left empty disappear. */
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll(children(node));
        }
        Object child = put(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            copy.remove(path.get(i));
        } else {
            copy.put(path.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** The stored form of a written value: sorted maps (lists become maps keyed "0".."n-1") and leaves. */
    private static Object stored(Object value, long now) {
        if (value == null) {
            return null;
        }
        // The device's own clock is used at the moment of writing. The real database resolves
        // TIMESTAMP on its server, so the stored value there is the server's time, not this
        // device's.
        if (value.equals(ServerValue.TIMESTAMP)) {
            return now;
        }
        if (value instanceof Map || value instanceof List) {
            Map<String, Object> node = new TreeMap<>(KEY_ORDER);
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!(e.getKey() instanceof String)) {
                        throw new DatabaseException("Map keys must be strings: " + e.getKey());
                    }
                    String key = (String) e.getKey();
                    parsePath(key);
                    Object child = stored(e.getValue(), now);
                    if (child != null) {
                        node.put(key, child);
                    }
                }
            } else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    Object child = stored(list.get(i), now);
                    if (child != null) {
                        node.put(String.valueOf(i), child);
                    }
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        // The real client can also store custom objects by mapping their public fields and
        // getters. This stub accepts only maps, lists, strings, numbers and booleans, and throws
        // for any other class.
        throw new DatabaseException("Cannot store a " + value.getClass().getName()
                + "; use maps, lists, strings, numbers and booleans");
    }

    /** Fresh plain copies: HashMap, or ArrayList when more than half of the keys 0..max are used. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = children(node);
        int max = -1;
        for (String key : map.keySet()) {
            if (!key.matches("0|[1-9][0-9]{0,8}")) {
                max = -1;
                break;
            }
            max = Math.max(max, Integer.parseInt(key));
        }
        if (max >= 0 && 2 * map.size() > max + 1) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), toPlain(e.getValue()));
        }
        return out;
    }

    /** Key order: keys that are 32-bit integers first, numerically, then the rest as strings. */
    private static int compareKeys(String a, String b) {
        Long ia = INT_KEY.matcher(a).matches() ? Long.valueOf(a) : null;
        Long ib = INT_KEY.matcher(b).matches() ? Long.valueOf(b) : null;
        ia = ia != null && ia == ia.intValue() ? ia : null;
        ib = ib != null && ib == ib.intValue() ? ib : null;
        if (ia != null && ib != null) {
            return Long.compare(ia, ib);
        }
        if (ia != null || ib != null) {
            return ia != null ? -1 : 1;
        }
        return a.compareTo(b);
    }
}
