package com.jalredex.prizebondwallet.profiles;

/**
 * The signed-in account: how it logged in and what the server knows of it.
 */
public final class ProfileData {
    public String loginType, username, fullName, email, password, mobileNo;
    public String socialId, photoUrl, userLink;
    /**
     * No defaults are set: strings start null and ids start at zero.
     */
    public int userId, userModeId;
}
