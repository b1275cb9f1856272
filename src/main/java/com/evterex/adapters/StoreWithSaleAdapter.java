/*
 * Fills a list of stores with a badge showing each store's sales count. Rows are reused through a
 * ViewHolder tag, and the badge background is picked from the store's highlight value. The
 * constructor's list is read directly for count and items.
 */
package com.evterex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.StoreWithSales;

import java.util.ArrayList;

public class StoreWithSaleAdapter extends ArrayAdapter {

    /**
     * The list passed in, not a copy; its current contents are what the adapter shows.
     */
    private ArrayList<StoreWithSales> storesWithSales;

    @Override
    public Object getItem(int i) {
        return getStoreWithSales(i);
    }

    public StoreWithSaleAdapter(Context context, int textViewResourceId, ArrayList<StoreWithSales> object) {
        super(context, textViewResourceId, object);
        storesWithSales = object;
    }

    @Override
    public int getCount() {
        return storesWithSales.size();
    }

    public StoreWithSales getStoreWithSales(int i) {
        return storesWithSales.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final StoreWithSales storeWithSales = getStoreWithSales(position);
        ViewHolder holder;
        // Inflates and tags a holder only for new rows; a recycled view must carry this adapter's
        // ViewHolder tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_store_with_sales, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(storeWithSales.getTitle());
        holder.addressText.setText(storeWithSales.getAddress());
        // The sales count is shown in the badge view, whose background is then set in both
        // branches below so recycled rows never keep the previous store's colour.
        holder.salesCountText.setText(storeWithSales.getSalesCount());
        // an empty highlight keeps the default badge, any other value turns it yellow
        if(storeWithSales.getHighlight().equals("")){
            holder.salesCountText.setBackgroundResource(R.drawable.sales_bg);
        }else{
            holder.salesCountText.setBackgroundResource(R.drawable.sale_yellow_bg);
        }
        return convertView;
    }

    /**
     * Caches the three row views found once when the row is inflated.
     */
    public static class ViewHolder {
        public final TextView nameText;
        public final TextView addressText;
        public final TextView salesCountText;
        public ViewHolder(View view) {
            nameText = (TextView) view.findViewById(R.id.nameStoreInSale);
            addressText = (TextView) view.findViewById(R.id.addressStoreInSale);
            salesCountText = (TextView) view.findViewById(R.id.countSalesInStore);
        }
    }
}
