/*
 * Adapts a list of ObjectChild items to rows with a name and a checkbox, reusing row views through
 * a ViewHolder stored in the view's tag. Tapping a row's check area toggles both the checkbox and
 * the item's selected flag, then posts an UpdateObjectSelected event on BusHelper.bus so listeners
 * can re-read the selection, for example through getChildren.
 */
package com.evterex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.ObjectChild;
import com.evterex.utils.BusHelper;

import java.util.ArrayList;

public class ObjectChildrenAdapter extends ArrayAdapter {

    private ArrayList<ObjectChild> children;

    public ObjectChildrenAdapter(Context context, int resource, ArrayList<ObjectChild> items) {
        super(context, resource, items);
        // The same list is kept here and handed to ArrayAdapter, so the count, the items and
        // getChildren all see one shared list, including selection changes.
        children = items;
    }
    public int getCount() {
        return children.size();
    }

    public ObjectChild getItem(int position) {
        return children.get(position);
    }

    public long getItemId(int position) {
        // Row ids are just positions, so an id follows the slot and not the item.
        return position;
    }

    public ArrayList<ObjectChild> getChildren() {
        return children;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ObjectChild objectChild = getItem(position);
        final ViewHolder holder;

        // A new row is inflated and tagged only when no recycled view is offered; otherwise the
        // holder stored in the tag is reused.
        if (convertView == null) {

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_object_child,
                    parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameText.setText(objectChild.getName());
        // The checkbox is set from the item on every bind, since a recycled row may still show
        // another item's state.
        if (objectChild.isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checkbox's current state decides the toggle, the item's flag is set to match
                // it, and the same event is posted in both branches.
                if (!holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(true);
                    objectChild.setSelected(true);
                    BusHelper.bus.post(
                            new BusHelper.UpdateObjectSelected(true));
                } else {
                    holder.checkBox.setChecked(false);
                    objectChild.setSelected(false);
                    BusHelper.bus.post(
                            new BusHelper.UpdateObjectSelected(true));
                }
            }
        });
        return convertView;
    }

    public static class ViewHolder {
        public final TextView nameText;
        public final CheckBox checkBox;
        public final RelativeLayout checkLayout;

        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameObjectChild);
            checkBox = (CheckBox) view.findViewById(R.id.checkObjectChild);
            checkLayout = (RelativeLayout) view.findViewById(R.id.checkLayout);
        }
    }
}
