package com.comphenix.protocol.injector.temporary;

import com.comphenix.protocol.injector.netty.channel.NettyChannelInjector;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.bukkit.entity.Player;

/**
 * Stand-in for ProtocolLib's temporary players: the Player of a connection that has not joined
 * yet, which only leads back to its injector.
 */
public final class TemporaryPlayerFactory {
    public static NettyChannelInjector getInjectorFromPlayer(Player player) {
        return Proxy.isProxyClass(player.getClass())
                && Proxy.getInvocationHandler(player) instanceof Temporary temporary ? temporary.injector() : null;
    }

    public static Player createTemporaryPlayer(NettyChannelInjector injector) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                new Temporary(injector));
    }

    private record Temporary(NettyChannelInjector injector) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] arguments) throws Exception {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, arguments);
            }
            // Every Player method throws in this stub, unlike ProtocolLib's temporary player,
            // which also answers a few, such as getAddress, sendMessage and kickPlayer.
            throw new UnsupportedOperationException("a temporary player has no " + method.getName());
        }
    }

    private TemporaryPlayerFactory() {
    }
}
