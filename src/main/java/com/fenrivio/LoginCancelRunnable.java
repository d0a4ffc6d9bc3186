package com.fenrivio;

final class LoginCancelRunnable
    implements Runnable
{

    final AppsBuilderApplication.OnABAuthListener authResult;

    LoginCancelRunnable(AppsBuilderApplication.OnABAuthListener onabauthlistener)
    {
        authResult = onabauthlistener;
    }

    public void run()
    {
        authResult.onAuthListener(null);
    }
}
