/*
 * Static entry points that pass their arguments on to dnd.a(); the two-argument a supplies a null
 * config, and a config's dnm value is passed on only when config is not null.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.c;
import com.google.android.gms.internal.ads.dnd;
import com.google.android.gms.internal.ads.dnm;

public class i
{
    public static void a(Context context, String appId)
    {
        a(context, appId, null);
    }
    
    @Deprecated
    public static void a(Context context, String appId, a config)
    {
        dnd.a().a(context, appId, config == null ? null : config.a(), null);
    }
    
    public static c a(Context context)
    {
        return dnd.a().a(context);
    }
    
    public static final class a
    {
        private dnm a;
        
        final dnm a()
        {
            return a;
        }
    }
}
