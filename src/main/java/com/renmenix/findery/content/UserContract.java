/*
 * Singleton contract fixed to the user provider's authority; instance() exposes it as the base
 * FinderyContract type.
 */
package com.renmenix.findery.content;

public class UserContract extends FinderyContract {
    private static final String AUTHORITY =
            "com.renmenix.findery.content.UserContentProvider";

    private static final UserContract INSTANCE = new UserContract();

    private UserContract() {
        super(AUTHORITY);
    }

    public static FinderyContract instance() {
        return INSTANCE;
    }
}
