/*
 * Per-UUID queries for account status and an optional authenticated identity, plus registration of
 * callbacks taking a Player and its AccountStatus.
 */
package cn.evtenex.trueuuid.bukkit;

import cn.evtenex.trueuuid.api.AccountStatus;
import cn.evtenex.trueuuid.server.AuthenticatedIdentity;

import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

public interface TrueuuidBukkitApi {
    AccountStatus statusOf(UUID uuid);

    Optional<AuthenticatedIdentity> identityOf(UUID uuid);

    void registerLoginCallback(BiConsumer<Player, AccountStatus> callback);
}
