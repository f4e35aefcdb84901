// Stand-in for the ads library's ad request (the ads library is not served here): it only carries
// the extras the code puts into it.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    private final Bundle extras;

    private AdRequest(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }

    public static final class Builder {
        private final Bundle extras = new Bundle();

        /** Adds the network extras of the given adapter class. */
        public Builder a(Class<?> adapterClass, Bundle networkExtras) {
            extras.putBundle(adapterClass.getName(), networkExtras);
            return this;
        }

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest(extras);
        }
    }
}
