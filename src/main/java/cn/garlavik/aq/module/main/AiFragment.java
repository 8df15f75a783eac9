/*
 * Hosts the AI tab: after its layout is inflated it hands the view to presenters and controllers,
 * each built from the host activity and this fragment, which bind the analysis, review, play,
 * battle and hawk-eye controls. It also owns a banner ad and passes the fragment's pause, resume
 * and view-destroy callbacks on to it. Before any engine can start, it makes sure a default Leela
 * weight file exists on disk.
 */
package cn.garlavik.aq.module.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.garlavik.aq.R;
import cn.garlavik.aq.core.engine.leela.LeelaConfig;
import cn.garlavik.aq.module.advertise.AdBanner;
import cn.garlavik.lib.base.BaseActivity;
import cn.garlavik.lib.base.BaseFragment;
import cn.garlavik.lib.base.util.FileUtil;

import java.io.File;

/**
 * AI页
 */
public class AiFragment extends BaseFragment {
    
    /**
     * Created in onViewCreated and used without a null check by the lifecycle callbacks below, so
     * they need the view to have been created first.
     */
    private AdBanner adView;
    
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 初始化Fragment视图
        return inflater.inflate(R.layout.fragment_ai, container, false);
    }
    
    @Override
    public void onViewCreated(View view) {
        // 初始化分析功能
        new AnalysePresenter((BaseActivity) getActivity(), this);
        new ReviewModeController((BaseActivity) getActivity(), this);
        new PlayModeController((BaseActivity) getActivity(), this);
        // 初始化对弈评测功能
        new BattlePresenter((BaseActivity) getActivity(), this);
        new HawkEyeButtonHelper((BaseActivity) getActivity(), this);
        // 横幅广告
        adView = new AdBanner(hostActivity, view.findViewById(R.id.ad_container),
                "YOUR_AD_APP_ID", "YOUR_AD_UNIT_ID", 1);
        
        // 如果默认权重文件不存在，从内置资源复制
        File defaultWeight = new File(LeelaConfig.DEFAULT_WEIGHT);
        // The copy happens only when the file is missing, so an existing weight file at that path
        // is left untouched.
        if (!defaultWeight.exists()) {
            FileUtil.copyRawResource(hostActivity, defaultWeight, R.raw.leelaz_default_weight);
        }
    }
    
    @Override
    protected void onLazyLoad() {
        // adView is assigned in onViewCreated, so this relies on onLazyLoad running after it.
        adView.show();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adView.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        adView.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        adView.onResume();
    }
}
