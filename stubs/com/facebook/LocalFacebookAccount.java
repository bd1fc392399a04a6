// Stand-in for the Facebook SDK (com.facebook.android:facebook-*, a sign-in/sharing service not rebuilt here):
// the local account every login signs in as, read from Java system properties (plain defaults).
package com.facebook;

public final class LocalFacebookAccount {
    private LocalFacebookAccount() {
    }

    public static String id() {
        return System.getProperty("facebook.account.id", "1000000000000001");
    }

    public static String name() {
        return System.getProperty("facebook.account.name", "Local User");
    }

    /** Empty when -Dfacebook.account.email= is given: the account then has no email. */
    public static String email() {
        return System.getProperty("facebook.account.email", "local.user@example.com");
    }

    public static String token() {
        return System.getProperty("facebook.account.token", "local-facebook-token-" + id());
    }
}
