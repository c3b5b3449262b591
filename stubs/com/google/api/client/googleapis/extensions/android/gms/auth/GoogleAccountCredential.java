// Stand-in for the account credential of google-api-client-android, whose token step (GoogleAuthUtil.getToken)
// needs Play services on the device. It signs each request with the OAuth token a test's own call sets
// (setTokenForTest); with none set, the token step fails as it does where Play services are missing.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private static String token;

    private final String scope;
    private Account selectedAccount;

    private GoogleAccountCredential(String scope) {
        this.scope = scope;
    }

    /** For tests: the token the account is granted from now on (null: none). */
    public static void setTokenForTest(String value) {
        token = value;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential("oauth2:" + String.join(" ", scopes));
    }

    public final Account getSelectedAccount() {
        return selectedAccount;
    }

    public final GoogleAccountCredential setSelectedAccount(Account account) {
        selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(r -> {
            String granted = token;
            if (granted == null || selectedAccount == null) {
                throw new IOException("No OAuth token for " + scope + ": Google Play services are not available");
            }
            r.getHeaders().setAuthorization("Bearer " + granted);
        });
    }
}
