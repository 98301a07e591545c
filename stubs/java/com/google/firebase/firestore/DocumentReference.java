/*
 * REPLACEMENT for Cloud Firestore's DocumentReference (not served here): names a document that
 * CollectionReference.add stored in the in-process store.
 */
package com.google.firebase.firestore;

public class DocumentReference {

    private final String id;

    DocumentReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
