/*
 * Shows one sale photo full screen in a zoomable PhotoView. Picasso loads it from the URL passed
 * as the "url_photo" intent extra, and the close icon finishes the activity.
 */
package com.evterex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoView;

public class SalePhotoDetailActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sale_photo_detail);
		
		PhotoView photoView = (PhotoView) findViewById(R.id.sale_photo_detail);
		ImageView backButton = (ImageView) findViewById(R.id.closePhoto);
		
		Intent intent = getIntent();
		if (intent != null) {
			String photoUrl = intent.getStringExtra("url_photo");
			
			// An empty URL skips loading; otherwise photo_cover is shown while loading and kept if
			// loading fails.
			if (!photoUrl.equals("")) {
				Picasso.with(this).load(photoUrl).placeholder(R.drawable.photo_cover).error(R.drawable.photo_cover).into(photoView);
			}
		}
		
		if (backButton != null) {
			backButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
	}
}
