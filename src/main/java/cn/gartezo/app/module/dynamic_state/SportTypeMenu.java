/*
 * Builds a popup menu, half the screen wide, that lists sport entries and lets the user switch
 * between followed and unfollowed sports. Entries go into allSports through addSport, or into the
 * public followedSports and unfollowedSports lists, which have no adder here. showAllSports or
 * showFollowedSports then copies one list into currentItems, the only list the private adapter
 * reads, and showAt displays the popup under a given view. Each show path clears currentItems,
 * refills it, notifies the adapter and, when the source list is empty, hides the list in favour of
 * a tip panel; reset empties every list and hides the toggle panel.
 */
package cn.gartezo.app.module.dynamic_state;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.model.KeyValue;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.module.user.FollowSportActivity;

import java.util.ArrayList;
import java.util.List;

public final class SportTypeMenu {

    // 当前视图，可能是已关注的运动列表，也可能是未关注的运动列表
    public List<KeyValue> currentItems = new ArrayList<>();

    // 已关注的运动列表
    public List<KeyValue> followedSports = new ArrayList<>();

    // 未关注的运动列表
    public List<KeyValue> unfollowedSports = new ArrayList<>();

    // 总体的运动列表
    public List<KeyValue> allSports = new ArrayList<>();

    /**
     * Public, and also dismissed from inside the remind-tip click handler.
     */
    public PopupWindow popupWindow;

    private View rootView;

    public LinearLayout panelLayout;

    LinearLayout followedButton;

    LinearLayout unfollowedButton;

    TextView followedTip;

    TextView unfollowedTip;

    /**
     * Shown only when the followed list is empty; tapping it opens the follow-sport screen.
     */
    LinearLayout remindFollowTip;

    /**
     * Shown only when the unfollowed tab is chosen and unfollowedSports is empty.
     */
    LinearLayout allFollowedTip;

    public ListView listView;

    Context context;

    SportTypeAdapter adapter;

