// Stands in for Play services' Status: every call succeeds.
package com.google.android.gms.common.api;

public class Status {
    public boolean isSuccess() {
        return true;
    }
}
