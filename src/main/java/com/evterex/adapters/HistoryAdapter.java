/*
 * Shows history entries in a sticky-header list, each row with an icon picked by the entry's type,
 * its title, info and creation time, under headers that name the day. Both header text and header
 * id come from the entry's createdAt through ConvertTime: toDateNumber gives the id, and
 * formatDate gives a date string that is compared with today's and yesterday's to choose a
 * localized word or the date itself. The adapter and its superclass share the list passed to the
 * constructor.
 */
package com.evterex.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.HistoryObject;
import com.evterex.utils.ConvertTime;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class HistoryAdapter extends ArrayAdapter implements StickyListHeadersAdapter {

    private ArrayList<HistoryObject> historyObjects;

    /**
     * Returns the typed entry rather than the superclass lookup; both read the same list.
     */
    @Override
    public Object getItem(int position) {
        return getHistoryObject( position );
    }

    public HistoryAdapter(Context context, int resource,
                               ArrayList<HistoryObject> objects) {
        super(context, resource, objects);
        this.historyObjects = objects;
    }

    public HistoryObject getHistoryObject(int position) {
        return historyObjects.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HistoryObject historyObject = getHistoryObject(position);
        HistoryAdapter.ViewHolder holder;

        if (convertView == null) {

            convertView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_history, parent, false);
            holder = new HistoryAdapter.ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (HistoryAdapter.ViewHolder) convertView.getTag();
        }

        // Only the types shop, marketing_campaign and shop_item set an icon; for any other type
        // the icon view is left as it was.
        if (historyObject.getType().equals( "shop" )) {
            holder.iconView.setImageDrawable(
                    ContextCompat.getDrawable(parent.getContext(), R.drawable.objects_icon) );
        }
        if (historyObject.getType().equals( "marketing_campaign" )) {
            holder.iconView.setImageDrawable(
                    ContextCompat.getDrawable(parent.getContext(), R.drawable.sales_icon) );
        }
        if (historyObject.getType().equals( "shop_item" )) {
            holder.iconView.setImageDrawable(
                    ContextCompat.getDrawable(parent.getContext(), R.drawable.products_icon) );
        }

        holder.titleText.setText( historyObject.getTitle() );
        holder.infoText.setText( historyObject.getInfo() );
        // createdAt is formatted here by ConvertTime.formatTime, while the header formats the same
        // value with formatDate.
        holder.timeText.setText( ConvertTime.formatTime( historyObject.getCreatedAt() ) );

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HistoryAdapter.HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HistoryAdapter.HeaderViewHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history_header, parent, false);
            holder.dayText = (TextView) convertView.findViewById(R.id.dayHistory);
            convertView.setTag(holder);
        } else {
            holder = (HistoryAdapter.HeaderViewHolder) convertView.getTag();
        }

        // Today and yesterday are recomputed on every header bind, and a match works only when
        // they come in the same form that formatDate returns.
        String today = ConvertTime.getToday();
        String yesterday = ConvertTime.getYesterday();
        String objectDate = ConvertTime.formatDate( historyObjects.get( position ).getCreatedAt() );

        if (today.equals(objectDate)) {
            holder.dayText.setText( parent.getContext().getResources().getString(R.string.today) );
        }
        if (yesterday.equals(objectDate)){
            holder.dayText.setText( parent.getContext().getResources().getString(R.string.yesterday) );
        }
        // Any other day shows the formatted date as is; the three checks together cover every
        // case, so the text is always set and a recycled header is overwritten.
        if (!today.equals(objectDate) && !yesterday.equals(objectDate)) {
            holder.dayText.setText( objectDate );
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows whose createdAt gives the same date number share a header, but only while they are
        // adjacent, so the list should be ordered by time.
        return ConvertTime.toDateNumber( historyObjects.get( position ).getCreatedAt() );
    }

    class HeaderViewHolder {
        TextView dayText;
    }

    public static class ViewHolder {

        public final ImageView iconView;
        public final TextView timeText;
        public final TextView titleText;
        public final TextView infoText;

        public ViewHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.imageModel);
            timeText = (TextView) view.findViewById(R.id.textTime);
            titleText = (TextView) view.findViewById(R.id.titleModel);
            infoText = (TextView) view.findViewById(R.id.infoModel);
        }
    }
}
