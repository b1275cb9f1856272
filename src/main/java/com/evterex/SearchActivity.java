/*
 * Hosts the search screen in a layout with a side drawer, the same layout the start screen uses.
 * onCreate sets up the drawer, adds or recovers the search fragment from the intent extras or
 * saved state, greys out favorites and history for logged-out users, and then wires each menu row.
 * Most rows close the drawer and hide the keyboard at once. Then, 250 ms later, they clear the
 * back stack and add one new fragment on top, so the search fragment stays at the base and back
 * returns to it. Home instead starts the start screen activity after the same delay.
 */
package com.evterex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evterex.fragments.ConnectWithUsDialogFragment;
import com.evterex.fragments.HelpFragment;
import com.evterex.fragments.HistoryFragment;
import com.evterex.fragments.SearchFragment;
import com.evterex.fragments.SettingsFragment;
import com.evterex.fragments.StoresFavoritesFragment;
import com.evterex.listeners.DrawerLayoutListener;

public class SearchActivity extends ParentActivity {

    /**
     * Each of these is null until its row's delayed transaction first runs, and after that it
     * holds the newest instance for that row. None is restored after recreation, so each is null
     * again even while its fragment is still on screen.
     */
    private SettingsFragment settingsFragment;
    /**
     * The fragment that showSearchFragment and hideSearchFragment act on. It is set from the
     * intent extras on first creation, or looked up in the fragment manager after recreation.
     */
    private SearchFragment searchFragment;
    private StoresFavoritesFragment storesFavoritesFragment;
    private HistoryFragment historyFragment;
    private HelpFragment helpFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below may return null when the layout lacks that view, which is why
        // each view is null-checked before use.
        setContentView(R.layout.activity_buyer_mode);

        final RelativeLayout menuSettings = (RelativeLayout) this.findViewById(R.id.buyerSettings);
        final RelativeLayout menuConnectWithUs = (RelativeLayout) this.findViewById(R.id.connectWithUs);
        final RelativeLayout menuHome = (RelativeLayout) this.findViewById(R.id.buyerHome);
        final RelativeLayout menuHistory = (RelativeLayout) this.findViewById(R.id.buyerHistory);
        final RelativeLayout menuHelp = (RelativeLayout) this.findViewById(R.id.layoutHelp);
        final RelativeLayout menuFavoriteStore = (RelativeLayout) this.findViewById(R.id.buyerFavoriteStore);

        final TextView textHistory = (TextView) findViewById(R.id.textHistory);
        final ImageView imageHistory = (ImageView) findViewById(R.id.imageHistory);

        final TextView textFavorite = (TextView) findViewById(R.id.textFavorite);
        final ImageView imageFavorite = (ImageView) findViewById(R.id.imageFavorite);

        final DrawerLayout drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);

        if (drawerLayout != null) {
            // A transparent scrim means the content behind an open drawer is not dimmed.
            drawerLayout.setScrimColor(ContextCompat.getColor(this.getApplicationContext(), R.color.transparent));
            drawerLayout.addDrawerListener(new DrawerLayoutListener(R.id.container));
        }

        // Either extra may be absent, in which case getStringExtra returns null and the matching
        // block below is skipped.
        Intent extras = getIntent();
        String searchText = extras.getStringExtra("search_text");
        String tag = extras.getStringExtra("tag");

        // A "tag" extra adds a plain search fragment under that tag. A "search_text" extra adds
        // one built by newInstance with the text. Neither goes on the back stack, so back never
        // removes them. With both extras, two fragments are added and searchFragment keeps the
        // second. With neither, it stays null. A recreated activity gets them back from the
        // fragment manager, so nothing is added then and searchFragment points at the restored one.
        if (tag != null && savedInstanceState == null) {
            searchFragment = new SearchFragment();
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.container, searchFragment, tag).commit();
        }

        if (searchText != null && savedInstanceState == null) {
            searchFragment = SearchFragment.newInstance(searchText);
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.container, searchFragment).commit();
        }

        if (savedInstanceState != null) {
            // When several SearchFragments are present, such as after both extras were given, the
            // last one in the list wins. The instanceof test also skips any null entries.
            for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SearchFragment) {
                    searchFragment = (SearchFragment) fragment;
                }
            }
        }

        // Login state is read only here, so a later login or logout does not change these rows
        // until the activity is created again. A row is disabled only when its text, icon and row
        // views were all found.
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
                    // A Handler created here posts to the main thread's looper. The drawer close
                    // and keyboard hide below run immediately, and the launch runs 250 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClass(SearchActivity.this, StartScreenActivity.class);
                            // CLEAR_TOP means that if a StartScreenActivity already sits lower in
                            // this task, the activities above it, this one included, are finished.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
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
                    // Tapping the row whose fragment is already showing only closes the drawer and
                    // adds no new instance.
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
                                // A new instance is made on each run, and the field now points at
                                // it, so the next tap's visibility check tests this one.
                                storesFavoritesFragment = new StoresFavoritesFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                // The pop is queued before the add, so every earlier menu fragment
                                // is removed first and the back stack ends with just this entry.
                                // The search fragment, never on the stack, stays underneath. For
                                // example, tapping Settings and then History leaves only the
                                // History entry, and one back press shows search again.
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
                    // History follows the favorites pattern: close the drawer if it already shows,
                    // otherwise pop everything and add a fresh one after 250 ms.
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
                                // As with the other rows, the settings fragment becomes the only
                                // back-stack entry once this runs.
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
                    // This row has no visibility check and no delay. Each tap creates a new dialog
                    // and shows it at once under the tag "Connect with us".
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
                    // Help uses the same show-or-close test as the other content rows.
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
                                // A fresh help fragment replaces whatever menu fragment was
                                // stacked before.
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
     * The transaction is skipped once the activity is finishing. hide keeps the fragment added
     * with its state and only hides its view, and show brings that view back.
     */
    public void showSearchFragment() {
        if (!this.isFinishing()) {
            getSupportFragmentManager().beginTransaction().show(searchFragment).commit();
        }
    }

    public void hideSearchFragment() {
        if (!this.isFinishing()) {
            getSupportFragmentManager().beginTransaction().hide(searchFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // An open start-side drawer takes the back press. Otherwise the default handling pops the
        // top menu entry, or finishes the activity when the back stack is empty.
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
