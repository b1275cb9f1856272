/*
 * Binds store comments into a RecyclerView. Each row shows the reviewer's name, star rating, date
 * and text, followed by a seller reply block only when a reply exists. onCreateViewHolder inflates
 * the store comment layout into a ViewHolder, and onBindViewHolder hands each position to
 * bindItem, which pulls the CommentStore from the list and sets each view. The Context is needed
 * only for the "user" string resource.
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
import com.evterex.object.CommentStore;
import com.evterex.utils.ConvertTime;

import java.util.ArrayList;

public class CommentStoreAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference from the caller and read directly by getItemCount and bindItem.
     */
    private ArrayList<CommentStore> comments;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns this class's ViewHolder; there is
        // one view type.
        bindItem((ViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is passed through but createItemViewHolder does not use it.
        return createItemViewHolder(parent, viewType);
    }

    public CommentStoreAdapter(Context context, ArrayList<CommentStore> objects) {
        this.comments = objects;
        this.context = context;
    }

    /**
     * Looks up the ten child views once per inflated row so each bind only assigns values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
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
                .item_store_comment, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    public void bindItem(ViewHolder holder, int position) {
        final CommentStore commentStore = comments.get(position);
        // The first row keeps its top divider's space but hides it with INVISIBLE. Rows after it
        // show the divider.
        if (position == 0) {
            holder.topLineImage.setVisibility(View.INVISIBLE);
        } else {
            holder.topLineImage.setVisibility(View.VISIBLE);
        }

        // A missing reviewer name is replaced by the user string resource with the user id
        // appended and no separator.
        if (!commentStore.getUserName().equals("")) {
            holder.userName.setText(commentStore.getUserName());
        } else {
            holder.userName.setText(String.format("%s%s", context.getResources().getString(R.string.user), commentStore.getUserId()));
        }

        // Dates are formatted through ConvertTime only when present. An empty date leaves the
        // view's existing text in place.
        if (!commentStore.getUserDate().equals("")) {
            holder.userDate.setText(ConvertTime.formatDate(commentStore.getUserDate()));
        }

        if (!commentStore.getSellerDate().equals("")) {
            holder.sellerDate.setText(ConvertTime.formatDate(commentStore.getSellerDate()));
        }

        // An empty seller name falls back to the same user-plus-id text used for the reviewer.
        if (!commentStore.getSellerName().equals("")) {
            holder.sellerName.setText(commentStore.getSellerName());
        } else {
            holder.sellerName.setText(String.format("%s%s", context.getResources().getString(R.string.user), commentStore.getUserId()));
        }

        // The rating string is parsed as an integer, so "3" sets three stars; any non-integer text
        // throws NumberFormatException.
        if (!commentStore.getRating().equals("")) {
            holder.userRating.setRating(Integer.parseInt(commentStore.getRating()));
        }

        // The review text view is collapsed with GONE when the text is empty.
        if (!commentStore.getUserText().equals("")) {
            holder.userText.setText(commentStore.getUserText());
            holder.userText.setVisibility(View.VISIBLE);
        } else {
            holder.userText.setVisibility(View.GONE);
        }

        // The seller block and its divider line appear only when seller reply text exists;
        // otherwise both are collapsed.
        if (!commentStore.getSellerText().equals("")) {
            holder.sellerLayout.setVisibility(View.VISIBLE);
            holder.sellerLineImage.setVisibility(View.VISIBLE);
            holder.sellerText.setText(commentStore.getSellerText());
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
