package com.fenrivio;

final class UtilitiesClosure11
    implements Runnable
{

    final AppsBuilderApplication.OnABAuthListener authResult;

    UtilitiesClosure11(AppsBuilderApplication.OnABAuthListener onabauthlistener)
    {
        authResult = onabauthlistener;
    }

    public void run()
    {
        authResult.onAuthListener(null);
    }
}
