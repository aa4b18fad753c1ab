// Stand-in for Firebase Auth's AuthResult: the result type of a sign-in or sign-up task.
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {}
}
