/*
 * Presents a screen of fixed category icons, each of which opens ObjectChildrenFragment for a
 * hard-coded parent category id with its localized title as the header. When analytics is enabled
 * and a tracker is available, it reports one screen view each time the view is created. The back
 * icon hands control to the activity's back handling. Sixteen category icons use the ids 1 to 16,
 * each exactly once, but not in layout order.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evterex.EvterexApplication;
import com.evterex.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds no state; everything happens in the click listeners set up in onViewCreated.
 */
public class ObjectFragment extends BaseFragment {

    /**
     * The layout resource passed to the base class must contain every view id looked up in
     * onViewCreated.
     */
    public ObjectFragment() {
        super(R.layout.fragment_object);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both the static flag and a non-null tracker are required, so analytics can be switched
        // off without touching the rest of the screen.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker mTracker = application.getTracker();
            if (mTracker != null) {
                // The screen name is taken from a string resource, so the reported name follows
                // that resource rather than the class.
                mTracker.setScreenName(getResources().getString(R.string.objects_screen));
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
        // Each image is looked up by id in the inflated layout; a missing id would make the
        // following setOnClickListener call fail.
        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        ImageView imageFood = (ImageView) view.findViewById(R.id.imageFood);
        ImageView imageAuto = (ImageView) view.findViewById(R.id.imageAuto);
        ImageView imageMedicine = (ImageView) view.findViewById(R.id.imageMedicine);
        ImageView imageFinance = (ImageView) view.findViewById(R.id.imageFinance);
        ImageView imageHousing = (ImageView) view.findViewById(R.id.imageHousing);
        ImageView imageEntertainment = (ImageView) view.findViewById(R.id.imageEntertainment);
        ImageView imageTransport = (ImageView) view.findViewById(R.id.imageTransport);
        ImageView imageBeauty = (ImageView) view.findViewById(R.id.imageBeauty);
        ImageView imageBuilding = (ImageView) view.findViewById(R.id.imageBuilding);
        ImageView imageFashion = (ImageView) view.findViewById(R.id.imageFashion);
        ImageView imageProducts = (ImageView) view.findViewById(R.id.imageProducts);
        ImageView imageElectronics = (ImageView) view.findViewById(R.id.imageElectronics);
        ImageView imageAnimal = (ImageView) view.findViewById(R.id.imageAnimal);
        ImageView imageSport = (ImageView) view.findViewById(R.id.imageSport);
        ImageView imageBaby = (ImageView) view.findViewById(R.id.imageBaby);
        ImageView imageMore = (ImageView) view.findViewById(R.id.imageMore);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves navigation to the activity instead of popping fragments here.
                getActivity().onBackPressed();
            }
        });

        // Every category listener follows the same pattern: the first argument becomes the parent
        // id for the children request and the second becomes the header text of the opened list.
        imageFood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is passed as a string because ObjectChildrenFragment stores it in a
                // Bundle as a string and forwards it to its request unchanged.
                addFragment(ObjectChildrenFragment.newInstance("1", getString(R.string.object_food)));
            }
        });

        imageAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("2", getString(R.string.object_auto)));
            }
        });

        imageMedicine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("3", getString(R.string.object_medicine)));
            }
        });

        imageFinance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("4", getString(R.string.object_finance)));
            }
        });

        imageHousing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("5", getString(R.string.object_housing)));
            }
        });

        imageEntertainment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("6", getString(R.string.object_entertainment)));
            }
        });

        imageTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("7", getString(R.string.object_transport)));
            }
        });

        imageBeauty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("8", getString(R.string.object_beauty)));
            }
        });

        imageBuilding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("9", getString(R.string.object_building)));
            }
        });

        imageFashion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids 1 to 11 follow the order of the icons in this method up to here.
                addFragment(ObjectChildrenFragment.newInstance("10", getString(R.string.object_fashion)));
            }
        });

        imageProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("11", getString(R.string.object_products)));
            }
        });

        imageElectronics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Electronics uses 13, not 12; the sequence continues with 14 to 16 below, while
                // 12 is assigned to the last icon.
                addFragment(ObjectChildrenFragment.newInstance("13", getString(R.string.object_electronics)));
            }
        });

        imageAnimal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("14", getString(R.string.object_animal)));
            }
        });

        imageSport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("15", getString(R.string.object_sport)));
            }
        });

        imageBaby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ObjectChildrenFragment.newInstance("16", getString(R.string.object_baby)));
            }
        });

        imageMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last icon takes the id 12 skipped above, which keeps the ids 1 to 16 each
                // used once.
                addFragment(ObjectChildrenFragment.newInstance("12", getString(R.string.object_more)));
            }
        });
    }
}
