package cn.evtenex.trueuuid.craftbukkit.v1_20_1;

/** The server platforms a TrueUUID JAR can target, by the id its target file names. */
public enum ServerPlatform {
    SPIGOT("spigot", "Spigot"),
    PAPER("paper", "Paper");

    private final String id;
    private final String displayName;

    ServerPlatform(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /** An unknown id throws, so a JAR with a bad target never starts. */
    public static ServerPlatform fromId(String id) {
        for (ServerPlatform platform : values()) {
            if (platform.id.equals(id)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("unknown platform " + id);
    }
}
