// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which the registry does not
// serve: an in-memory document store for this process. It starts empty.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    final Map<String, Map<String, Object>> documents = new HashMap<>();

    /**
     * Needs no initialized FirebaseApp, unlike Firestore.
     */
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
