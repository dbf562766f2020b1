/*
 * Binds a list of MatchPageInfo entries to recycled rows of an AdapterView, each row showing a
 * title, an icon, a description and an optional strip of small thumbnails. getView reuses the view
 * holder kept in the row's tag and rebuilds the thumbnail strip on every bind. It also installs a
 * click listener that either opens the entry's web page or, for one native type, opens the album
 * list for the matchId given to the constructor.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

final class MatchIndexAdapter extends BaseAdapter {

    private Context context;
    private List<MatchPageInfo> items;
    /**
     * Match id supplied by the caller; the album entry forwards this value, not anything taken
     * from the clicked item.
     */
    private String matchId;
    /**
     * Width and height in pixels of each description thumbnail, computed once with
     * LocalDisplay.dp2px(25.0F); the same number goes to resizeImage so the requested image
     * matches the view size.
     */
    private int iconSize;

    public MatchIndexAdapter(Context context, List<MatchPageInfo> items, String matchId) {
        this.context = context;
        this.items = items;
        this.matchId = matchId;
        iconSize = in.srain.cube.util.LocalDisplay.dp2px(25.0F);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MatchItemHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.match_index_button, null);
            holder = new MatchItemHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_text);
            holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.sdv_icon);
            holder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.picsPanel = (LinearLayout) convertView.findViewById(R.id.ll_pics_panel);
            // The holder stored in the tag lets a recycled row skip the four findViewById lookups
            // on later binds.
            convertView.setTag(holder);
        } else {
            holder = (MatchItemHolder) convertView.getTag();
        }

        final MatchPageInfo info = (MatchPageInfo) getItem(position);
        holder.title.setText(info.title);

        holder.icon.setImageURI(Uri.parse(info.icon));

        holder.desc.setText(info.description);
        // info.descPics must be non-null; an empty list hides the whole thumbnail panel.
        if (info.descPics.size() > 0) {
            holder.picsPanel.setVisibility(View.VISIBLE);

            // A recycled row still holds the thumbnails of the entry it last showed, so the panel
            // is emptied before the new ones are added.
            holder.picsPanel.removeAllViews();
            for (int i = 0; i < info.descPics.size(); i++) {
                SimpleDraweeView iconSdv = new SimpleDraweeView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
                if (i != 0) {
                    // Every thumbnail after the first gets a 15-pixel left gap, so three pictures
                    // lay out as icon, gap, icon, gap, icon.
                    params.leftMargin = 15;
                }
                iconSdv.setLayoutParams(params);
                iconSdv.setImageURI(Uri.parse(ImageUrl.resizeImage(info.descPics.get(i), iconSize, iconSize)));
                holder.picsPanel.addView(iconSdv);
            }
        } else {
            holder.picsPanel.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind so the captured info belongs to this position,
        // not to the entry the row was first built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Web entries take precedence: when isWeb is set, the type value is never looked
                // at.
                if (info.isWeb) {
                    Intent intent = new Intent(context, SimpleWebViewActivity.class);
                    intent.putExtra("url", info.webUrl);
                    context.startActivity(intent);
                } else {
                    switch (info.type) {
                        // 赛事相册
                        case 16:
                            Intent matchAlbumIntent = new Intent(context, NewMatchAlbumListActivity.class);
                            matchAlbumIntent.putExtra("matchId", matchId);
                            context.startActivity(matchAlbumIntent);
                            break;

                        // Other native types have no handler, so the click does nothing.
                        default:
                            break;
                    }
                }
            }
        });

        return convertView;
    }

    private final static class MatchItemHolder {
        public TextView title;
        public SimpleDraweeView icon;
        public TextView desc;
        public LinearLayout picsPanel;
    }

}
