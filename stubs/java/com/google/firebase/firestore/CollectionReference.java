/*
 * REPLACEMENT for Cloud Firestore's CollectionReference (not served here): a collection of the
 * in-process store (see FirebaseFirestore). It is a query without filters, and add() stores a
 * copy of the fields under a new id of 20 random letters and digits, as Firestore's ids are.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, new HashMap<String, Object>());
    }

    public Task<DocumentReference> add(Map<String, ?> data) {
        StringBuilder id = new StringBuilder();
        Map<String, Map<String, Object>> docs = firestore.documents(collectionPath);
        while (id.length() == 0 || docs.containsKey(id.toString())) {
            id.setLength(0);
            for (int i = 0; i < 20; i++) {
                id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            }
        }
        docs.put(id.toString(), new HashMap<String, Object>(data));
        return Tasks.forResult(new DocumentReference(id.toString()));
    }
}
