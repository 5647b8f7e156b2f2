package com.melraro.android.babyonline.pager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The home banner's pages fade and shrink a little as they slide away.
 */
public class HomePageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.min(1f, Math.abs(position));
        float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - distance);
        page.setAlpha(1 - distance);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
