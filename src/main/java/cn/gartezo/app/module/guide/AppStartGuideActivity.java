/*
 * Shows a full-screen guide of three swipeable pages, with a dot indicator that follows the
 * selected page. The pager adapter returns the prebuilt page views themselves as page keys, so it
 * matches views to keys by identity. A button on the last page opens MainActivity, saves the
 * installed version code under "guide_record"/"guide_app_first_start", and then closes the guide.
 * The back key is swallowed, so the only way out of the guide is that button.
 */
package cn.gartezo.app.module.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.gartezo.app.MainActivity;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.SportPreferences;

import in.srain.cube.views.DotView;

import java.util.ArrayList;
import java.util.List;

public class AppStartGuideActivity extends Activity {

    private Context context;

    private DotView dotView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the layout inflation below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_start_guide);
        ViewPager pager = (ViewPager) this.findViewById(R.id.vp_guide);
        dotView = (DotView) findViewById(R.id.dot_view);
        List<View> pages = new ArrayList<View>();
        final View guide1 = View.inflate(context, R.layout.app_start_guide_item_1, null);
        final View guide2 = View.inflate(context, R.layout.app_start_guide_item_2, null);
        // Although named guide4, this view holds the third layout and is the last page; the start
        // button is looked up inside it further down.
        final View guide4 = View.inflate(context, R.layout.app_start_guide_item_3, null);
        pages.add(guide1);
        pages.add(guide2);
        pages.add(guide4);
        // The dot count comes from the page list so that it always equals the pager's page count,
        // which is 3 here.
        dotView.setNum(pages.size());
        pager.setAdapter(new GuidePagerAdapter(pages));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public final void onPageSelected(int position) {
                dotView.setSelected(position);
            }
        });

        TextView btnStartApp = (TextView) guide4.findViewById(R.id.tv_btn_start_app);
        btnStartApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                PackageInfo packageInfo = MyApplication.getInstance().getPackageInfo();
                // Falls back to "0" when the package info is unavailable; the code is stored as a
                // string, e.g. a versionCode of 12 becomes "12".
                String value = String.valueOf(packageInfo != null ? packageInfo.versionCode : 0);
                SportPreferences.putStringPreference("guide_record", "guide_app_first_start", value);
                // Finishing after starting MainActivity keeps the guide out of the back stack.
                finish();
            }
        });
    }

    private final class GuidePagerAdapter extends PagerAdapter {
        private List<View> pages;

        public GuidePagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public final int getCount() {
            return pages.size();
        }

        @Override
        public final boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        /**
         * 初始化一个item
         */
        @Override
        public final Object instantiateItem(final ViewGroup container, final int position) {
            // Re-adds the same prebuilt view each time the page is needed, and returns that view
            // as the key that isViewFromObject compares against.
            container.addView(pages.get(position), 0);
            return pages.get(position);
        }

        /**
         * 删除一个view
         */
        @Override
        public final void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Only detaches the view from the pager; the list keeps it so instantiateItem can add
            // it again later.
            container.removeView(pages.get(position));
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returning true for BACK consumes it, so the guide cannot be dismissed that way; other
        // keys return false without calling super.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
