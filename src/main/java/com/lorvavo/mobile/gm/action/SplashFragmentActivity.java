/*
 * Launch screen that shows a three-page swipeable intro only on the first launch and otherwise
 * goes straight to BootstrapActivity. A launch counter in the private "count" preferences decides
 * this and is raised on every start. PingNetService is started in both cases.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.lorvavo.mobile.gm.BootstrapActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.map.arcgismap.PingNetService;
import com.lorvavo.mobile.gm.widget.SplashPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 闪屏界面
 */
public class SplashFragmentActivity extends FragmentActivity {

    private static final int GOTO_MAIN_ACTIVITY = 0;

    private SplashPagerAdapter splashPagerAdapter;
    List<Fragment> fragmentList = new ArrayList<Fragment>();
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("count", MODE_PRIVATE);
        // The stored value is 0 only when nothing was saved before, which means this is the first
        // launch.
        int count = preferences.getInt("count", 0);

        if (count == 0) {
            setContentView(R.layout.splash);
            ViewPager vPager = (ViewPager) findViewById(R.id.vPager);
            //实例化三个Fragment
            ViewPagerOneFragment fg1 = new ViewPagerOneFragment();
            ViewPagerTwoFragment fg2 = new ViewPagerTwoFragment();
            ViewPagerThrFragment fg3 = new ViewPagerThrFragment();
            //添加到List集合里
            fragmentList.add(fg1);
            fragmentList.add(fg2);
            fragmentList.add(fg3);
            splashPagerAdapter = new SplashPagerAdapter(getSupportFragmentManager(), fragmentList);
            // With three pages, a limit of 3 keeps every fragment alive while swiping.
            vPager.setOffscreenPageLimit(3);
            vPager.setAdapter(splashPagerAdapter);

        } else {
            startActivity(new Intent(SplashFragmentActivity.this, BootstrapActivity.class));
            // The code after this if still runs after finish(), so the counter is still raised and
            // the service still started.
            finish();
        }

        SharedPreferences.Editor editor = preferences.edit();
        // The pre-increment writes 1 after the first launch, so the next launch skips the intro.
        // commit() writes synchronously before the service starts.
        editor.putInt("count", ++count);
        editor.commit();
        startService(new Intent(SplashFragmentActivity.this, PingNetService.class));
    }
}
