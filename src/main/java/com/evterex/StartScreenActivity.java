/*
 * Hosts the app's start screen. It adds a start fragment at the base of the container, warns when
 * Google Play services is missing, and wires the same drawer menu as the search screen. Favorites
 * and history rows are greyed out and disabled for logged-out users. Each content row closes the
 * drawer and hides the keyboard at once, then 250 ms later pops the back stack and adds its
 * fragment as the single entry over the start fragment. Home pops that entry to bring the start
 * fragment back, and public show and hide methods toggle the start fragment's view.
 */
package com.evterex;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evterex.fragments.ConnectWithUsDialogFragment;
import com.evterex.fragments.HelpFragment;
import com.evterex.fragments.HistoryFragment;
import com.evterex.fragments.SettingsFragment;
import com.evterex.fragments.StartFragment;
import com.evterex.fragments.StoresFavoritesFragment;
import com.evterex.listeners.DrawerLayoutListener;

public class StartScreenActivity extends ParentActivity {

    /**
     * These stay null until their row's delayed transaction first runs, and are null again after
     * recreation even if that fragment is still showing.
     */
    private SettingsFragment settingsFragment;
    /**
     * Set in onCreate either way: a new instance on first creation, or the one found under the
     * "start" tag after recreation.
     */
    private StartFragment startFragment;
    private StoresFavoritesFragment storesFavoritesFragment;
    private HistoryFragment historyFragment;
    private HelpFragment helpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_mode);

        // Warn the user when Google Play services is not installed
        try {
            // Only checks that the package is installed, with flag 0 asking for no extra info, so
            // an installed but older copy passes silently.
            this.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, R.string.update_google_play_services, Toast.LENGTH_LONG).show();
        }

        final RelativeLayout menuSettings = (RelativeLayout) this.findViewById(R.id.buyerSettings);
        final RelativeLayout menuHistory = (RelativeLayout) this.findViewById(R.id.buyerHistory);
        final RelativeLayout menuConnectWithUs = (RelativeLayout) this.findViewById(R.id.connectWithUs);
        final RelativeLayout menuHome = (RelativeLayout) this.findViewById(R.id.buyerHome);
        final RelativeLayout menuFavoriteStore = (RelativeLayout) this.findViewById(R.id.buyerFavoriteStore);
        final RelativeLayout menuHelp = (RelativeLayout) this.findViewById(R.id.layoutHelp);

        final TextView textFavorite = (TextView) findViewById(R.id.textFavorite);
        // Lookups here may return null, and each group of views is null-checked before it is
        // touched.
        final ImageView imageFavorite = (ImageView) findViewById(R.id.imageFavorite);

        final TextView textHistory = (TextView) findViewById(R.id.textHistory);
        final ImageView imageHistory = (ImageView) findViewById(R.id.imageHistory);

        final DrawerLayout drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        if (drawerLayout != null) {
            // A transparent scrim leaves the content behind an open drawer undimmed.
            drawerLayout.setScrimColor(ContextCompat.getColor(this.getApplicationContext(), R.color.transparent));
            drawerLayout.addDrawerListener(new DrawerLayoutListener(R.id.container));
        }

        // The start fragment is added without addToBackStack, so popping the back stack never
        // removes it. A recreated activity gets it back from the saved state under its tag.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            startFragment = new StartFragment();
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.container, startFragment, "start").commit();
        } else {
            startFragment = (StartFragment) fragmentManager.findFragmentByTag("start");
        }

        // Read once at creation, so these rows keep this state until the activity is created
        // again. Each row changes only when all three of its views exist.
        if (!SessionManager.isLoggedIn()) {
            if (textFavorite != null && imageFavorite != null && menuFavoriteStore != null) {
                textFavorite.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.gray));
                imageFavorite.setImageResource(R.drawable.favorite_icon_not_active);
                menuFavoriteStore.setEnabled(false);
            }

            if (textHistory != null && imageHistory != null && menuHistory != null) {
                textHistory.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.gray));
                imageHistory.setImageResource(R.drawable.history_icon_not_active);
                menuHistory.setEnabled(false);
            }
        }

        if (menuHome != null) {
            menuHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pop runs 250 ms later on the main thread, after the drawer has begun
                    // closing and the keyboard was hidden.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Removes every menu fragment entry. The start fragment, added without
                            // the back stack, remains. With an empty stack, nothing changes.
                            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }, 250L);

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                    if (drawer != null) {
                        drawer.closeDrawer(GravityCompat.START);
                    }

                    hideKeyboard(v);
                }
            });
        }

        if (menuFavoriteStore != null) {
            menuFavoriteStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An already-visible favorites fragment is left as it is, and the tap only
                    // closes the drawer.
                    if (isFragmentVisible(storesFavoritesFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A new instance each time; the field then points at it for the
                                // next tap's check.
                                storesFavoritesFragment = new StoresFavoritesFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                // Queued ahead of the add, so all earlier menu fragments are
                                // popped first. For example, History and then Help leaves one
                                // entry, Help, and a single back press shows the start fragment.
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, storesFavoritesFragment).commit();
                            }
                        }, 250L);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        hideKeyboard(v);
                    }
                }
            });
        }

        if (menuHistory != null) {
            menuHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same test as favorites: an already-showing history fragment only closes the
                    // drawer.
                    if (isFragmentVisible(historyFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                historyFragment = new HistoryFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, historyFragment).commit();
                            }
                        }, 250L);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        hideKeyboard(v);
                    }
                }
            });
        }

        if (menuSettings != null) {
            menuSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings follows the same close-or-replace pattern as the other content
                    // rows.
                    if (isFragmentVisible(settingsFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                settingsFragment = new SettingsFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, settingsFragment).commit();
                            }
                        }, 250L);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        hideKeyboard(v);
                    }
                }
            });
        }

        if (menuConnectWithUs != null) {
            menuConnectWithUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown at once, without the 250 ms delay or a visibility check, so repeated
                    // taps each add a new dialog tagged "Connect with us".
                    DialogFragment dialog = new ConnectWithUsDialogFragment();
                    dialog.show(getSupportFragmentManager(), "Connect with us");

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                    if (drawer != null) {
                        drawer.closeDrawer(GravityCompat.START);
                    }

                    hideKeyboard(v);
                }
            });
        }

        if (menuHelp != null) {
            menuHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Help also closes the drawer only when its fragment is already visible.
                    if (isFragmentVisible(helpFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After the pop, this help fragment becomes the only back-stack
                                // entry.
                                helpFragment = new HelpFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).add(R.id.container, helpFragment).commit();
                            }
                        }, 250L);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        hideKeyboard(v);
                    }
                }
            });
        }
    }

    /**
     * The transaction is skipped while the activity is finishing. hide keeps the start fragment
     * added with its state and hides just its view, and this method makes that view visible again.
     */
    public void showStartFragment() {
        if (!this.isFinishing()) {
            getSupportFragmentManager().beginTransaction().show(startFragment).commit();
        }
    }

    public void hideStartFragment() {
        if (!this.isFinishing()) {
            getSupportFragmentManager().beginTransaction().hide(startFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press. Otherwise the default handling pops the top menu
        // entry, or finishes the activity when no entry remains.
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }
}
