/*
 * Shows the about-application screen as a dialog with no title bar and closes it when its close
 * button is tapped. A screen view is reported to Google Analytics only when analytics is enabled
 * and the application's tracker is available.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.evterex.EvterexApplication;
import com.evterex.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AboutApplicationDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tracker application
		if(EvterexApplication.analyticsEnabled){
			EvterexApplication application = EvterexApplication.getInstance();
			Tracker tracker = application.getTracker();

			// A null tracker skips the report rather than failing.
			if (tracker != null) {
				tracker.setScreenName(getResources()
						.getString(R.string.about_app_screen));

				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
		
		// The window feature must be requested before the dialog gets its content, which happens
		// after this view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.fragment_about_application, container, false);

		ImageButton closeAboutApplication = (ImageButton) view.findViewById(R.id.imageCloseAboutApplication);

        closeAboutApplication.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// cancel runs the dialog's cancel handling and then dismisses it.
				getDialog().cancel();
            }
        });

        return view;
    }
}
