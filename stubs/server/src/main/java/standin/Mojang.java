package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.Agent;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.GameProfileRepository;
import com.mojang.authlib.ProfileLookupCallback;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileNotFoundException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Mojang's account, profile and session services, not the real ones: the premium
 * accounts it is given, each with a signed skin property; session joins; hasJoined, also over
 * HTTP on 127.0.0.1; and the profile repository the server looks names up in. Unreachable, every
 * service fails.
 */
public final class Mojang implements GameProfileRepository {
    private final Map<String, GameProfile> accounts = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final boolean reachable;
    private HttpServer http;

    public Mojang(boolean reachable, Collection<String> premiumNames) throws GeneralSecurityException {
        this.reachable = reachable;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // The key is made fresh for each instance and its public half is thrown away; Mojang signs
        // textures with its published Yggdrasil key, so a real signature check would reject these.
        PrivateKey signing = generator.generateKeyPair().getPrivate();
        for (String name : premiumNames) {
            GameProfile account = new GameProfile(UUID.randomUUID(), name);
            // Unlike Mojang's, the encoded textures carry no timestamp and an empty textures
            // object, so there is no skin or cape URL.
            String textures = Base64.getEncoder().encodeToString(("{\"profileId\":\"" + undashed(account.getId())
                    + "\",\"profileName\":\"" + name + "\",\"textures\":{}}").getBytes(StandardCharsets.UTF_8));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signing);
            signature.update(textures.getBytes(StandardCharsets.UTF_8));
            account.getProperties().put("textures", new Property("textures", textures,
                    Base64.getEncoder().encodeToString(signature.sign())));
            accounts.put(key(name), account);
        }
    }

    public Optional<GameProfile> account(String name) {
        return Optional.ofNullable(accounts.get(key(name)));
    }

    /** A client signed in to the named account joins the session for serverId. */
    public boolean join(String name, String serverId) {
        // Mojang's join takes an access token and the profile's UUID; here any premium name joins,
        // with no token.
        if (!reachable || !accounts.containsKey(key(name))) {
            return false;
        }
        sessions.add(key(name) + "\n" + serverId);
        return true;
    }

    /** The account whose client joined serverId under this name; throws when unreachable. */
    public Optional<GameProfile> hasJoined(String name, String serverId) {
        if (!reachable) {
            throw new IllegalStateException("Mojang's session service is unreachable");
        }
        return sessions.contains(key(name) + "\n" + serverId) ? account(name) : Optional.empty();
    }

    @Override
    public void findProfilesByNames(String[] names, Agent agent, ProfileLookupCallback callback) {
        for (String name : names) {
            GameProfile account = accounts.get(key(name));
            if (!reachable) {
                callback.onProfileLookupFailed(new GameProfile(null, name), new IOException("Mojang is unreachable"));
            } else if (account == null) {
                callback.onProfileLookupFailed(new GameProfile(null, name),
                        new ProfileNotFoundException("no account is named " + name));
            } else {
                callback.onProfileLookupSucceeded(new GameProfile(account.getId(), account.getName()));
            }
        }
    }

    /** Serves hasJoined on 127.0.0.1 at an ephemeral port; returns its base URL. */
    public String serve() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/session/minecraft/hasJoined", this::hasJoined);
        http.start();
        // Plain HTTP, whereas Mojang's session server is reached over HTTPS.
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void hasJoined(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        byte[] body = new byte[0];
        int status;
        try {
            Optional<GameProfile> joined = hasJoined(query.get("username"), query.get("serverId"));
            status = joined.isPresent() ? 200 : 204;
            if (joined.isPresent()) {
                body = json(joined.get()).getBytes(StandardCharsets.UTF_8);
            }
        } catch (IllegalStateException unreachable) {
            status = 503;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String json(GameProfile profile) {
        JsonArray properties = new JsonArray();
        for (Property property : profile.getProperties().values()) {
            JsonObject json = new JsonObject();
            json.addProperty("name", property.getName());
            json.addProperty("value", property.getValue());
            json.addProperty("signature", property.getSignature());
            properties.add(json);
        }
        JsonObject json = new JsonObject();
        json.addProperty("id", undashed(profile.getId()));
        json.addProperty("name", profile.getName());
        json.add("properties", properties);
        return json.toString();
    }

    private static String undashed(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
