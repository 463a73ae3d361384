package com.vellenix.android;

import G1.n_2;

import K1.aa_2;
import K1.ac_2;
import K1.ae_2;

import java.util.concurrent.TimeUnit;

import k1.e_2;
import k1.f_2;

/**
 * Builds the shared HTTP client and request builders.
 * Keeps authentication headers and timeout configuration in one place.
 */
public final class ApiClient {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final ApiClient INSTANCE = new ApiClient();

    /**
     * getClient() reads its client from here; ApiClientFactory supplies it with every default
     * timeout applied.
     */
    private static final e_2 client$delegate =
            f_2.b(ApiClientFactory.INSTANCE);

    private static final K1.x_2 appTokenInterceptor = ApiClient::attachAppToken;

    private static final K1.x_2 apiTokenInterceptor = ApiClient::attachApiToken;

    /**
     * Adds token headers only to same-origin requests whose path is "/api" or passes the "/api/"
     * check; other requests pass through unchanged.
     */
    private static final ae_2 attachAppToken(K1.x_2.a_2 chain) {
        String fixed = "YOUR_APP_TOKEN";
        ac_2 original = chain.b();
        ac_2.a_2 builder = original.i();
        boolean sameOrigin = PlatformUtils.INSTANCE.isSameOrigin(original.j().toString());
        if (sameOrigin && INSTANCE.isApiRequest(original)) {
            String token;
            try {
                token = PanelUrls.currentAppToken();
                // If the lookup throws or n_2.u rejects the token, the fixed value is sent
                // instead.
                if (n_2.u(token)) {
                    token = fixed;
                }
            } catch (Exception e) {
                token = fixed;
            }
            builder.e("X-App-Token", token);
            builder.e("Authorization", "Bearer " + token);
        }
        return chain.a(builder.b());
    }

    /**
     * Removes X-API-Token from requests whose URL fails the same-origin check; same-origin
     * requests keep their headers as built.
     */
    private static final ae_2 attachApiToken(K1.x_2.a_2 chain) {
        ac_2 original = chain.b();
        ac_2.a_2 builder = original.i();
        boolean sameOrigin = PlatformUtils.INSTANCE.isSameOrigin(original.j().toString());
        if (!sameOrigin) {
            builder.i("X-API-Token");
        }
        return chain.a(builder.b());
    }

    private ApiClient() {
    }

    /**
     * The exact path "/api" matches at once; any other path depends on the n_2.ag test against
     * "/api/".
     */
    private final boolean isApiRequest(ac_2 request) {
        String path = request.j().d();
        if (!z1.k_2.a(path, "/api")) {
            boolean underApi = n_2.ag(path, "/api/", false, 2, null);
            return underApi;
        }
        return true;
    }

    /**
     * Each set bit in mask replaces its argument: bit 1 sets connect to 15 s, bit 2 sets read to
     * 20 s, bit 4 sets write to 20 s. Mask 7 gives 15/20/20.
     */
    public static aa_2 buildClient$default(ApiClient apiClient, long connectSeconds, long readSeconds,
                                          long writeSeconds, int mask, Object marker) {
        if ((mask & 1) != 0) {
            connectSeconds = 15;
        }
        if ((mask & 2) != 0) {
            readSeconds = 20;
        }
        if ((mask & 4) != 0) {
            writeSeconds = 20;
        }
        return apiClient.buildClient(connectSeconds, readSeconds, writeSeconds);
    }

    public final aa_2 buildClient(long connectSeconds, long readSeconds, long writeSeconds) {
        aa_2.a_2 builder = newClientBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        return builder
                .f(connectSeconds, timeUnit)
                .H(readSeconds, timeUnit)
                .J(writeSeconds, timeUnit)
                .c();
    }

    public final aa_2 getClient() {
        return (aa_2) client$delegate.getValue();
    }

    /**
     * Both interceptors are added to every client built here, so clients with custom timeouts get
     * the same token handling.
     */
    public final aa_2.a_2 newClientBuilder() {
        return new aa_2.a_2()
                .a(appTokenInterceptor)
                .b(apiTokenInterceptor)
                .I(true);
    }

    public final ac_2.a_2 newRequestBuilder(String url) {
        return new ac_2.a_2().k(url);
    }
}
