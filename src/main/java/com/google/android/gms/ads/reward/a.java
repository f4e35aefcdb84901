/*
 * A class whose single method, g_, does nothing; subclasses can override it.
 */
package com.google.android.gms.ads.reward;

public class a
{
    public void g_()
    {
    }
}
