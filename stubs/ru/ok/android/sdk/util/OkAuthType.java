/* Stand-in for the Odnoklassniki (OK) sign-in SDK (ru.ok.android.sdk), a sign-in service that is
 * not rebuilt here. requestAuthorization and performAppSuggest start the OK screen (absent here) for a
 * result; the result Intent turns into the listener calls: RESULT_OK with extras "access_token" and
 * "session_secret_key" (or, for a suggestion, "result" JSON) is a success, an "error" extra an error,
 * RESULT_CANCELED a cancel. Only the members the game calls. */
package ru.ok.android.sdk.util;

public enum OkAuthType {
    ANY
}
