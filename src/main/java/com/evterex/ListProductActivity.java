/*
 * Shows a product list beneath the same navigation drawer that the goods and services screen uses.
 * onCreate adds a ListProductFragment with no arguments as the base of R.id.container, greys out
 * favorites and history for logged-out users, and wires each drawer row. Section rows close the
 * drawer at once, then after 250 ms clear the back stack and add a fresh fragment over the list.
 * Home reopens the start screen and the contact row opens a dialog. showListProductFragment and
 * hideListProductFragment toggle the list's visibility while it stays added.
 */
package com.evterex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.evterex.fragments.ListProductFragment;
import com.evterex.fragments.SettingsFragment;
import com.evterex.fragments.StoresFavoritesFragment;
import com.evterex.listeners.DrawerLayoutListener;

public class ListProductActivity extends ParentActivity {

    /**
     * The list that sits under every section; it is assigned in onCreate and used by the show and
     * hide methods.
     */
    private ListProductFragment listProductFragment;

    /**
     * These hold the fragment each section's runnable last created, and stay null until first use.
     * isFragmentVisible is given them to decide between just closing the drawer and opening the
     * section anew.
     */
    private SettingsFragment settingsFragment;
    private StoresFavoritesFragment storesFavoritesFragment;
    private HistoryFragment historyFragment;
    private HelpFragment helpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout as the goods and services screen, so the same row ids are looked up; each
        // view is null-checked before use.
        setContentView(R.layout.activity_buyer_mode);

        RelativeLayout menuSettings = (RelativeLayout) findViewById(R.id.buyerSettings);
        RelativeLayout menuConnectWithUs = (RelativeLayout) findViewById(R.id.connectWithUs);
        RelativeLayout menuHome = (RelativeLayout) findViewById(R.id.buyerHome);
        RelativeLayout menuHistory = (RelativeLayout) findViewById(R.id.buyerHistory);
        RelativeLayout menuHelp = (RelativeLayout) findViewById(R.id.layoutHelp);
        RelativeLayout menuFavoriteStore = (RelativeLayout) findViewById(R.id.buyerFavoriteStore);
        TextView textHistory = (TextView) findViewById(R.id.textHistory);
        ImageView imageHistory = (ImageView) findViewById(R.id.imageHistory);
        TextView textFavorite = (TextView) findViewById(R.id.textFavorite);
        ImageView imageFavorite = (ImageView) findViewById(R.id.imageFavorite);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if(drawerLayout != null) {
            // The transparent scrim keeps the list undimmed behind the open drawer. The listener
            // receives the container id that all of these fragments share.
            drawerLayout.setScrimColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            drawerLayout.addDrawerListener(new DrawerLayoutListener(R.id.container));
        }

        //region Opening subsection

