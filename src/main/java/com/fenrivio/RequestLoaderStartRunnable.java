/*
 * Starts the shared Utilities.requestLoaderThread at priority 4, just below the normal priority of
 * 5.
 */
package com.fenrivio;

final class RequestLoaderStartRunnable
    implements Runnable
{

    RequestLoaderStartRunnable()
    {
    }

    public void run()
    {
        // Start the request loader thread only once
        if (Utilities.requestLoaderThread.getState() == java.lang.Thread.State.NEW)
        {
            // A Java thread can be started only once; a second start() throws
            // IllegalThreadStateException.
            Utilities.requestLoaderThread.setPriority(4);
            Utilities.requestLoaderThread.start();
        }
    }
}
