/*
 * REPLACEMENT for Cloud Firestore's Query (not served here): equality filters over the documents
 * that FirebaseFirestore keeps in this process. Each whereEqualTo gives a new query with one more
 * filter; get() answers with a snapshot of the documents that match all of them.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new HashMap<>(filters);
        more.put(field, value);
        return new Query(firestore, collectionPath, more);
    }

    public Task<QuerySnapshot> get() {
        if (FirebaseFirestore.queryFailure != null) {
            return Tasks.forException(FirebaseFirestore.queryFailure);
        }
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map<String, Object> fields : firestore.documents(collectionPath).values()) {
            if (matches(fields)) {
                found.add(new DocumentSnapshot(new HashMap<>(fields)));
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }

    private boolean matches(Map<String, Object> fields) {
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            if (!fields.containsKey(filter.getKey()) || !Objects.equals(fields.get(filter.getKey()), filter.getValue())) {
                return false;
            }
        }
        return true;
    }
}