        FragmentManager fragmentManager = getSupportFragmentManager();
        // This is added outside the back stack, so the menu handlers' inclusive pops never remove
        // the list. A recreated activity keeps the list the system restored.
        if (savedInstanceState == null) {
            // No intent extras are read here: the list is built without arguments.
            listProductFragment = new ListProductFragment();
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.container, listProductFragment, "ListProduct")
                    .commit();
        } else {
            // Must use the same tag as the add above. After recreation the system has already
            // re-added the list, so adding again would put a second list in the container.
            listProductFragment = (ListProductFragment) fragmentManager.findFragmentByTag("ListProduct");
        }

        //endregion

        // check login
        if(!SessionManager.isLoggedIn()){
            // Checked once at creation: rows disabled here stay disabled after a later login until
            // the activity is recreated. The disabled layout ignores taps, and the gray text and
            // inactive icon show that. A group is changed only when its three views all exist.
            if(textFavorite != null && imageFavorite != null && menuFavoriteStore != null) {
                textFavorite.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
                imageFavorite.setImageResource(R.drawable.favorite_icon_not_active);
                menuFavoriteStore.setEnabled(false);
            }

            if(textHistory != null && imageHistory != null && menuHistory != null) {
                textHistory.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gray));
                imageHistory.setImageResource(R.drawable.history_icon_not_active);
                menuHistory.setEnabled(false);
            }
        }

        if(menuHome != null) {
            menuHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The start screen is launched 250 ms after the tap, while the drawer closes.
                    // NEW_TASK with CLEAR_TOP finishes the activities sitting above an existing
                    // StartScreenActivity in its task.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClass(ListProductActivity.this, StartScreenActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }, 250);

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    if(drawer != null) {
                        drawer.closeDrawer(GravityCompat.START);
                    }

                    hideKeyboard(v);
                }
            });
        }

        if(menuFavoriteStore != null) {
            // Runs only if the row was left enabled, that is, if a user was logged in when
            // onCreate ran.
            menuFavoriteStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the section already on screen just closes the drawer instead of
                    // rebuilding it.
                    if (isFragmentVisible(storesFavoritesFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        // The swap is posted so that the drawer close and keyboard hide below
                        // happen first. The runnable fires 250 ms later on the main thread.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                storesFavoritesFragment = new StoresFavoritesFragment();

                                FragmentManager fragmentManager = getSupportFragmentManager();
                                // Clearing the whole back stack drops any open section but never
                                // the list, which has no entry. The pop is queued ahead of the
                                // add, so they run in that order. Example: with Settings open,
                                // tapping Favorites removes Settings and adds Favorites with a
                                // single entry, and Back then shows the list again.
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                // add keeps the list alive under the section, and the back stack
                                // entry is what Back and the next pop undo.
                                fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .add(R.id.container, storesFavoritesFragment)
                                        .commit();

                            }
                        }, 250);

                        // The drawer closes right away, ahead of the delayed swap.
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if(drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        hideKeyboard(v);
                    }

                }
            });
        }

        if(menuHistory != null) {
            menuHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // History repeats the favorites flow, so at most one section sits over the
                    // list.
                    if (isFragmentVisible(historyFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                historyFragment = new HistoryFragment();

                                FragmentManager fragmentManager = getSupportFragmentManager();
                                // Skipping this pop would pile sections and back stack entries on
                                // top of each other with every tap.
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .add(R.id.container, historyFragment)
                                        .commit();

                            }
                        }, 250);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if(drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        hideKeyboard(v);

                    }

                }
            });
        }

        if(menuSettings != null) {
            menuSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The login check leaves settings enabled, so any user reaches this handler.
                    if (isFragmentVisible(settingsFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // Assigned only once the delayed runnable runs, so the visibility
                                // check picks up this instance from then on.
                                settingsFragment = new SettingsFragment();

                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .add(R.id.container, settingsFragment)
                                        .commit();

                            }
                        }, 250);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if(drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        hideKeyboard(v);
                    }

                }
            });
        }

        if(menuConnectWithUs != null) {
            menuConnectWithUs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No visibility check or delay here: every tap shows a new dialog. The dialog
                    // is not placed in R.id.container, so the section pops leave it alone.
                    ConnectWithUsDialogFragment  connectWithUsDialogFragment = new ConnectWithUsDialogFragment();
                    connectWithUsDialogFragment.show(getSupportFragmentManager(), "Connect with us");

                    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                    if(drawer != null) {
                        drawer.closeDrawer(GravityCompat.START);
                    }

                    hideKeyboard(v);
                }
            });
        }

        if(menuHelp != null) {
            menuHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Help follows the same flow; its fragment goes over the list, never in place
                    // of it.
                    if (isFragmentVisible(helpFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                helpFragment = new HelpFragment();

                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .add(R.id.container, helpFragment)
                                        .commit();

                            }
                        }, 250);

                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                        if(drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }

                        hideKeyboard(v);
                    }

                }
            });
        }
    }

    //region Activity Callbacks subsection
    public void showListProductFragment(){
        // Does nothing once the activity is finishing. show only makes the already added list
        // visible.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().show(listProductFragment).commit();
        }
    }

    public void hideListProductFragment(){
        // hide keeps the list added with its state, so showListProductFragment can bring it back.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().hide(listProductFragment).commit();
        }
    }
    //endregion

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the default handling pops the top section's
        // entry and, with none left, finishes the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }

    }

}
