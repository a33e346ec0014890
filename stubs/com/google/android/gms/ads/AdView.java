// Stand-in for the ad SDK's banner view, which no registry here serves. There is no ad server, so
// every load fails: the listener hears so later on the main thread, as the real SDK answers
// asynchronously.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    // The failure code of a request that no ad answered.
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
