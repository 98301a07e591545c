/*
 * REPLACEMENT for Cloud Firestore (not served here): a small working store of the members the
 * app calls. Documents live in this process only, one map per collection, under generated ids;
 * queries filter by real equality and answer through real Tasks (play-services-tasks), whose
 * listeners run on the main looper as Firestore's do.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** collection name -> (document id -> fields), in insertion order. */
    final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** While set, every query fails with it, as queries do when Firestore cannot be reached. */
    static Exception queryFailure;

    /** Drops every document of every collection (the store outlives one test), and any failure. */
    public static void clearAll() {
        if (instance != null) {
            instance.collections.clear();
        }
        queryFailure = null;
    }

    /** A test's switch: queries fail with the given exception from now on (null: they answer). */
    public static void failQueries(Exception failure) {
        queryFailure = failure;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    Map<String, Map<String, Object>> documents(String collectionPath) {
        Map<String, Map<String, Object>> docs = collections.get(collectionPath);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            collections.put(collectionPath, docs);
        }
        return docs;
    }
}
