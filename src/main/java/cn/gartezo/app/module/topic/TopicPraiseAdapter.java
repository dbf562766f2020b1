/*
 * Binds a list of Praiser records to rows showing avatar, nickname and praise time, reusing
 * inflated rows through PraiseViewHolder. Tapping the avatar or the nickname starts
 * UserPageActivity for that row's user through a UserClickListener made at bind time.
 */
package cn.gartezo.app.module.topic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.model.Praiser;
import cn.gartezo.app.module.user.UserPageActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

final class TopicPraiseAdapter extends BaseAdapter {

    private Context context;
    private List<Praiser> praises;
    private int avatarSize;

    public TopicPraiseAdapter(Context context, List<Praiser> praises) {
        this.context = context;
        this.praises = praises;
        // 40dp in pixels, used as both width and height when requesting the avatar image.
        avatarSize = in.srain.cube.util.LocalDisplay.dp2px(40);
    }

    @Override
    public int getCount() {
        return praises.size();
    }

    @Override
    public Object getItem(int position) {
        return praises.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, as the adapter has no stable record id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PraiseViewHolder viewHolder;
        View view;
        if (null == convertView) {
            view = View.inflate(context, R.layout.topic_praise_item, null);
            viewHolder = new PraiseViewHolder();
            viewHolder.avatar = (SimpleDraweeView) view.findViewById(R.id.riv_avatar);
            viewHolder.nickname = (TextView) view.findViewById(R.id.tv_nickname);

            viewHolder.praiseTime = (TextView) view.findViewById(R.id.tv_praise_time);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (PraiseViewHolder) view.getTag();
        }
        final Praiser praise = (Praiser) getItem(position);
        // The avatar URL is sized to avatarSize square at quality 100.
        viewHolder.avatar.setImageURI(Uri.parse(ImageUrl.resizeImageQuality((praise.avatarUrl), avatarSize, avatarSize, 100)));
        viewHolder.nickname.setText(praise.nickName);
        // Shown as month and day with Chinese unit characters, then 24-hour time.
        viewHolder.praiseTime.setText(DateUtils.format2(praise.praiseTime, "MM月dd日 HH:mm"));
        // New listeners on each bind replace those of a recycled row, so taps open the user now
        // shown.
        viewHolder.avatar.setOnClickListener(new UserClickListener(praise.userId));
        viewHolder.nickname.setOnClickListener(new UserClickListener(praise.userId));
        return view;
    }

    private static final class PraiseViewHolder {
        SimpleDraweeView avatar = null;
        TextView nickname = null;
        TextView praiseTime = null;
    }

    /**
     * Holds the user id captured when the row was bound.
     */
    private final class UserClickListener implements View.OnClickListener {
        private String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("userId", userId);
            TopicPraiseAdapter.this.context.startActivity(intent);
        }
    }
}
