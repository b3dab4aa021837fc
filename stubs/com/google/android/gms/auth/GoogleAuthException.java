// Stands in for Play services' GoogleAuthException.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