    public SportTypeMenu(Context context) {
        this.context = context;
        // Inflated with a null parent, so the layout's root size attributes are not applied; the
        // PopupWindow created below sets the width and height.
        rootView = LayoutInflater.from(context).inflate(R.layout.toggle_sport_type_pop_menu, null);
        panelLayout = (LinearLayout) rootView.findViewById(R.id.ll_toggle_sport_type_panel);
        followedButton = (LinearLayout) rootView.findViewById(R.id.ll_btn_user_followed_sports);
        unfollowedButton = (LinearLayout) rootView.findViewById(R.id.ll_btn_user_unfollowed_sports);

        followedTip = (TextView) rootView.findViewById(R.id.tv_user_followed_tip);
        unfollowedTip = (TextView) rootView.findViewById(R.id.tv_user_unfollowed_tip);

        remindFollowTip = (LinearLayout) rootView.findViewById(R.id.ll_remind_follow_sport_tip);
        allFollowedTip = (LinearLayout) rootView.findViewById(R.id.ll_all_followed_sport_tip);

        remindFollowTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到 关注运动页面
                Intent intent = new Intent(context, FollowSportActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the stored context
                // is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("user", new UserProfile());
                context.startActivity(intent);

                // Closes the popup so it does not stay over the newly started screen.
                popupWindow.dismiss();
            }
        });
        listView = (ListView) rootView.findViewById(R.id.lv_menu);
        listView.setAdapter(new SportTypeAdapter());
        listView.setFocusableInTouchMode(true);
        listView.requestFocus();
        listView.setFocusable(true);
        // Only this second adapter instance stays attached, and it is the one every show path
        // notifies.
        adapter = new SportTypeAdapter();
        listView.setAdapter(adapter);

        followedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFollowedSports();
            }
        });

        unfollowedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors showFollowedSports with the highlight reversed, but adds no leading
                // entry and shows allFollowedTip when the list is empty.
                currentItems.clear();

                followedButton.setBackgroundResource(R.drawable.bg_toggle_btn_left);
                followedTip.setTextColor(context.getResources().getColor(R.color.theme_color));
                unfollowedButton.setBackgroundResource(R.drawable.bg_toggle_btn_right_highlight);
                unfollowedTip.setTextColor(context.getResources().getColor(R.color.white));

                // For example, with zero unfollowed sports the list is hidden and only the
                // all-followed tip shows.
                if(unfollowedSports.size() > 0) {
                    currentItems.addAll(unfollowedSports);
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.VISIBLE);
                    remindFollowTip.setVisibility(View.GONE);
                    allFollowedTip.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    remindFollowTip.setVisibility(View.GONE);
                    allFollowedTip.setVisibility(View.VISIBLE);
                }

            }
        });

        // Width is half of LocalDisplay.SCREEN_WIDTH_PIXELS; height wraps the content.
        popupWindow = new PopupWindow(rootView, in.srain.cube.util.LocalDisplay.SCREEN_WIDTH_PIXELS / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A non-null background is what lets the popup react to outside touches and the back key
        // on older platform releases.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Appends only to allSports; nothing on screen changes until showAllSports runs.
     */
    public final void addSport(KeyValue keyValue) {
        allSports.add(keyValue);
    }

    /**
     * Lists allSports (for users who are not logged in); the followed/unfollowed toggle stays
     * hidden.
     */
    public final void showAllSports() {
        currentItems.clear();
        currentItems.addAll(allSports);
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
        remindFollowTip.setVisibility(View.GONE);
        allFollowedTip.setVisibility(View.GONE);
    }

    /**
     * Hides panelLayout, which holds the toggle buttons; nothing in this class makes it visible
     * again.
     */
    public final void reset() {
        currentItems.clear();
        allSports.clear();
        followedSports.clear();
        unfollowedSports.clear();
        remindFollowTip.setVisibility(View.GONE);
        allFollowedTip.setVisibility(View.GONE);
        panelLayout.setVisibility(View.GONE);
    }

    /**
     * Highlights the left toggle, then fills the list. With 3 followed sports the list gets 4
     * rows: position 0 is the added "所有动态" entry with a blank key, and positions 1 to 3 are the
     * sports. With none, the list is hidden and the follow reminder shows.
     */
    public final void showFollowedSports() {
        currentItems.clear();

        followedButton.setBackgroundResource(R.drawable.bg_toggle_btn_left_highlight);
        followedTip.setTextColor(context.getResources().getColor(R.color.white));
        unfollowedButton.setBackgroundResource(R.drawable.bg_toggle_btn_right);
        unfollowedTip.setTextColor(context.getResources().getColor(R.color.theme_color));

        if (followedSports.size() > 0) {
            currentItems.add(new KeyValue("", "所有动态"));
            currentItems.addAll(followedSports);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            remindFollowTip.setVisibility(View.GONE);
            allFollowedTip.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            allFollowedTip.setVisibility(View.GONE);
            remindFollowTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Places the popup horizontally centred, with its top just under the tab. The y offset is the
     * tab's top in the window plus its height: a tab at y=120 with height 48 puts the popup at
     * y=168.
     */
    public final void showAt(View tab) {
        int[] location = new int[2];

        tab.getLocationInWindow(location);
        popupWindow.showAtLocation(tab, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1]
                + tab.getHeight());

        // Focus and outside-touch flags are set after showing; the update() call at the end
        // applies them to the window that is already displayed.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        listView.setFocusableInTouchMode(true);
        listView.requestFocus();
        listView.setFocusable(true);

        popupWindow.update();
    }

    /**
     * An inner class, so it reads the enclosing menu's currentItems directly; the item id is just
     * the position.
     */
    private final class SportTypeAdapter extends BaseAdapter {

        public SportTypeAdapter() {
        }

        @Override
        public final int getCount() {
            return currentItems.size();
        }

        @Override
        public final Object getItem(int position) {
            return currentItems.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows. Only a new row is inflated and gets its TextViews looked up once
         * and stored as the tag; a recycled row takes them back from the tag.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.toggle_sport_type_pop_menu_item, null);
                holder = new ItemViewHolder();
                holder.sportName = (TextView) convertView.findViewById(R.id.tv_sport_name);
                holder.sportId = (TextView) convertView.findViewById(R.id.tv_sport_id);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            KeyValue keyValue = currentItems.get(position);
            // Appending an empty string makes the argument a String whatever type key has, so
            // setText never takes its resource-id overload; a null key shows as the text null.
            holder.sportId.setText(keyValue.key + "");
            holder.sportName.setText(keyValue.value);
            return convertView;
        }
    }

    /**
     * Caches a row's two TextViews so findViewById runs only when a row is first inflated.
     */
    static final class ItemViewHolder {
        TextView sportName;
        TextView sportId;
    }

}
