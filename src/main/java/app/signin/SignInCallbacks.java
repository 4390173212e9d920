/*
 * Binder interface whose one callback receives a SignInResult.
 */
package app.signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    void onSignInResult(SignInResult signInResult);
}
