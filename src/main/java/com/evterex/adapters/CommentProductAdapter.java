/*
 * Binds product comments into a RecyclerView. Each item shows the author's name, rating, date and
 * text, plus a seller reply section when there is one. onCreateViewHolder inflates one layout into
 * a ViewHolder, and onBindViewHolder hands off to bindItem, which reads the comment at that
 * position and sets each view. The Context is used only to load the "user" string resource.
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
import com.evterex.object.CommentProduct;
import com.evterex.utils.ConvertTime;

import java.util.ArrayList;

public class CommentProductAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference from the caller; getItemCount and bindItem read it directly.
     */
    private ArrayList<CommentProduct> comments;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates this class's ViewHolder; the
        // adapter has a single view type.
        bindItem((ViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but createItemViewHolder ignores it.
        return createItemViewHolder(parent, viewType);
    }

    public CommentProductAdapter(Context context, ArrayList<CommentProduct> objects) {
        this.comments = objects;
        this.context = context;
    }

    /**
     * Looks up all ten child views once per inflated item so binding does no findViewById calls.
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
                .item_product_comment, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    public void bindItem(ViewHolder holder, int position) {
        final CommentProduct commentProduct = comments.get(position);
        // The first comment hides its top divider with INVISIBLE, which keeps the space so rows
        // stay aligned. Every later row shows it.
        if (position == 0) {
            holder.topLineImage.setVisibility(View.INVISIBLE);
        } else {
            holder.topLineImage.setVisibility(View.VISIBLE);
        }

        // Without a user name, the label is the user string resource joined directly to the user
        // id, with no separator.
        if (!commentProduct.getUserName().equals("")) {
            holder.userName.setText(commentProduct.getUserName());
        } else {
            holder.userName.setText(String.format("%s%s", context.getResources().getString(R.string.user), commentProduct.getUserId()));
        }

        // ConvertTime formats a date only when one is present. An empty date leaves whatever text
        // the view already holds.
        if (!commentProduct.getUserDate().equals("")) {
            holder.userDate.setText(ConvertTime.formatDate(commentProduct.getUserDate()));
        }

        if (!commentProduct.getSellerDate().equals("")) {
            holder.sellerDate.setText(ConvertTime.formatDate(commentProduct.getSellerDate()));
        }

        // An empty seller name falls back to the same user-string-plus-user-id text as the author
        // line.
        if (!commentProduct.getSellerName().equals("")) {
            holder.sellerName.setText(commentProduct.getSellerName());
        } else {
            holder.sellerName.setText(String.format("%s%s", context.getResources().getString(R.string.user), commentProduct.getUserId()));
        }

        // The rating must be an integer string, so "4" sets four stars; a value such as "4.5"
        // throws NumberFormatException.
        if (!commentProduct.getRating().equals("")) {
            holder.userRating.setRating(Integer.parseInt(commentProduct.getRating()));
        }

        // Empty text is hidden with GONE so it takes no space in the row.
        if (!commentProduct.getUserText().equals("")) {
            holder.userText.setText(commentProduct.getUserText());
            holder.userText.setVisibility(View.VISIBLE);
        } else {
            holder.userText.setVisibility(View.GONE);
        }

        // The seller block and its divider are shown only when there is seller reply text;
        // otherwise both collapse with GONE.
        if (!commentProduct.getSellerText().equals("")) {
            holder.sellerLayout.setVisibility(View.VISIBLE);
            holder.sellerLineImage.setVisibility(View.VISIBLE);
            holder.sellerText.setText(commentProduct.getSellerText());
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
