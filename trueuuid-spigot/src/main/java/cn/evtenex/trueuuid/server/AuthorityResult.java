package cn.evtenex.trueuuid.server;

import java.util.UUID;

/** What Mojang's profile lookup says of a name; anything but a clear answer is Unavailable. */
public sealed interface AuthorityResult {
    record PremiumProfile(UUID uuid, String name) implements AuthorityResult {
    }

    record DefinitelyAbsent(String name) implements AuthorityResult {
    }

    record Unavailable(Failure failure) implements AuthorityResult {
    }

    enum Failure {
        MALFORMED_RESPONSE,
        INTERNAL_ERROR,
        NAME_MISMATCH
    }
}
