/*
 * Holds the integer identifier of the app_name string resource as a compile-time constant.
 */
package uk.co.senab.photoview;

public final class R$string
{

    public static final int app_name = 2131034209;

    public R$string()
    {
    }
}
