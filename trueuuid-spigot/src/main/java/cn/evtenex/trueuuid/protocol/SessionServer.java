package cn.evtenex.trueuuid.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Asks Mojang's session server whether a client joined the session for a server id, which a
 * client with the TrueUUID client part does before it answers the login query.
 */
public final class SessionServer {
    /** Names another session server, such as a local one for a try. */
    public static final String BASE_URL_PROPERTY = "trueuuid.sessionServer";
    static final String MOJANG = "https://sessionserver.mojang.com";
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final String baseUrl = System.getProperty(BASE_URL_PROPERTY, MOJANG);

    /** The joined profile, or empty when the server knows no such join; any other answer throws. */
    public Optional<VerifiedProfile> hasJoined(String name, String serverId) throws IOException, InterruptedException {
        URI uri = URI.create(baseUrl + "/session/minecraft/hasJoined?username="
                + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "&serverId=" + URLEncoder.encode(serverId, StandardCharsets.UTF_8));
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 204) {
            return Optional.empty();
        }
        if (response.statusCode() != 200) {
            throw new IOException("session server answered HTTP " + response.statusCode());
        }
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        List<VerifiedProfile.Property> properties = new ArrayList<>();
        for (JsonElement element : body.getAsJsonArray("properties")) {
            JsonObject property = element.getAsJsonObject();
            properties.add(new VerifiedProfile.Property(property.get("name").getAsString(),
                    property.get("value").getAsString(),
                    property.has("signature") ? property.get("signature").getAsString() : null));
        }
        // Mojang writes the UUID as 32 hex digits without dashes.
        String id = body.get("id").getAsString();
        UUID uuid = new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16), Long.parseUnsignedLong(id.substring(16), 16));
        return Optional.of(new VerifiedProfile(uuid, body.get("name").getAsString(), List.copyOf(properties)));
    }
}
