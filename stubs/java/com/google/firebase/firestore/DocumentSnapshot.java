/*
 * REPLACEMENT for Cloud Firestore's DocumentSnapshot (not served here): a copy of one stored
 * document's fields, taken when the query ran.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> fields;

    DocumentSnapshot(Map<String, Object> fields) {
        this.fields = fields;
    }

    /** The field's text, or null when the document has no such field. */
    public String getString(String field) {
        return (String) fields.get(field);
    }
}
