/*
 * Holds seven int constants, s1 to s7, in nested class a_2; each value is one more than the one
 * before it.
 */
package com.google.android.gms.ads.d;

public final class a
{
    public static final class a_2
    {
        public static final int s1 = 2131558541;
        public static final int s2 = 2131558542;
        public static final int s3 = 2131558543;
        public static final int s4 = 2131558544;
        public static final int s5 = 2131558545;
        public static final int s6 = 2131558546;
        public static final int s7 = 2131558547;
    }
}
