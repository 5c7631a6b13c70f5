package com.elverel.oauth;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Test-local identity provider: answers queued per path (else 400 invalid_grant), records each
 * request as "path body". Its configs reach the registry through oauthserver.config.dir, before
 * the Spring context that every test takes its beans from is built.
 */
public final class TestIdp {
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, Queue<String[]>> ANSWERS = new ConcurrentHashMap<>();
    public static final String URL;
    private static final AnnotationConfigApplicationContext CONTEXT;

    private static final String CONFIGS = """
        [{"oauthConfigId":"salesforce","dbClass":"salesforce","authUri":"/services/oauth2/authorize",
          "tokenUri":"/services/oauth2/token","productionInstanceUrl":"$/prod","sandboxInstanceUrl":"$/sandbox",
          "instanceDomains":["localhost"],"clientId":"sf-id","clientSecret":"sf-secret","scopes":["api"],
          "requestedKeys":{"AUTHORIZATION_CODE":["ACCESSTOKEN","REFRESHTOKEN","instanceurl","identityurl","server",
            "username","CLIENTID","CLIENTSECRET","access-token-expires-in"],"REFRESH_TOKEN":["ACCESSTOKEN"]}},
         {"oauthConfigId":"bigquery","dbClass":"bigquery","authUri":"$/g/auth","tokenUri":"$/g/token",
          "userInfoUri":"$/g/me","clientId":"g-id","clientSecret":"g-secret","scopes":["email"],
          "requestedKeys":{"AUTHORIZATION_CODE":["ACCESSTOKEN","REFRESHTOKEN","username"],
            "REFRESH_TOKEN":["ACCESSTOKEN","access-token-issue-time","access-token-expires-in"]}},
         {"oauthConfigId":"slack","dbClass":"slack","authUri":"$/s/auth","tokenUri":"$/s/token"}]
        """;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                REQUESTS.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] answer = ANSWERS.getOrDefault(path, new ArrayDeque<>()).poll();
                byte[] body = (answer == null ? "{\"error\":\"invalid_grant\"}" : answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer == null ? 400 : Integer.parseInt(answer[0]), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            URL = "http://localhost:" + server.getAddress().getPort();
            Path dir = Files.createTempDirectory("oauth-configs");
            Files.writeString(dir.resolve("test.json"), CONFIGS.replace("$", URL));
            System.setProperty("oauthserver.config.dir", dir.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        CONTEXT = new AnnotationConfigApplicationContext("com.elverel.oauth");
    }

    private TestIdp() {}

    /** Queues one answer for the next request to the path. */
    public static void answer(String path, int status, String json) {
        ANSWERS.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>()).add(new String[] {Integer.toString(status), json});
    }

    public static <T> T bean(Class<T> type) {
        return CONTEXT.getBean(type);
    }
}
