package com.galvedor.comm.oauth;

/**
 * External authentication providers. The application settings name their keys after providerName, e.g.
 * "google.clientID", "google.clientSecret", "google.scopes".
 */
public enum AuthenticationProvider
{
    Facebook("facebook"),
    Google("google"),
    LinkedIn("linkedin"),
    Microsoft("microsoft"),
    Twitter("twitter");

    /**
     * Lower-case prefix of the setting keys; renaming it renames every setting key of the
     * provider.
     */
    public final String providerName;

    AuthenticationProvider(String providerName)
    {
        this.providerName = providerName;
    }
}
