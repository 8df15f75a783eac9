/*
 * Builds one banner ad for a given ad position and puts it into a container view. The constructor
 * picks a provider once: the com.qq.e BannerView when ads are allowed, Tencent ads are enabled for
 * the app and READ_PHONE_STATE is granted; otherwise a Google AdView when ads are allowed;
 * otherwise neither. show() first checks a static, process-wide map of disabled positions, then
 * loads the chosen view and attaches it. That map is filled from a cache and refreshed by a Bmob
 * query. The host activity should forward onResume, onPause and onDestroy so the views follow its
 * lifecycle.
 */
package cn.garlavik.aq.module.advertise;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.garlavik.aq.module.common.EventTracker;
import cn.garlavik.aq.module.common.FeatureFlags;
import cn.garlavik.aq.module.common.HiddenFeatures;
import cn.garlavik.ezpermission.Permission;
import cn.garlavik.ezpermission.Permissions;
import cn.garlavik.lib.base.module.cache.CacheManager;
import cn.garlavik.lib.base.util.AppInfo;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.List;

/**
 * 广告 banner
 */
public class AdBanner {

    /**
     * Maps a position id to its disabled flag and is shared by all instances. It is null until the
     * first isPositionDisabled call, then filled from the cache and later from the server query.
     */
    private static HashMap<Integer, Boolean> disabledPositions;

    private Activity activity;

    private AdView adView;

    private BannerView bannerView;

    private ViewGroup container;

    private int position;

    public AdBanner(Activity activity, ViewGroup container, String tencentBannerId, String admobBannerId, int position) {
        this.activity = activity;
        this.container = container;
        this.position = position;

        // All three must hold for any ad: the app is not ad-free, ads are not switched off through
        // the hidden features, and the showTerrainMap flag is on.
        boolean showAds = !AppInfo.isAdFree(activity) && !HiddenFeatures.isAdOff() && FeatureFlags.showTerrainMap;
        boolean showTencent = showAds && AppInfo.useTencentAds(activity)
                && Permissions.request(new Permission("android.permission.READ_PHONE_STATE")).isGranted(activity);
        // The providers exclude each other, so at most one of bannerView and adView is ever built.
        // If showAds is false, both stay null and show() does nothing.
        boolean showAdMob = showAds && !showTencent;

        if (showTencent) {
            bannerView = new BannerView(activity, ADSize.BANNER, "YOUR_GDT_APP_ID", tencentBannerId);
            bannerView.setShowClose(true);
            bannerView.setADListener(new AbstractBannerADListener() {

                // Failures log and track the provider's error code under the same event names the
                // AdMob branch uses, so both providers report into one set of events.
                @Override
                public void onNoAD(AdError adError) {
                    Log.e("Ad", "onNoAD:" + adError.getErrorCode());
                    EventTracker.trackErrorEvent(activity, "3_AD_FAIL_BANNER", adError.getErrorCode());
                }

                @Override
                public void onADReceiv() {
                    EventTracker.trackEvent(activity, "3_AD_LOAD_BANNER");
                }

                @Override
                public void onADClicked() {
                    EventTracker.trackClick(activity, "3_AD_CLICK_BANNER");
                }
            });
        } else if (showAdMob) {
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(admobBannerId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    EventTracker.trackEvent(activity, "3_AD_LOAD_BANNER");
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    Log.e("Ad", "onAdFailedToLoad:" + error);
                    EventTracker.trackErrorEvent(activity, "3_AD_FAIL_BANNER", error);
                }

                @Override
                public void onAdClicked() {
                    EventTracker.trackClick(activity, "3_AD_CLICK_BANNER");
                }
            });
        }
    }

    /**
     * @param position 广告位 id
     * @return 某个广告位是否被禁用
     */
    public static boolean isPositionDisabled(int position) {
        // This is a lazy one-time load. The cached map answers at once, but the query below runs
        // asynchronously, so this call and any made before the reply see only cached data.
        if (disabledPositions == null) {
            disabledPositions = (HashMap<Integer, Boolean>) CacheManager.getInstance().get("KEY_DISABLE_POSITIONS");
            if (disabledPositions == null) {
                disabledPositions = new HashMap<>();
            }
            BmobQuery<Advertise> query = new BmobQuery<>();
            // At most 100 rows are fetched; positions not among them keep whatever value the cache
            // held.
            query.setLimit(100);
            query.findObjects(new FindListener<Advertise>() {
                @Override
                public void done(List<Advertise> list, BmobException e) {
                    if (e == null) {
                        for (Advertise advertise : list) {
                            // A row with action 0 disables its position and any other action
                            // enables it. If two rows share a position, the later one in the list
                            // wins.
                            disabledPositions.put(advertise.getPosition(), advertise.getAction() == 0);
                        }
                        // The updated map is written back so the next start begins with these
                        // values. On error, both the map and the cache stay as they were.
                        CacheManager.getInstance().put("KEY_DISABLE_POSITIONS", disabledPositions);
                    }
                }
            });
        }
        Boolean disabled = disabledPositions.get(position);
        // Unknown positions count as enabled; for example, an empty map returns false for every
        // position.
        return disabled != null ? disabled.booleanValue() : false;
    }

    public void show() {
        if (isPositionDisabled(position)) {
            return;
        }
        if (bannerView != null) {
            // The ad is requested before the view is attached. Calling removeAllViews first keeps
            // the container to a single banner even when show() is called again.
            bannerView.loadAD();
            container.removeAllViews();
            container.addView(bannerView);
        } else if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            container.removeAllViews();
            container.addView(adView);
        }
    }

    /**
     * Only the AdView is paused and resumed; the BannerView is only destroyed.
     */
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void onDestroy() {
        if (bannerView != null) {
            bannerView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
    }
}
