/*
 * Feeds a RecyclerView whose first position shows the signed-in user's discount id as spaced
 * digits and an EAN-13 barcode, and whose other positions each show a discount's store name,
 * percent and a new badge. getItemViewType picks the type from the position alone, and that type
 * selects both the inflated layout and the binding branch. The item count is the list size, so
 * position 0 takes the slot of the list's first discount, which is never displayed, and an empty
 * list shows no barcode row either.
 */
package com.evterex.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.SessionManager;
import com.evterex.object.Discount;
import com.evterex.utils.GenerateBarcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.util.ArrayList;

public class DiscountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Discount> discounts;

    public DiscountsAdapter(ArrayList<Discount> itemDiscounts) {
        this.discounts = itemDiscounts;
    }

    @Override
    public int getItemViewType(int position) {
        // return the view type - 1 for myBarcode, or 2 for stores
        return position == 0 ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any type other than 1 or 2; getItemViewType never produces another.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                View itemView  = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_my_id_barcode, parent, false);
                holder = new ViewHolderMyId(itemView);
                break;
            case 2:
                itemView  = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_discount_fragment, parent, false);
                holder = new ViewHolderDiscount(itemView);
                break;

            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (holder.getItemViewType()) {
            case 1:
                ViewHolderMyId viewHolderMyId = (ViewHolderMyId) holder;

                // The lookahead inserts a space after every character but the last, e.g. "4601"
                // becomes "4 6 0 1".
                String spacedId = SessionManager.getDiscountMyId().replaceAll(".(?=.)", "$0 ");

                viewHolderMyId.barcodeNumberText.setText(spacedId);
                // The barcode is drawn at 600 by 300; on WriterException the trace is printed and
                // the image view keeps whatever bitmap it had.
                try {
                    viewHolderMyId.barcodeImage.setImageBitmap(
                            GenerateBarcode.encodeAsBitmap( SessionManager.getDiscountMyId(),
                                    BarcodeFormat.EAN_13, 600, 300) );

                } catch (WriterException e) {
                    e.printStackTrace();
                }

                break;

            case 2:
                ViewHolderDiscount viewHolderDiscount = (ViewHolderDiscount) holder;

                // Discount rows read the list at the adapter position itself, so position 1 shows
                // list index 1.
                viewHolderDiscount.storeNameText.setText( discounts.get(position).getStoreName() );
                viewHolderDiscount.percentText.setText(  discounts.get(position).getPercent() );

                // Both branches set visibility so a recycled holder never keeps a badge from
                // another discount; getNewStatus must not be null.
                if (!discounts.get(position).getNewStatus().equals("")) {
                    viewHolderDiscount.badgeImage.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolderDiscount.badgeImage.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    /**
     * Uses the same indexing as binding, so a clicked position maps straight to the discount shown
     * there.
     */
    public Discount getDiscount(int position) {

        return discounts.get(position);
    }

    public static class ViewHolderDiscount extends RecyclerView.ViewHolder {
        public TextView storeNameText;
        public TextView percentText;
        public ImageView badgeImage;

        public ViewHolderDiscount(View itemView) {
            super(itemView);

            storeNameText = (TextView) itemView.findViewById(R.id.nameStoreDiscount);
            percentText = (TextView) itemView.findViewById(R.id.percentDiscount);
            badgeImage = (ImageView) itemView.findViewById(R.id.imageNewDiscount);
        }
    }

    public static class ViewHolderMyId extends RecyclerView.ViewHolder {
        public ImageView barcodeImage;
        public TextView barcodeNumberText;

        public ViewHolderMyId(View itemView) {
            super(itemView);

            barcodeImage = (ImageView) itemView.findViewById(R.id.imageMyBarcode);
            barcodeNumberText = (TextView) itemView.findViewById(R.id.textMyBarcode);
        }
    }
}
