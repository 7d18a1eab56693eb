package com.mojang.authlib.yggdrasil;

/** Stand-in for authlib's answer that no account has the looked-up name. */
public final class ProfileNotFoundException extends Exception {
    public ProfileNotFoundException(String message) {
        super(message);
    }
}
