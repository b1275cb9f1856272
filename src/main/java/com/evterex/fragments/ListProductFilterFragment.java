/*
 * Edits a product-list filter of seventeen named flags, "all" plus sixteen categories, each bound
 * to one checkbox. The map arrives through newInstance as the "filter" argument and sets the boxes
 * when the view is created. In onDestroyView the map is rewritten from the boxes and posted on
 * BusHelper.bus as an UpdateFilterListProduct event. Ticking or clearing the "all" box sets every
 * category box to the same state, but the category boxes never change the "all" box.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.evterex.R;
import com.evterex.utils.BusHelper;

import java.util.HashMap;

public class ListProductFilterFragment extends BaseFragment {

    /**
     * The map read from the arguments. onDestroyView writes every key back into it, so it must be
     * non-null by then.
     */
    private HashMap<String, Boolean> filter;

    private CheckBox allCheckBox;
    private CheckBox foodCheckBox;
    private CheckBox autoCheckBox;
    private CheckBox medicineCheckBox;
    private CheckBox financeCheckBox;
    private CheckBox housingCheckBox;
    private CheckBox entertainmentCheckBox;
    private CheckBox transportCheckBox;
    private CheckBox beautyCheckBox;
    private CheckBox buildingCheckBox;
    private CheckBox fashionCheckBox;
    private CheckBox productsCheckBox;
    private CheckBox electronicsCheckBox;
    private CheckBox animalCheckBox;
    private CheckBox sportCheckBox;
    private CheckBox babyCheckBox;
    private CheckBox moreCheckBox;

    public ListProductFilterFragment() {
        super(R.layout.fragment_list_product_filter);
    }

    /**
     * The map is stored as a Serializable under "filter" and read back with a cast in
     * onViewCreated.
     */
    public static ListProductFilterFragment newInstance(HashMap<String, Boolean> filter) {
        Bundle args = new Bundle();
        args.putSerializable("filter", filter);
        ListProductFilterFragment fragment = new ListProductFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arg = getArguments();
        if (arg != null) {
            filter = (HashMap<String, Boolean>) arg.getSerializable("filter");
        }

        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        allCheckBox = (CheckBox) view.findViewById(R.id.checkBoxAll);
        foodCheckBox = (CheckBox) view.findViewById(R.id.checkBoxFood);
        autoCheckBox = (CheckBox) view.findViewById(R.id.checkBoxAuto);
        medicineCheckBox = (CheckBox) view.findViewById(R.id.checkBoxMedicine);
        financeCheckBox = (CheckBox) view.findViewById(R.id.checkBoxFinance);
        housingCheckBox = (CheckBox) view.findViewById(R.id.checkBoxHousing);
        entertainmentCheckBox = (CheckBox) view.findViewById(R.id.checkBoxEntertainment);
        transportCheckBox = (CheckBox) view.findViewById(R.id.checkBoxTransport);
        beautyCheckBox = (CheckBox) view.findViewById(R.id.checkBoxBeauty);
        buildingCheckBox = (CheckBox) view.findViewById(R.id.checkBoxBuilding);
        fashionCheckBox = (CheckBox) view.findViewById(R.id.checkBoxFashion);
        productsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxProducts);
        electronicsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxElectronics);
        animalCheckBox = (CheckBox) view.findViewById(R.id.checkBoxAnimal);
        sportCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSport);
        babyCheckBox = (CheckBox) view.findViewById(R.id.checkBoxBaby);
        moreCheckBox = (CheckBox) view.findViewById(R.id.checkBoxMore);

        // Each of these keys must be present with a non-null value, because each Boolean is
        // unboxed for setChecked. These setChecked calls do not fire the click listener below, so
        // the saved state comes back exactly as given, even "all" checked with some categories
        // off.
        if (filter != null) {
            allCheckBox.setChecked(filter.get("all"));
            foodCheckBox.setChecked(filter.get("food"));
            autoCheckBox.setChecked(filter.get("auto"));
            medicineCheckBox.setChecked(filter.get("medicine"));
            financeCheckBox.setChecked(filter.get("finance"));
            housingCheckBox.setChecked(filter.get("housing"));
            entertainmentCheckBox.setChecked(filter.get("entertainment"));
            transportCheckBox.setChecked(filter.get("transport"));
            beautyCheckBox.setChecked(filter.get("beauty"));
            buildingCheckBox.setChecked(filter.get("building"));
            fashionCheckBox.setChecked(filter.get("fashion"));
            productsCheckBox.setChecked(filter.get("products"));
            electronicsCheckBox.setChecked(filter.get("electronics"));
            animalCheckBox.setChecked(filter.get("animal"));
            sportCheckBox.setChecked(filter.get("sport"));
            babyCheckBox.setChecked(filter.get("baby"));
            moreCheckBox.setChecked(filter.get("more"));
        }

        // This is a click listener, not a change listener, so only a user tap on allCheckBox
        // copies its new state to the sixteen category boxes. For example, unticking it clears all
        // of them even if only some were checked.
        allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allCheckBox.isChecked()) {
                    foodCheckBox.setChecked(true);
                    autoCheckBox.setChecked(true);
                    medicineCheckBox.setChecked(true);
                    financeCheckBox.setChecked(true);
                    housingCheckBox.setChecked(true);
                    entertainmentCheckBox.setChecked(true);
                    transportCheckBox.setChecked(true);
                    beautyCheckBox.setChecked(true);
                    buildingCheckBox.setChecked(true);
                    fashionCheckBox.setChecked(true);
                    productsCheckBox.setChecked(true);
                    electronicsCheckBox.setChecked(true);
                    animalCheckBox.setChecked(true);
                    sportCheckBox.setChecked(true);
                    babyCheckBox.setChecked(true);
                    moreCheckBox.setChecked(true);
                } else {
                    foodCheckBox.setChecked(false);
                    autoCheckBox.setChecked(false);
                    medicineCheckBox.setChecked(false);
                    financeCheckBox.setChecked(false);
                    housingCheckBox.setChecked(false);
                    entertainmentCheckBox.setChecked(false);
                    transportCheckBox.setChecked(false);
                    beautyCheckBox.setChecked(false);
                    buildingCheckBox.setChecked(false);
                    fashionCheckBox.setChecked(false);
                    productsCheckBox.setChecked(false);
                    electronicsCheckBox.setChecked(false);
                    animalCheckBox.setChecked(false);
                    sportCheckBox.setChecked(false);
                    babyCheckBox.setChecked(false);
                    moreCheckBox.setChecked(false);
                }
            }
        });


        // Hands leaving this screen to the activity's back handling; the filter is saved in
        // onDestroyView, not here.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Copies each checkbox state into the same seventeen keys used when the view was set up, then
     * posts the map. Every time the view is destroyed, the current choice is therefore reported
     * once, however the screen was left.
     */
    @Override
    public void onDestroyView() {

        filter.put("all", allCheckBox.isChecked());
        filter.put("food", foodCheckBox.isChecked());
        filter.put("auto", autoCheckBox.isChecked());
        filter.put("medicine", medicineCheckBox.isChecked());
        filter.put("finance", financeCheckBox.isChecked());
        filter.put("housing", housingCheckBox.isChecked());
        filter.put("entertainment", entertainmentCheckBox.isChecked());
        filter.put("transport", transportCheckBox.isChecked());
        filter.put("beauty", beautyCheckBox.isChecked());
        filter.put("building", buildingCheckBox.isChecked());
        filter.put("fashion", fashionCheckBox.isChecked());
        filter.put("products", productsCheckBox.isChecked());
        filter.put("electronics", electronicsCheckBox.isChecked());
        filter.put("animal", animalCheckBox.isChecked());
        filter.put("sport", sportCheckBox.isChecked());
        filter.put("baby", babyCheckBox.isChecked());
        filter.put("more", moreCheckBox.isChecked());

        // The event carries the map object itself, with every key just written.
        BusHelper.bus.post(new BusHelper.UpdateFilterListProduct(filter));

        // super.onDestroyView runs last, after the boxes have been read and the event posted.
        super.onDestroyView();
    }
}
