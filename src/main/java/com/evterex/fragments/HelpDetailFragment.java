/*
 * Shows one help topic: the title and picture number come from the arguments set by newInstance.
 * The number selects one of four drawables, and the back button returns to the previous screen.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evterex.R;

/**
 * Описание конкретной помощи
 */
public class HelpDetailFragment extends BaseFragment {

    public HelpDetailFragment() {
        super(R.layout.fragment_help_detail);
    }

    /*
     * создаём новый фрагмент
     *
     * @param name            название пункта помощи
     * @param image           номер изображения, которое демонстрирует помощь (от 1 до 4)
     * @return                новый экземпляр класса
     */
    public static HelpDetailFragment newInstance(String name, int image) {
        HelpDetailFragment fragment = new HelpDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putString("name_help", name);
        // This must be 1 to 4 to match a picture in onViewCreated.
        bundle.putInt("image_help", image);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        ImageView imageHelp = (ImageView) view.findViewById(R.id.imageHelp);
        TextView nameHelp = (TextView) view.findViewById(R.id.textBarHelp);

        Bundle bundle = getArguments();
        if (bundle != null) {
            nameHelp.setText(bundle.getString("name_help"));
            // устанавливаем картинку для помощи
            switch (bundle.getInt("image_help")) {
                // Bundle.getInt returns 0 when the key is missing, so that case, like any number
                // outside 1 to 4, leaves the picture unset.
                case 1:
                    imageHelp.setBackgroundResource(R.drawable.image_registration_help);
                    break;
                case 2:
                    imageHelp.setBackgroundResource(R.drawable.image_home_help);
                    break;
                case 3:
                    imageHelp.setBackgroundResource(R.drawable.image_menu_help);
                    break;
                case 4:
                    imageHelp.setBackgroundResource(R.drawable.image_search_help);
                    break;
            }
        }

        // нажатие на кнопку "Назад", возвращаемся в пункты помощи
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }
}
