/*
 * String constants for the two social service names.
 */
package com.renmenix.findery.ui;

public class SocialServiceName {
    public static final String FACEBOOK = "facebook";
    public static final String TWITTER = "twitter";
}
