/*
 * Turns a list of link items into icon-and-label buttons for a match page and decides what a tap
 * opens. Web items open a web view activity with the item's URL. Other items are dispatched on
 * their type, and only type 16 is handled: it opens the match album list for the matchId given at
 * construction.
 */
package cn.gartezo.app.module.activity_and_match;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

final class MatchIndexButtonAdapter extends BaseAdapter {

    private Context context;

    private List<SearchLinkItem> items;

    private String matchId;

    public MatchIndexButtonAdapter(Context context, List<SearchLinkItem> items, String matchId) {
        this.context = context;
        this.items = items;
        this.matchId = matchId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup paren) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.match_index_button, null);
            viewHolder = new ViewHolder();
            viewHolder.labelText = (TextView) convertView.findViewById(R.id.tv_text);
            viewHolder.iconView = (SimpleDraweeView) convertView.findViewById(R.id.sdv_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The click listener is set on every bind, not only on inflation, because a recycled row
        // must act for the item it now shows; the listener captures this item.
        final SearchLinkItem item = (SearchLinkItem) getItem(pos);
        viewHolder.labelText.setText(item.title);
        viewHolder.iconView.setImageURI(Uri.parse(item.icon));
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isWeb is checked before type, so a web item whose type is 16 still opens its URL
                // rather than the album list.
                if (item.isWeb) {
                    Intent intent = new Intent(context, SimpleWebViewActivity.class);
                    intent.putExtra("url", item.webUrl);
                    context.startActivity(intent);
                } else {
                    switch (item.type) {
                        case 16:
                            Intent intent = new Intent(context, NewMatchAlbumListActivity.class);
                            intent.putExtra("matchId", matchId);
                            context.startActivity(intent);
                            break;
                        // Any other non-web type makes the tap do nothing.
                        default:
                            break;
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the label and icon views found when the row is inflated.
     */
    private static final class ViewHolder {

        public TextView labelText;

        public SimpleDraweeView iconView;
    }
}
