package cn.evtenex.trueuuid.server;

import cn.evtenex.trueuuid.api.AccountStatus;

import java.util.UUID;

/** The identity a player joined with, as the verified login left it. */
public record AuthenticatedIdentity(UUID uuid, String name, AccountStatus status) {
}
