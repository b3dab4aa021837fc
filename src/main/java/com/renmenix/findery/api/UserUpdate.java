/*
 * Carries profile and sign-up fields to the request builders: makeCreateUserParams reads the
 * account, newsletter and social fields, makeUpdateProfileEntity the profile and password fields,
 * and makeUpdateAvatarParams only the avatar file.
 */
package com.renmenix.findery.api;

import java.io.File;
import java.io.Serializable;

/**
 * API data class for operations to create or update a user profile
 */
public class UserUpdate implements Serializable {
    public String realName;
    public String bio;
    public String location;
    public String username;
    public String currentPassword;
    public String newPassword;
    public String email;
    public String website;
    public String twitter;
    public File avatar;
    public boolean sendNewsletters;
    public boolean sendDailyChallenges;
    public String facebookId;
    public String facebookEmail;
    public String facebookAccessToken;
    public String googleId;
    public String googleEmail;
    public String googleAccessToken;
}
