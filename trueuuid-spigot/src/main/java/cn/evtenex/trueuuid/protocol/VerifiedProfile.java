package cn.evtenex.trueuuid.protocol;

import java.util.List;
import java.util.UUID;

/** A profile that Mojang vouched for, with its properties such as the signed skin. */
public record VerifiedProfile(UUID uuid, String name, List<Property> properties) {
    /** One profile property; signature is null for an unsigned one. */
    public record Property(String name, String value, String signature) {
    }
}
