/*
 * Extends the inherited authorization URL with Slack's user-scope parameter, built from the
 * USERSCOPES attribute; every other part of the URL comes unchanged from the inherited flow.
 */
package com.elverel.oauth.requestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class SlackOAuthRequestor extends BaseOAuthRequestor {

    @Override
    public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
                                                                                IOAuthConfig oauthConfig,
                                                                                String redirectUri) throws NoSuchAlgorithmException, IOException {
        AuthorizationCodeRequestUrlWrapper url = super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);

        AuthorizationCodeRequestUrl requestUrl = url.getRequestUrl();
        // Comma-separated user scopes are sent space-separated
        String userScopes = providedAttrs.getOrDefault("USERSCOPES", "");
        // An empty attribute adds nothing. Example: "users:read, chat:write" becomes "users:read
        // chat:write", while an empty entry as in "a,,b" leaves a double space.
        if (!userScopes.isEmpty()) {
            String formattedScopes = Arrays.stream(userScopes.split(","))
                    .map(String::trim)
                    .collect(Collectors.joining(" "));
            requestUrl.set("user_scope", formattedScopes);
        }

        return url;
    }

}
