/*
 * Singleton contract fixed to the transient provider's authority; the private constructor leaves
 * instance() as the only way to obtain it.
 */
package com.renmenix.findery.content;

public class TransientContract extends FinderyContract {

    private static final String AUTHORITY =
            "com.renmenix.findery.content.TransientContentProvider";

    private static final TransientContract INSTANCE = new TransientContract();

    private TransientContract() {
        super(AUTHORITY);
    }

    public static TransientContract instance() {
        return INSTANCE;
    }
}
