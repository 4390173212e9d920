/*
 * Concrete SignInCallbacksStub that accepts and discards each sign-in result.
 */
package app.signin;

public class DefaultSignInCallbacks extends SignInCallbacksStub {
    @Override
    public void onSignInResult(SignInResult signInResult) {
        // no-op by default
    }
}
