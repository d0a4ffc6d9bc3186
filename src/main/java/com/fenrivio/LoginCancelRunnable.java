/*
 * Reports null to the auth listener, a result distinct from both SUCCESS and FAILED.
 */
package com.fenrivio;

final class LoginCancelRunnable
    implements Runnable
{

    final AppsBuilderApplication.OnABAuthListener authResult;

    LoginCancelRunnable(AppsBuilderApplication.OnABAuthListener authResult)
    {
        this.authResult = authResult;
    }

    public void run()
    {
        authResult.onAuthListener(null);
    }
}
