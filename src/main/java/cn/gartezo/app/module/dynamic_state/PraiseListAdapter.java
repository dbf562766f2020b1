/*
 * Binds a list of Praiser records to rows that show an avatar, a nickname and the formatted praise
 * time, with a tap on a row opening that user's page.
 */
package cn.gartezo.app.module.dynamic_state;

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

public final class PraiseListAdapter extends BaseAdapter {
  private Context context;
  private List<Praiser> praises;

  private int avatarSize;

  public PraiseListAdapter(Context context, List<Praiser> praises) {
    this.context = context;
    this.praises = praises;
    // Converted to pixels once and used as both width and height of the resized avatar URL.
    avatarSize = in.srain.cube.util.LocalDisplay.dp2px(40.0F);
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
    // The position itself serves as the row id.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    // Only new rows are inflated and their views looked up; recycled rows take their holder from
    // the tag.
    if (convertView == null) {
      convertView = View.inflate(context, R.layout.praise_list_item, null);

      viewHolder = new ViewHolder();
      viewHolder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.riv_avatar);
      viewHolder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
      viewHolder.praiseTime = (TextView) convertView.findViewById(R.id.tv_praise_time);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    final Praiser praiser = praises.get(position);

    viewHolder.avatar.setImageURI(Uri.parse(ImageUrl
        .resizeImageQuality(praiser.avatarUrl, avatarSize, avatarSize, 100)));
    viewHolder.nickname.setText(praiser.nickName);
    viewHolder.praiseTime.setText(DateUtils.format2(praiser.praiseTime, "MM月dd日 HH:mm"));
    // The listener is set again on every bind so a recycled row opens the user it now shows;
    // praiser is final so the listener can capture it.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(context, UserPageActivity.class);
        intent.putExtra("userId", praiser.userId);
        context.startActivity(intent);
      }
    });

    return convertView;
  }

  /**
   * Caches a row's child views so binding skips findViewById.
   */
  static final class ViewHolder {
    SimpleDraweeView avatar = null;
    TextView nickname = null;
    TextView praiseTime = null;
  }
}
