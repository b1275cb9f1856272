/*
 * Full-screen photo viewer. It reads a list of photo URLs and a starting index from the launching
 * intent, pages through them with a StorePhotoDetailAdapter, and keeps a "current/total" counter
 * in step with the selected page. A close icon finishes the activity.
 */
package com.evterex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.adapters.StorePhotoDetailAdapter;
import com.evterex.view.ViewPagerFixed;

import java.util.ArrayList;

public class StoreAndProductPhotoDetailActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_photo_detail);

        ImageView backButton = (ImageView) findViewById(R.id.closePhoto);
        final ViewPagerFixed viewPager = (ViewPagerFixed) findViewById(R.id.store_and_product_photos_detail);
        final TextView countPhoto = (TextView) findViewById(R.id.countPhoto);

        // The pager, adapter and counter are set up only when the intent and both views exist. The
        // close button is wired separately below, so it still works if this block is skipped.
        final Intent intent = getIntent();
        if (intent != null && viewPager != null && countPhoto != null) {
            final ArrayList<String> photos = (ArrayList<String>) intent.getSerializableExtra("url_photo");
            // With no "current_photo" extra, the viewer starts at the first photo, index 0.
            int currentPhoto = intent.getIntExtra("current_photo", 0);
            viewPager.setAdapter(new StorePhotoDetailAdapter(photos));
            viewPager.setCurrentItem(currentPhoto);
            // The counter is 1-based and reads the pager's current item back after setCurrentItem.
            // For index 2 of five photos it shows "3/5".
            countPhoto.setText(String.format("%s/%s", String.valueOf(viewPager.getCurrentItem() + 1), String.valueOf(photos.size())));
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Called with the new 0-based position on each page change, so position 4 of
                    // five photos gives "5/5". photos is captured from onCreate, so the total is
                    // the size of the list the adapter was built with.
                    countPhoto.setText(String.format("%s/%s", String.valueOf(position + 1), String.valueOf(photos.size())));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StoreAndProductPhotoDetailActivity.this.finish();
                }
            });
        }
    }
}
