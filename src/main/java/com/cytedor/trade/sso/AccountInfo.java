package com.cytedor.trade.sso;

/**
 * The account SdkCore was told of: a registered user, or an anonymous one.
 */
public class AccountInfo {
    private static String sAnonymousId;
    public final boolean registered;
    public final boolean anonymous;
    private final String userId;

    AccountInfo(boolean registered, String userId) {
        this.registered = registered;
        this.anonymous = !registered;
        this.userId = userId;
        if (anonymous) {
            sAnonymousId = userId;
        }
    }

    public Object getUserId() {
        return userId;
    }

    public static String getAnonymousId() {
        return sAnonymousId;
    }
}
