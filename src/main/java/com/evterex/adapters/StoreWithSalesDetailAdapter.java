/*
 * Fills a RecyclerView with one row per Sale, showing its title, description, an optional price,
 * an optional new-sale badge and a cover image loaded by Picasso. RecyclerView first calls
 * onCreateViewHolder, which hands off to inflateViewHolder to inflate the row and cache its child
 * views in a RecyclerViewHolder. It then calls onBindViewHolder, which hands off to populateHolder
 * to fill those views from the sale at that position. The list passed to the constructor is held
 * by reference and read on every bind and count.
 */
package com.evterex.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.Sale;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StoreWithSalesDetailAdapter extends RecyclerView.Adapter {
   
    private ArrayList<Sale> sales = null;
    /**
     * Used for the price suffix string, for Picasso and for the fallback cover drawable.
     */
    private Context context = null;

    /**
     * The cast holds because onCreateViewHolder only ever creates RecyclerViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Refer to populateHolder()
        populateHolder((RecyclerViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }
    
    /**
     * Looks up each child view once when the row is created, so binding does not search the view
     * tree again.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder{
        public ImageView coverImage;
        public TextView titleText;
        public TextView detailText;
        public TextView priceText;
        public RelativeLayout priceLayout;
        public ImageView newSaleIcon;
        
        public RecyclerViewHolder(View itemView) {
            super(itemView);

            coverImage = (ImageView)itemView.findViewById(R.id.imageSaleInStore);
            titleText = (TextView)itemView.findViewById(R.id.titleSaleInStore);
            detailText = (TextView)itemView.findViewById(R.id.detailSaleInStore);
            priceText = (TextView)itemView.findViewById(R.id.priceSaleInStore);
            priceLayout = (RelativeLayout)itemView.findViewById(R.id.layoutPrice);
            newSaleIcon = (ImageView)itemView.findViewById(R.id.imageNewSale);
        }
    }
    
    public StoreWithSalesDetailAdapter(Context context, ArrayList<Sale> itemSales){
        sales = itemSales;
        this.context = context;
    }
    
    public RecyclerViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the row's layout params from the XML apply.
        View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sales_in_store, viewGroup, false);
        return new RecyclerViewHolder(itemLayoutView);
    }
    
    /**
     * Both branches of every check set the view, because holders are reused: a badge or price made
     * visible for one sale would otherwise stay on a later row that has none. Each string field is
     * expected to be non-null, and an empty string means the value is absent.
     */
    public void populateHolder(RecyclerViewHolder holder, int i) {
        holder.titleText.setText(sales.get(i).getTitle());
        holder.detailText.setText(sales.get(i).getDescription());
        
        if(!sales.get(i).getNewFlag().equals("")){
            holder.newSaleIcon.setVisibility(View.VISIBLE);
        }else{
            holder.newSaleIcon.setVisibility(View.GONE);
        }

        if(!sales.get(i).getPrice().equals("")){
            // The money string is appended directly after the price text, with no separator added
            // here.
            String price = sales.get(i).getPrice() + context.getResources().getString(R.string.money);
            holder.priceText.setText(price);
            holder.priceLayout.setVisibility(View.VISIBLE);
        }else{
            holder.priceLayout.setVisibility(View.GONE);
        }
        
        if(!sales.get(i).getImageUrl().equals("")){
            // The cover_photo drawable shows while the image loads and stays if the load fails.
            Picasso.with(context).load(sales.get(i).getImageUrl())
                    .placeholder(R.drawable.cover_photo)
                    .error(R.drawable.cover_photo)
                    .into(holder.coverImage);
        } else {
            // A load still pending for the sale this holder showed before must not land here.
            Picasso.with(context).cancelRequest(holder.coverImage);
            holder.coverImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.cover_photo));
        }
    }
    
    @Override
    public int getItemCount() {
        return sales.size();
    }
    
    /**
     * Returns null when position equals the item count, so with three sales position 3 gives null;
     * any other position outside 0 to count minus one throws from ArrayList.get.
     */
    public Sale getSale(int position) {
        return position == getItemCount() ? null : sales.get(position);
    }
    
}
