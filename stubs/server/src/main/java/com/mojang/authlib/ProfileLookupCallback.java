package com.mojang.authlib;

/** Stand-in for authlib's answer to one looked-up name. */
public interface ProfileLookupCallback {
    void onProfileLookupSucceeded(GameProfile profile);

    void onProfileLookupFailed(GameProfile profile, Exception exception);
}
