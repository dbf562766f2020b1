/*
 * Shows a dialog holding a plain list of strings, where the caller supplies the labels and an
 * item-click listener through setItems. setItems copies the labels into the items field and builds
 * a fresh ListView on each call. Its inner ListItemAdapter reads items live and binds each label
 * into a recycled row through a holder kept in the row's tag. setItems has to run before the
 * dialog is shown, since it is what sets the content view. A touch that reaches the dialog itself
 * cancels it.
 */
package cn.gartezo.app.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.gartezo.app.R;

import java.util.ArrayList;

public final class ListDialog extends Dialog {
	private Context context;
	/**
	 * The adapter reads this field on every getCount and getView, so the rows follow whatever list
	 * it holds at that moment.
	 */
	public ArrayList<String> items = new ArrayList<String>();
	public ListView listView;

	public ListDialog(Context context) {
		super(context, R.style.no_background_dialog);
		this.context = context;
	}

	public final void setItems(String[] itemNames,
			AdapterView.OnItemClickListener listener) {
		// A new list on each call, so labels from an earlier setItems don't pile up; a null array
		// throws on its length.
		this.items = new ArrayList<String>();
		int i = 0;
		while (i < itemNames.length) {
			this.items.add(itemNames[i]);
			i++;
		}

		this.listView = new ListView(this.context);

		this.listView.setSelector(R.drawable.blank);
		this.listView.setVerticalFadingEdgeEnabled(false);
		this.listView.setDivider(this.context.getResources().getDrawable(
				R.drawable.list_bg_sel));
		this.listView.setDividerHeight(1);
		this.listView.setBackgroundResource(R.drawable.white_cards_bg);
		this.listView
				.setAdapter(new ListDialog.ListItemAdapter());
		this.listView.setOnItemClickListener(listener);

		// The list is 280 dp wide and -1 (match parent) tall.
		setContentView(this.listView, new LinearLayout.LayoutParams(
				in.srain.cube.util.LocalDisplay.dp2px(280.0F), -1));
	}

	public final boolean onTouchEvent(MotionEvent event) {
		cancel();
		return super.onTouchEvent(event);
	}

	final class ListItemAdapter extends BaseAdapter {
		LayoutInflater inflater;

		ListItemAdapter() {
		}

		public final int getCount() {
			return ListDialog.this.items.size();
		}

		public final Object getItem(int position) {
			return ListDialog.this.items.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			this.inflater = LayoutInflater.from(ListDialog.this.context);
			ListDialog.ListItemHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(
						R.layout.list_dialog_item, null);
				holder = new ListDialog.ListItemHolder();
				holder.label = ((TextView) convertView
						.findViewById(R.id.tv_content));
				convertView.setTag(holder);
			} else {
				holder = (ListDialog.ListItemHolder) convertView.getTag();
			}
			holder.label
					.setText(ListDialog.this.items.get(position));
			return convertView;
		}
	}

	final class ListItemHolder {
		TextView label;
	}
}
