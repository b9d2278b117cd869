/*
 * Shows Google Mobile Ads banners from one shared instance: getAdSize turns the screen width into
 * density-independent units for an adaptive anchored banner, and loadBannerAd places a new AdView
 * of that size in a container.
 */
package zennetro.gzxzextract.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import zennetro.gzxzextract.R;

public class AdHelper {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final AdHelper ourInstance = new AdHelper();
    private AdRequest adRequest;

    public static AdHelper getInstance() {
        return ourInstance;
    }

    private AdHelper() {
    }

    private AdRequest getAdRequest() {
        // Built on the first call and then reused, so every banner sends the same request with the
        // same three keywords.
        if(adRequest == null) {
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addKeyword("archive");
            builder.addKeyword("unix");
            builder.addKeyword("work");
            adRequest = builder.build();
        }
        return adRequest;
    }

    public void loadBannerAd(ViewGroup container, AdSize adSize) {
        // A null container makes the call do nothing, and no AdView is created.
        if(container == null) {
            return;
        }
        AdView adView = new AdView(container.getContext());
        adView.setAdSize(adSize);
        adView.setAdUnitId(container.getContext().getString(R.string.banner_id));
        AdRequest adRequest = getAdRequest();
        adView.loadAd(adRequest);
        // Clearing first means repeated calls leave exactly one AdView in the container.
        container.removeAllViews();
        container.addView(adView);
    }

    public AdSize getAdSize(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Pixels become dp; for example, 1080 px at density 2.625 gives 411.43, which the cast
        // truncates to 411.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
