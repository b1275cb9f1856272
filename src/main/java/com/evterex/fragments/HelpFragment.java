package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evterex.GoodsServicesActivity;
import com.evterex.ListProductActivity;
import com.evterex.MapStoreFromProductDetailActivity;
import com.evterex.R;
import com.evterex.SearchActivity;
import com.evterex.StartScreenActivity;

/**
 * Помощь приложению
 */
public class HelpFragment extends BaseFragment {

    public HelpFragment() {
        super(R.layout.fragment_helper);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Called first so the host activity hides its own content before the help panels are
        // shown. Each host type below handles this itself.
        enableHelpMode();

        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        RelativeLayout home = (RelativeLayout) view.findViewById(R.id.layoutHomeHelp);
        RelativeLayout registration = (RelativeLayout) view.findViewById(R.id.layoutRegistrationHelp);
        RelativeLayout menu = (RelativeLayout) view.findViewById(R.id.layoutMenuHelp);
        RelativeLayout search = (RelativeLayout) view.findViewById(R.id.layoutSearchHelp);

        // нажатие на кнопку "Назад", выходим из помощи
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // нажатие на панель "Регистрация", запускаем подробную помощь по регистрации
        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The numbers 1–4 passed to newInstance must stay in step with the switch in
                // HelpDetailFragment.
                addFragment(HelpDetailFragment.newInstance(getString(R.string.registration_help), 1));
            }
        });

        // нажатие на панель "Главная", запускаем подробную помощь по главному экрану
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFragment(HelpDetailFragment.newInstance(getString(R.string.home_help), 2));
            }
        });

        // нажатие на панель "Меню", запускаем подробную помощь по меню
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFragment(HelpDetailFragment.newInstance(getString(R.string.menu_help), 3));
            }
        });

        // нажатие на панель "Поиск", запускаем подробную помощь по поиску
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFragment(HelpDetailFragment.newInstance(getString(R.string.search_help), 4));
            }
        });
    }

    /**
     * Leaving help mode on every pause shows the host activity's content again.
     */
    @Override
    public void onPause() {
        super.onPause();

        disableHelpMode();
    }

    /*
     * выход из режима помощи: сообщаем об этом активити, в которой открыт фрагмент
     */
    private void disableHelpMode() {
        // Each supported host shows its content again. A host of any other type gets no
        // call.
        if (getActivity() instanceof StartScreenActivity) {
            ((StartScreenActivity) getActivity()).showStartFragment();
        }

        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).showSearchFragment();
        }

        if (getActivity() instanceof ListProductActivity) {
            ((ListProductActivity) getActivity()).showListProductFragment();
        }

        if (getActivity() instanceof GoodsServicesActivity) {
            ((GoodsServicesActivity) getActivity()).showGoodsServicesFragment();
        }

        if (getActivity() instanceof MapStoreFromProductDetailActivity) {
            ((MapStoreFromProductDetailActivity) getActivity()).showMap();
        }
    }

    /*
     * вход в режим помощи: сообщаем об этом активити, в которой открыт фрагмент
     */
    private void enableHelpMode() {
        // Each supported host hides its main fragment, or the map for
        // MapStoreFromProductDetailActivity. A host of any other type is left unchanged.
        if (getActivity() instanceof StartScreenActivity) {
            ((StartScreenActivity) getActivity()).hideStartFragment();
        }

        if (getActivity() instanceof SearchActivity) {
            ((SearchActivity) getActivity()).hideSearchFragment();
        }

        if (getActivity() instanceof ListProductActivity) {
            ((ListProductActivity) getActivity()).hideListProductFragment();
        }

        if (getActivity() instanceof GoodsServicesActivity) {
            ((GoodsServicesActivity) getActivity()).hideGoodsServicesFragment();
        }

        if (getActivity() instanceof MapStoreFromProductDetailActivity) {
            ((MapStoreFromProductDetailActivity) getActivity()).hideMap();
        }
    }
}
