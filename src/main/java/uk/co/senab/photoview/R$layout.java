/*
 * Holds the integer identifier of the main layout resource as a compile-time constant.
 */
package uk.co.senab.photoview;

public final class R$layout
{

    public static final int main = 2130903100;

    public R$layout()
    {
    }
}
