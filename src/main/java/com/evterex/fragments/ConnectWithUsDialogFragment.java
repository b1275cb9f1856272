/*
 * Builds the contents of a dialog with no title bar from fragment_connect_with_us, with one image
 * button that cancels the dialog.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.evterex.R;

/**
 * "Connect with us" dialog opened from the drawer menus: how to reach the team, and a close button.
 */
public class ConnectWithUsDialogFragment extends DialogFragment {

    /**
     * getDialog() is used here, so the fragment must be shown as a dialog through show(); embedded
     * in a layout it has no dialog and this throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before the dialog's content is set, as in
        // AboutApplicationDialogFragment.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_connect_with_us, container, false);

        ImageButton closeConnectWithUs = (ImageButton) view.findViewById(R.id.imageCloseConnectWithUs);

        closeConnectWithUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel rather than dismiss, so the dialog's cancel callbacks run before it
                // closes.
                getDialog().cancel();
            }
        });

        return view;
    }
}
