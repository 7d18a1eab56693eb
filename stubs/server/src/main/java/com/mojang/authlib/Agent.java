package com.mojang.authlib;

/** Stand-in for authlib's game namespace of profile lookups. */
public final class Agent {
    public static final Agent MINECRAFT = new Agent();

    private Agent() {
    }
}
