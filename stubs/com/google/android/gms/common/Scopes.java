// Stands in for Play services' Scopes.
package com.google.android.gms.common;

public class Scopes {
    public static final String PROFILE = "profile";
}
