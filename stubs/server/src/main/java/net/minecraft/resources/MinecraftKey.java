package net.minecraft.resources;

/** Stand-in for a namespaced key such as trueuuid:auth. */
public record MinecraftKey(String id) {
}
