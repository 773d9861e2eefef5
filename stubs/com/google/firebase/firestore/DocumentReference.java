// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore): reads and writes the
// in-memory store, answering with completed Tasks whose listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> data = firestore.documents.get(path);
        // Completes at once, unlike Firestore, which answers asynchronously.
        return Tasks.forResult(new DocumentSnapshot(data == null ? null : new HashMap<>(data)));
    }

    public Task<Void> set(Map<String, Object> data) {
        firestore.documents.put(path, new HashMap<>(data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> document = firestore.documents.get(path);
        if (document == null) {
            return Tasks.forException(new IllegalStateException("No document to update: " + path));
        }
        document.putAll(data);
        return Tasks.forResult(null);
    }
}
