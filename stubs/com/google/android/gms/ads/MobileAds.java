// Stand-in for the ad SDK's entry point, which no registry here serves: there is no ad service to
// set up, so initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }
}
