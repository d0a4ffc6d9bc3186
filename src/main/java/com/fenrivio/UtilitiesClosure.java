package com.fenrivio;

final class UtilitiesClosure
    implements Runnable
{

    UtilitiesClosure()
    {
    }

    public void run()
    {
        // Start the request loader thread only once
        if (Utilities.requestLoaderThread.getState() == java.lang.Thread.State.NEW)
        {
            Utilities.requestLoaderThread.setPriority(4);
            Utilities.requestLoaderThread.start();
        }
    }
}
