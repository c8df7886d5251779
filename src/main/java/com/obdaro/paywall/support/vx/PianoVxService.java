/*
 * Token-based login against the paywall's HTTP API. The caller opens getAuthenticateUrl, and the
 * login page sends the browser to the fixed redirect URI with a "code" query parameter.
 * processResponseForAuthorization exchanges that code for an access token, then calls the
 * access-check endpoint with the token to learn whether access is granted. An authorized user is
 * saved in a file-backed UserStore, which getAuthorizedUser reads back within the configured
 * validity period and logout clears. Both HTTP calls run synchronously on the calling thread
 * through the supplied OkHttpClient.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PianoVxService implements TokenAuthenticationService {

    private static final String AUTH_HEADER_FORMAT = "Basic %s";

    private final ConfigData configData;
    private final UserStore userStore;
    /**
     * https URL on the configured host; every endpoint URL is derived from it by appending path
     * segments and query parameters.
     */
    private final HttpUrl baseUrl;
    private final Clock clock;
    private final OkHttpClient network;
    /**
     * Reads the API responses; the user store uses Utils.gson() for its own JSON instead.
     */
    private final Gson gson = new Gson();

    /**
     * Sent as redirect_uri both in the login URL and in the token-exchange form, so the two stay
     * identical.
     */
    static private final String REDIRECT_URI_STRING = "https://www.redirect.example";
    /**
     * Host part of REDIRECT_URI_STRING, kept as a separate constant that must change along with
     * it.
     */
    static private final String REDIRECT_HOST_STRING = "www.redirect.example";
    /**
     * Query parameter of the redirect URL that carries the authorization code.
     */
    static private final String REDIRECT_PARAMETER_TOKEN_KEY = "code";

    public PianoVxService(ConfigData configData, File userStorage, Clock clock, OkHttpClient network) {
        this.configData = configData;
        this.userStore = new PianoVxUserStore(userStorage);
        this.clock = clock;
        this.network = network;
        final HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");
        builder.host(configData.getHost());
        baseUrl = builder.build();

        // At construction, a stored user that is still within the validity period but has a null
        // or empty token is removed through logout.
        Optional<PaywallUser> potentialAuthUser = userStore.getActiveUser(clock, configData.getLoginValidDurationDays());

        if (potentialAuthUser.isPresent()) {
            // The cast relies on PianoVxUserStore reading stored users back as User.
            User user = (User) potentialAuthUser.get();
            if (user.getAuthToken() == null || "".equals(user.getAuthToken())) {
                logout();
            }
        }
    }

    private static HttpUrl getHttpUrlForAuthenticate(HttpUrl baseUrl) {
        return baseUrl.newBuilder()
            .addPathSegment("api")
            .addPathSegment("v3")
            .addPathSegment("oauth")
            .addPathSegment("authToken")
            .build();
    }

    /**
     * Authorization-code grant form: client credentials, the code taken from the redirect, and the
     * same redirect URI used for login.
     */
    private static RequestBody getBodyForAuthenticatePost(ConfigData configData,
        String tokenCode) {
        return new FormBody.Builder()
            .add("client_id", configData.getClientId())
            .add("client_secret", configData.getClientSecret())
            .add("code", tokenCode)
            .add("grant_type", "authorization_code")
            .add("redirect_uri", REDIRECT_URI_STRING)
            .build();
    }

    /**
     * Access-check URL /api/v3/access/check?rid=<resourceId>&aid=<aId>; requestUserWithToken
     * passes the client id as aid.
     */
    private static HttpUrl getHttpUrlForTokenAuthorization(HttpUrl baseUrl, String resourceId,
        String aId) {
        return baseUrl.newBuilder()
            .addPathSegment("api")
            .addPathSegment("v3")
            .addPathSegment("access")
            .addPathSegment("check")
            .addQueryParameter("rid", resourceId)
            .addQueryParameter("aid", aId)
            .build();
    }


    /**
     * HttpUrl.parse returns null for a string it cannot parse, so a malformed URL fails here with
     * an exception that processResponseForAuthorization turns into an ERROR result.
     */
    private Optional<TokenData> authenticateWithUrl(String url) throws IOException {
        final String tokenCode = HttpUrl
            .parse(url)
            .queryParameter(REDIRECT_PARAMETER_TOKEN_KEY);
        return authenticateWithCode(tokenCode);
    }

    private Optional<TokenData> authenticateWithCode(String tokenCode) throws IOException {
        final RequestBody body = getBodyForAuthenticatePost(configData, tokenCode);
        final HttpUrl authenticateUrl = getHttpUrlForAuthenticate(baseUrl);

        final Request request = new Request.Builder()
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .url(authenticateUrl)
            .post(body)
            .build();

        final Response response = network.newCall(request)
            .execute();

        final Optional<TokenData> tokenDataOptional;
        // Any status below 400 counts as success at the HTTP level; the body must also report code
        // 0 for the token to be accepted. A status of 400 or above, or a nonzero code, gives
        // absent.
        if (response.code() < 400) {
            final TokenData tokenData = gson.fromJson(response.body()
                .charStream(), TokenData.class);
            if (tokenData.code == 0) {
                tokenDataOptional = Optional.of(tokenData);
            } else {
                tokenDataOptional = Optional.absent();
            }
        } else {
            tokenDataOptional = Optional.absent();
        }
        return tokenDataOptional;
    }

    private Optional<User> requestUserWithToken(TokenData tokenData) throws IOException {
        final HttpUrl authCheckUrl = getHttpUrlForTokenAuthorization(
            baseUrl,
            configData.getResourceId(),
            configData.getClientId());
        // The access token from the exchange goes in a Bearer Authorization header.
        final Request getUserRequest = new Request.Builder()
            .url(authCheckUrl)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("Authorization", "Bearer " + tokenData.accessToken)
            .get()
            .build();

        final Response response = network.newCall(getUserRequest)
            .execute();

        final Optional<User> userOptional;
        final int responseCode = response.code();
        if (responseCode < 400) {
            final AccessValidationData accessValidationData =
                gson.fromJson(response.body()
                    .charStream(), AccessValidationData.class);
            // A user is built only when access.granted is true; it gets the token and an AuthData
            // stamped with clock.seconds(), which processResponseForAuthorization then checks.
            if (accessValidationData.accessData.granted) {
                final User authenticatedUser = User.newBuilder()
                        .user(accessValidationData.accessData.userData)
                        .authToken(tokenData.accessToken)
                        .build();
                authenticatedUser.setAuthData(AuthData.createAuthAt(clock.seconds()));
                userOptional = Optional.of(authenticatedUser);
            } else {
                userOptional = Optional.absent();
            }
        } else {
            userOptional = Optional.absent();
        }

        return userOptional;
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        // Delegates to the store, passing the configured login validity days.
        return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    }

    @Override
    public void logout() {
        userStore.removeUser();
    }

    @Override
    public String getAuthenticateUrl() {
        final HttpUrl.Builder builder = baseUrl.newBuilder()
            .addPathSegment("checkout")
            .addPathSegment("user")
            .addPathSegment("loginShow")
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", configData.getClientId())
            .addQueryParameter("redirect_uri", REDIRECT_URI_STRING);

        return builder.build()
            .toString();
    }

    @Override
    public String getRedirectHost() {
        return REDIRECT_HOST_STRING;
    }

    @Override
    public PaywallAuthorization processResponseForAuthorization(String url) {
        // Stays null until a branch builds a result; any path that leaves it null ends in the
        // generic FAILURE result below.
        PaywallAuthorization result = null;
        try {
            Optional<TokenData> tokenDataOptional = authenticateWithUrl(url);
            if (tokenDataOptional.isPresent()) {
                final Optional<User> userOptional = requestUserWithToken(tokenDataOptional.get());

                if (userOptional.isPresent()) {
                    final User user = userOptional.get();

                    // On success the AuthData is replaced with one stamped from clock.timestamp()
                    // before the user is saved, so only authorized users reach the store.
                    if (user.getAuthData() != null && user.getAuthData().isAuthorized()) {
                        final AuthData authData = AuthData.createAuthAt(clock.timestamp());
                        user.setAuthData(authData);
                        userStore.setActiveUser(user);
                        result = PaywallAuthData.newBuilder()
                                .message("OK")
                                .userOptional(Optional.<PaywallUser>of(user))
                                .status(PaywallAuthorization.Status.AUTHORIZED)
                                .build();
                    } else {
                        // The access check returned a user, but its AuthData does not report
                        // authorized: UNAUTHORIZED is returned with the user attached, and nothing
                        // is stored.
                        result = PaywallAuthData.newBuilder()
                                .message("FAILURE: NO SUBSCRIPTION")
                                .userOptional(Optional.<PaywallUser>of(user))
                                .status(PaywallAuthorization.Status.UNAUTHORIZED)
                                .build();
                    }
                }
            }
            // Reached when the token exchange or the access check returned absent.
            if (result == null) {
                result = PaywallAuthData.newBuilder()
                        .message("FAILURE")
                        .userOptional(Optional.<PaywallUser>absent())
                        .status(PaywallAuthorization.Status.UNAUTHORIZED)
                        .build();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Network and JSON failures from either request end up here as an ERROR result
            // carrying the exception message.
            result = PaywallAuthData.newBuilder()
                    .message("ERROR: " + ex.getMessage())
                    .userOptional(Optional.<PaywallUser>absent())
                    .status(PaywallAuthorization.Status.ERROR)
                    .build();
        }
        return result;
    }

    @Override
    public ProcessType getType() {
        // Marks this service as the token-and-redirect flow.
        return ProcessType.TOKEN;
    }

    /**
     * Store subclass whose only job is to fix the JSON mapping of stored users to the concrete
     * User type.
     */
    private class PianoVxUserStore extends UserStore {

        public PianoVxUserStore(File storage) {
            super(storage);
        }

        @Override
        public String converUserToJson(PaywallUser user) {
            // Writing and reading both go through Utils.gson(), so the stored format stays the
            // same in both directions.
            final Gson gson = Utils.gson();
            // Explicit concrete type so the User fields are written, not just the interface's.
            return gson.toJson(user, User.class);
        }

        @Override
        public PaywallUser converUserFromJson(String userJson) {
            final Gson gson = Utils.gson();
            // Deserialize into the concrete User type; the interface cannot be instantiated.
            return gson.fromJson(userJson, User.class);
        }
    }
}
