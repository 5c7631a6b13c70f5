/*
 * Converts OAuth token and config values into the OAuth service's protobuf messages, and converts
 * two of its responses back into value classes. Token info and config info go out; token-refresh
 * responses and custom-config-validation responses come back. Every conversion copies field by
 * field, with nothing kept between calls.
 */
package com.elverel.credentials.util;

import com.elverel.credentials.interfaces.oauthservice.AccessTokenInfo;
import com.elverel.credentials.interfaces.oauthservice.OAuthConfigInfo;
import com.elverel.credentials.interfaces.oauthservice.ValidateCustomOAuthConfigResponse;
import com.elverel.credentials.interfaces.oauthservice.ValidateOrRefreshTokenResponse;
import com.google.common.base.Strings;
import com.vallalor.connect.oauthservice.OAuthServiceProto;

/**
 * Converts between the OAuth value classes and their protobuf messages.
 */
public final class OAuthServiceProtoConverter {

    private OAuthServiceProtoConverter() {
    }

    public static OAuthServiceProto.AccessTokenInfo accessTokenInfoToProtobuf(AccessTokenInfo info) {
        // Null strings go out as "" because protobuf builder setters reject null. The expired flag
        // is a primitive boolean and is copied unchanged.
        return OAuthServiceProto.AccessTokenInfo.newBuilder()
                .setAccessToken(Strings.nullToEmpty(info.getAccessToken()))
                .setAccessTokenIssueTime(Strings.nullToEmpty(info.getAccessTokenIssueTime()))
                .setAccessTokenExpiresIn(Strings.nullToEmpty(info.getAccessTokenExpiresIn()))
                .setAccessTokenExpired(info.isAccessTokenExpired())
                .build();
    }

    public static OAuthServiceProto.OAuthConfigInfo oauthConfigInfoToProtobufOAuthConfigInfo(OAuthConfigInfo info) {
        // Only the config id is guarded against null here. The client id and secret must therefore
        // be non-null, as they are in the OAuthConfigInfo("", "") the tests and the example pass.
        return OAuthServiceProto.OAuthConfigInfo.newBuilder()
                .setOauthConfigId(Strings.nullToEmpty(info.getOauthConfigId()))
                .setClientId(info.getClientId())
                .setClientSecret(info.getClientSecret())
                .build();
    }

    public static ValidateOrRefreshTokenResponse protobufVRTResponseToVRTResponse(OAuthServiceProto.ValidateOrRefreshTokenResponse proto) {
        // The nested token info is rebuilt field by field into a new AccessTokenInfo. It is then
        // passed together with the refresh token and id token taken from the outer response.
        OAuthServiceProto.AccessTokenInfo info = proto.getAccessTokenInfo();
        return new ValidateOrRefreshTokenResponse(
                new AccessTokenInfo(info.getAccessToken(), info.getAccessTokenIssueTime(), info.getAccessTokenExpiresIn(),
                        info.getAccessTokenExpired()),
                proto.getRefreshToken(), proto.getIdToken());
    }

    public static ValidateCustomOAuthConfigResponse protobufVCOCResponseToVCOCResponse(OAuthServiceProto.ValidateCustomOAuthConfigResponse proto) {
        return new ValidateCustomOAuthConfigResponse(proto.getCustomOauthConfigId(), proto.getConfigLabel());
    }
}
