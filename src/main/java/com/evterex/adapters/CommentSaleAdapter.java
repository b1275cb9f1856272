/*
 * Binds sale comments into a RecyclerView, one row per CommentSale. Each row shows the author's
 * name, rating, date and text, and a seller reply block appears only when reply text exists.
 * onCreateViewHolder inflates the sale comment layout into a ViewHolder, and onBindViewHolder
 * passes each position to bindItem, which reads the list and toggles views. The Context serves
 * only to fetch the "user" string resource.
 */
package com.evterex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterex.R;
import com.evterex.object.CommentSale;
import com.evterex.utils.ConvertTime;

import java.util.ArrayList;

public class CommentSaleAdapter extends RecyclerView.Adapter {
    /**
     * Caller's list held by reference; its size is the item count and bindItem indexes into it.
     */
    private ArrayList<CommentSale> comments;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because this adapter creates only its own ViewHolder; there is one view
        // type.
        bindItem((ViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is forwarded but not used when inflating.
        return createItemViewHolder(parent, viewType);
    }

    public CommentSaleAdapter(Context context, ArrayList<CommentSale> objects) {
        this.comments = objects;
        this.context = context;
    }

    /**
     * Finds the ten child views once per inflated row so binding only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView userName;
        public RatingBar userRating;
        public TextView userDate;
        public TextView userText;
        public TextView sellerName;
        public TextView sellerDate;
        public TextView sellerText;
        public RelativeLayout sellerLayout;
        public ImageView sellerLineImage;
        public ImageView topLineImage;

        public ViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.userName);
            userRating = (RatingBar) itemView.findViewById(R.id.userCommentRating);
            userDate = (TextView) itemView.findViewById(R.id.userDateComment);
            userText = (TextView) itemView.findViewById(R.id.userTextComment);
            sellerName = (TextView) itemView.findViewById(R.id.sellerName);
            sellerDate = (TextView) itemView.findViewById(R.id.sellerDateComment);
            sellerText = (TextView) itemView.findViewById(R.id.sellerTextComment);
            sellerLayout = (RelativeLayout) itemView.findViewById(R.id.layoutSellerComment);
            sellerLineImage = (ImageView) itemView.findViewById(R.id.imageLine);
            topLineImage = (ImageView) itemView.findViewById(R.id.imageViewLine);

        }
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .item_sale_comment, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    public void bindItem(ViewHolder holder, int position) {
        final CommentSale commentSale = comments.get(position);
        // The divider above the first comment is INVISIBLE rather than GONE, so its space is kept
        // and the layout matches the other rows.
        if (position == 0) {
            holder.topLineImage.setVisibility(View.INVISIBLE);
        } else {
            holder.topLineImage.setVisibility(View.VISIBLE);
        }

        // An empty user name becomes the user string resource followed directly by the user id.
        if (!commentSale.getUserName().equals("")) {
            holder.userName.setText(commentSale.getUserName());
        } else {
            holder.userName.setText(String.format("%s%s", context.getResources().getString(R.string.user), commentSale.getUserId()));
        }

        // Each date goes through ConvertTime only when non-empty. An empty one leaves the view's
        // existing text.
        if (!commentSale.getUserDate().equals("")) {
            holder.userDate.setText(ConvertTime.formatDate(commentSale.getUserDate()));
        }

        if (!commentSale.getSellerDate().equals("")) {
            holder.sellerDate.setText(ConvertTime.formatDate(commentSale.getSellerDate()));
        }

        // With no seller name, the reply header uses the user string plus the user id, as the
        // author line does.
        if (!commentSale.getSellerName().equals("")) {
            holder.sellerName.setText(commentSale.getSellerName());
        } else {
            holder.sellerName.setText(String.format("%s%s", context.getResources().getString(R.string.user), commentSale.getUserId()));
        }

        // Integer.parseInt requires a whole number such as "5", which sets five stars; a decimal
        // or other text throws NumberFormatException.
        if (!commentSale.getRating().equals("")) {
            holder.userRating.setRating(Integer.parseInt(commentSale.getRating()));
        }

        // An empty comment body collapses with GONE.
        if (!commentSale.getUserText().equals("")) {
            holder.userText.setText(commentSale.getUserText());
            holder.userText.setVisibility(View.VISIBLE);
        } else {
            holder.userText.setVisibility(View.GONE);
        }

        // A non-empty seller reply shows both the reply layout and its divider line. An empty one
        // hides both so the row ends after the user's comment.
        if (!commentSale.getSellerText().equals("")) {
            holder.sellerLayout.setVisibility(View.VISIBLE);
            holder.sellerLineImage.setVisibility(View.VISIBLE);
            holder.sellerText.setText(commentSale.getSellerText());
        } else {
            holder.sellerLayout.setVisibility(View.GONE);
            holder.sellerLineImage.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return comments.size();
    }
}
