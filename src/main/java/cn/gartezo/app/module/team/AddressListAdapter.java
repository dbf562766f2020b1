/*
 * Shows a list of Coordinate rows, each with an editable name, its address text and a delete
 * button, and passes row clicks, deletes and name edits to three optional listeners kept in
 * package-visible fields. The adapter holds the caller's list itself, so the caller changes that
 * list and then notifies the adapter. Every callback hands back the Coordinate of the row that
 * raised it.
 */
package cn.gartezo.app.module.team;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.gartezo.app.R;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.model.Coordinate;

import java.util.List;

public final class AddressListAdapter extends BaseAdapter {
    private List<Coordinate> addresses;
    private Context context;
    OnDeleteListener deleteListener;
    OnTextChangedListener textChangedListener;
    OnItemClickListener itemClickListener;

    public AddressListAdapter(Context context, List<Coordinate> addresses) {
        super();
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a row only while the list order
        // does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so each row's listeners are attached to a fresh
        // EditText and never pile up on a reused view.
        View view = View.inflate(context, R.layout.create_team_coordinate_list_item, null);
        final EditText nameEdit = (EditText) view.findViewById(R.id.et_address_name);
        TextView addressText = (TextView) view.findViewById(R.id.tv_address);
        ImageButton deleteBtn = (ImageButton) view.findViewById(R.id.ibtn_delete);
        final Coordinate coordinate = addresses.get(position);
        String name = coordinate.addressName;
        // An empty saved name falls back to the address: for example, addressName "" with address
        // "No. 5 Road" puts "No. 5 Road" in the edit box.
        if (StringUtils.isEmpty(name)) {
            name = coordinate.address;
        }
        nameEdit.setText(name);
        addressText.setText(coordinate.address);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDeleteClick(coordinate);
                }
            }
        });
        // The watcher is added only after setText above, so filling the box does not report an
        // edit. Each later change reports the trimmed text with this row's Coordinate and leaves
        // the Coordinate itself unchanged.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangedListener != null) {
                    textChangedListener.onTextChanged2(coordinate, s.toString().trim());
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(coordinate);
                }
            }
        });
        return view;
    }

    public interface OnDeleteListener {
        void onDeleteClick(Coordinate coordinate);
    }

    public interface OnTextChangedListener {
        void onTextChanged2(Coordinate coordinate, String newText);
    }

    public interface OnItemClickListener {
        void onItemClick(Coordinate coordinate);
    }
}
