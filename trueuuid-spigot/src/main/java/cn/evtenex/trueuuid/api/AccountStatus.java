package cn.evtenex.trueuuid.api;

/** How a player's account was verified at login; UNKNOWN when nothing is recorded. */
public enum AccountStatus {
    PREMIUM,
    OFFLINE,
    UNKNOWN
}
