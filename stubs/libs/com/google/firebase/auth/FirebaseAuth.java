// Stand-in for Firebase Auth's FirebaseAuth: email/password accounts kept in memory for this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    // Like the real service, a new account is signed in at once.
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        // Only a taken email fails here; Firebase Auth also rejects malformed emails and passwords
        // under six characters, and reports failures with its own exception types.
        if (users.containsKey(email)) {
            source.setException(new Exception("The email address is already in use by another account."));
        } else {
            FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString());
            users.put(email, user);
            passwords.put(email, password);
            currentUser = user;
            source.setResult(new AuthResult());
        }
        return source.getTask();
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (users.containsKey(email) && passwords.get(email).equals(password)) {
            currentUser = users.get(email);
            source.setResult(new AuthResult());
        } else {
            source.setException(new Exception("The email address or the password is wrong."));
        }
        return source.getTask();
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (users.containsKey(email)) {
            // No mail is sent; the task just succeeds.
            source.setResult(null);
        } else {
            source.setException(new Exception("There is no user record corresponding to this email."));
        }
        return source.getTask();
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
