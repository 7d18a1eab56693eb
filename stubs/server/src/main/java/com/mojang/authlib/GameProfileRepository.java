package com.mojang.authlib;

/** Stand-in for authlib's name-to-profile lookup, which answers through the callback. */
public interface GameProfileRepository {
    void findProfilesByNames(String[] names, Agent agent, ProfileLookupCallback callback);
}
