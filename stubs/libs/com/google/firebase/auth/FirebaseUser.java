// Stand-in for Firebase Auth's FirebaseUser: one account of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final String uid;
    private boolean emailVerified = false;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public synchronized boolean isEmailVerified() {
        return emailVerified;
    }

    // There is no mailbox behind the stand-in: sending the verification counts as the user
    // following its link.
    public synchronized Task<Void> sendEmailVerification() {
        emailVerified = true;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
