package com.comphenix.protocol;

import java.util.List;

/** Stand-in for ProtocolLib's packet types: the login packets a client sends, by server class. */
public final class PacketType {
    private final String handleClass;

    private PacketType(String handleClass) {
        this.handleClass = handleClass;
    }

    public static final class Login {
        public static final class Client {
            public static final PacketType START =
                    new PacketType("net.minecraft.network.protocol.login.PacketLoginInStart");
            public static final PacketType CUSTOM_PAYLOAD =
                    new PacketType("net.minecraft.network.protocol.login.PacketLoginInCustomPayload");

            private Client() {
            }
        }

        private Login() {
        }
    }

    /** The type of a received server packet; null for one that no listener can ask for. */
    public static PacketType fromHandle(Object handle) {
        for (PacketType type : List.of(Login.Client.START, Login.Client.CUSTOM_PAYLOAD)) {
            if (type.handleClass.equals(handle.getClass().getName())) {
                return type;
            }
        }
        return null;
    }
}
