/*
 * Pairs a service identifier with an account name.
 */
package com.renmenix.findery.ui;

public class SocialAccount {
    public String service;
    public String name;
}
