/*
 * Pages through store photos by URL: each page is a zoomable PhotoView that Picasso fills from the
 * URL at that position, added to the pager's container and removed again when the pager drops it.
 */
package com.evterex.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evterex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class StorePhotoDetailAdapter  extends PagerAdapter {

    private ArrayList<String> photos;

    public StorePhotoDetailAdapter(ArrayList<String> photoUrls){
        this.photos = photoUrls;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(container.getContext());
        // An empty URL loads nothing, so the page stays a blank PhotoView without even the
        // placeholder. Any other URL shows photo_cover while loading and again if loading fails.
        if(!photos.get(position).equals("")) {
            Picasso.with(container.getContext()).
                    load(photos.get(position)).
                    placeholder(R.drawable.photo_cover).
                    error(R.drawable.photo_cover).
                    into(photoView);
        }
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The view itself is returned as the page key, which is why isViewFromObject compares by
        // identity and destroyItem casts it back to View.
        return photoView;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
