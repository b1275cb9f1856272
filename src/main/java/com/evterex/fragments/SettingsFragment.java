/*
 * Sends a settings screen hit when analytics is on and a tracker exists. It binds each settings
 * row to its action, and ties the notification switch to the stored SessionManager setting. For a
 * guest, the personal data and notification rows are disabled and greyed. The bottom button then
 * opens LoginActivity instead of logging out. Logging out clears the app session along with the
 * Facebook and VK logins.
 */
package com.evterex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterex.EvterexApplication;
import com.evterex.GoodsServicesActivity;
import com.evterex.ListProductActivity;
import com.evterex.LoginActivity;
import com.evterex.MapStoreFromProductDetailActivity;
import com.evterex.R;
import com.evterex.SearchActivity;
import com.evterex.SessionManager;
import com.evterex.StartScreenActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKSdk;

/**
 * Settings screen with personal data, a notification switch, an about dialog, and log in or log
 * out. While shown, it asks the host activity to hide its own content, and on pause it shows
 * that content again.
 */
public class SettingsFragment extends BaseFragment {

    public SettingsFragment() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The hit is sent only when analytics is enabled and the application returns a tracker; a
        // null tracker skips it silently.
        if (EvterexApplication.analyticsEnabled) {
            EvterexApplication application = EvterexApplication.getInstance();
            Tracker tracker = application.getTracker();

            if (tracker != null) {
                tracker.setScreenName(getResources().getString(R.string.settings_screen));
                tracker.send(
                        new HitBuilders.ScreenViewBuilder().build());
            }
        }

        // Runs during view creation; onPause undoes it through showHostContent.
        hideHostContent();

        ImageView buttonBackSeller = (ImageView) view.findViewById(R.id.imageBackButtonSeller);
        RelativeLayout actionBarSeller = (RelativeLayout) view.findViewById(R.id.action_bar_seller);
        RelativeLayout layoutPersonalDataSeller = (RelativeLayout) view.findViewById(R.id.layoutPersonalDataSeller);
        RelativeLayout layoutNotificationSeller = (RelativeLayout) view.findViewById(R.id.layoutNotificationSeller);
        RelativeLayout layoutApplicationSeller = (RelativeLayout) view.findViewById(R.id.layoutApplicationSeller);
        TextView textBarSettings = (TextView) view.findViewById(R.id.textBarSettings);
        Button buttonLogOut = (Button) view.findViewById(R.id.buttonLogOut);
        TextView textNotification = (TextView) view.findViewById(R.id.textNotification);
        TextView textPersonalData = (TextView) view.findViewById(R.id.textPersonalData);

        // The switch starts from the stored setting, so it matches what SessionManager holds.
        final SwitchCompat stateNotification = (SwitchCompat) view.findViewById(R.id.switchNotification);
        if (SessionManager.getNotification()) {
            stateNotification.setChecked(true);
        } else {
            stateNotification.setChecked(false);
        }

        // The shared bar layout is restyled with the settings color and title.
        actionBarSeller.setBackgroundResource(R.color.action_bar_settings);
        textBarSettings.setVisibility(View.VISIBLE);
        textBarSettings.setText(R.string.settings);

        buttonBackSeller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is handed to the activity's own back handling, which also pauses this
                // fragment.
                getActivity().onBackPressed();
            }
        });

        layoutPersonalDataSeller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new PersonalDataFragment());
            }
        });

        layoutNotificationSeller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click on the row flips the switch and the stored setting together, so the two
                // stay in step.
                if (!stateNotification.isChecked()) {
                    stateNotification.setChecked(true);
                    SessionManager.setNotification(true);
                } else {
                    stateNotification.setChecked(false);
                    SessionManager.setNotification(false);
                }
            }
        });

        layoutApplicationSeller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment aboutApp = new AboutApplicationDialogFragment();
                // The about dialog is shown through the fragment manager with a fixed tag.
                aboutApp.show(getFragmentManager(), "About application");
            }
        });

        // Guest mode is set once, when the view is created. A login made later takes effect only
        // when the view is built again.
        if (!SessionManager.isLoggedIn()) {

            buttonLogOut.setText(R.string.entry);

            // Disabled rows ignore clicks, so a guest cannot open personal data or change
            // notifications.
            layoutPersonalDataSeller.setEnabled(false);
            layoutNotificationSeller.setEnabled(false);
            stateNotification.setEnabled(false);

            textPersonalData.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
            textNotification.setTextColor(ContextCompat.getColor(getContext(), R.color.gray));
        }

        buttonLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is checked at click time, not taken from when the view was
                // built.
                if (SessionManager.isLoggedIn()) {
                    SessionManager.logout(getContext());
                    // The Facebook and VK sessions are logged out as well, besides the app
                    // session.
                    LoginManager.getInstance().logOut();
                    VKSdk.logout();
                } else {
                    // An explicit intent opens the login screen on top of the current activity.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    /**
     * Pairs with hideHostContent over the five host types, showing the content of each again.
     * The checks are separate ifs, not else-if, so a host matching several types gets every
     * matching call; a host of any other type is left alone.
     */
    private void showHostContent() {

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

    /**
     * Uses the same five host checks as showHostContent, each as a separate if, so every matching
     * type hides its content.
     */
    private void hideHostContent() {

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

    /**
     * The host's content shows again whenever this screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        showHostContent();
    }
}
