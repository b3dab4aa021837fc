// Stands in for Play services' Plus: the device's Google account and person are the statics a run may set.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
    public static final Object API = new Object();
    public static final Accounts AccountApi = new Accounts();
    public static final People PeopleApi = new People();

    public static String sAccountName = "test.user@gmail.com";
    public static Person sPerson = new Person("100000000000000000001", "Test User", "file:///nonexistent/avatar.png");

    public static class Accounts {
        /**
         * The client argument is ignored here, while Play services needs a connected client for
         * this call.
         */
        public String getAccountName(GoogleApiClient client) {
            return sAccountName;
        }
    }

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return sPerson;
        }
    }
}
