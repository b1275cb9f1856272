/*
 * Shows a store's goods or services beneath a navigation drawer. onCreate builds a
 * ParentGoodsServicesFragment from the intent's shop_id and id_for_open_goods_services extras and
 * adds it as the base of R.id.container, greys out favorites and history for logged-out users, and
 * wires each drawer row. The favorites, history, settings and help rows close the drawer at once
 * and, 250 ms later, clear the back stack and add a fresh section fragment above the base. Home
 * reopens the start screen and the contact row opens a dialog. The public show and hide methods
 * toggle the base fragment without removing it.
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
import com.evterex.fragments.ParentGoodsServicesFragment;
import com.evterex.fragments.SettingsFragment;
import com.evterex.fragments.StoresFavoritesFragment;
import com.evterex.listeners.DrawerLayoutListener;

public class GoodsServicesActivity extends ParentActivity {

    /**
     * Set on both onCreate paths and used by the show and hide methods, which pass it straight to
     * their transaction.
     */
    private ParentGoodsServicesFragment goodsServicesFragment;

    /**
     * Each of these fields holds the last fragment its section's delayed runnable added, and stays
     * null until that section is first opened. The click handlers hand it to isFragmentVisible to
     * tell whether the section is already on screen.
     */
    private SettingsFragment settingsFragment;
    private StoresFavoritesFragment storesFavoritesFragment;
    private HistoryFragment historyFragment;
    private HelpFragment helpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view found below is null-checked before use, so a layout without one of these rows
        // simply leaves that row unwired.
        setContentView(R.layout.activity_buyer_mode);

        // find view
        RelativeLayout menuSettings = (RelativeLayout) findViewById(R.id.buyerSettings);
        RelativeLayout menuConnectWithUs = (RelativeLayout) findViewById(R.id.connectWithUs);
        RelativeLayout menuHistory = (RelativeLayout) findViewById(R.id.buyerHistory);
        RelativeLayout menuFavoriteStore = (RelativeLayout) findViewById(R.id.buyerFavoriteStore);
        RelativeLayout menuHome = (RelativeLayout) findViewById(R.id.buyerHome);
        RelativeLayout menuHelp = (RelativeLayout) findViewById(R.id.layoutHelp);
        TextView textHistory = (TextView) findViewById(R.id.textHistory);
        ImageView imageHistory = (ImageView) findViewById(R.id.imageHistory);
        TextView textFavorite = (TextView) findViewById(R.id.textFavorite);
        ImageView imageFavorite = (ImageView) findViewById(R.id.imageFavorite);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        if(drawerLayout != null) {
            // A transparent scrim leaves the content undimmed while the drawer is open. The
            // listener is given the id of the container that holds both the base and the section
            // fragments.
            drawerLayout.setScrimColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
            drawerLayout.addDrawerListener(new DrawerLayoutListener(R.id.container));
        }

        //region Opening subsection
        Intent extras = getIntent();
        // This is null when the caller sent no shop_id, and it goes to newInstance as is.
        // getIntExtra below falls back to 0 when its extra is absent.
        String idStore = extras.getStringExtra("shop_id");

        int idForOpenGoodsServices = extras.getIntExtra("id_for_open_goods_services", 0); // услуги магазина или товары магазина

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The base fragment is added without addToBackStack, so the inclusive pops in the menu
        // handlers never remove it, and every other section lands on top of it. A recreated
        // activity keeps the one the system restored.
        if (savedInstanceState == null) {
            // The tag given here is the key findFragmentByTag uses after recreation, so the two
            // strings must stay equal.
            goodsServicesFragment = ParentGoodsServicesFragment.newInstance(idStore, idForOpenGoodsServices);
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.container, goodsServicesFragment, "GoodsServices")
                    .commit();
        } else {
            goodsServicesFragment = (ParentGoodsServicesFragment) fragmentManager.findFragmentByTag("GoodsServices");
        }
        //endregion

        // check login
        if(!SessionManager.isLoggedIn()){
            // Login is checked only here, so signing in later does not re-enable these rows until
            // the activity is created again. A disabled row no longer fires its click listener,
            // and the gray text and inactive icon mirror that. Each group is changed only when all
            // three of its views exist.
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
                    // The start screen opens 250 ms later, after the drawer has begun closing
                    // below. CLEAR_TOP finishes the activities above an existing
                    // StartScreenActivity in the task.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent();
                            intent.setClass(GoodsServicesActivity.this, StartScreenActivity.class);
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
            // Reached only when the row stayed enabled, that is, when a user was logged in at
            // onCreate.
            menuFavoriteStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the section already shown only closes the drawer, so its fragment
                    // is neither rebuilt nor stacked twice.
                    if (isFragmentVisible(storesFavoritesFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        // postDelayed returns at once, so closeDrawer and hideKeyboard below run
                        // first. The fragment swap follows 250 ms later on the main thread, which
                        // created this Handler.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // The field changes only when the runnable runs, so
                                // isFragmentVisible sees the new fragment from then on.
                                storesFavoritesFragment = new StoresFavoritesFragment();

                                FragmentManager fragmentManager = getSupportFragmentManager();
                                // Popping every back stack entry removes whichever section is
                                // open, while the base fragment, added without an entry, stays.
                                // The pop is queued before the add below, so it runs first.
                                // Example: with History open, tapping Favorites removes History
                                // and then adds Favorites with one entry, so one Back press
                                // returns to the base fragment.
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                // Using add rather than replace keeps the base fragment's view and
                                // state under the section. addToBackStack lets Back, or the next
                                // pop, remove the section again.
                                fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null)
                                        .add(R.id.container, storesFavoritesFragment)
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

        if(menuHistory != null) {
            menuHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // History follows the favorites flow: a tap on the visible history only closes
                    // the drawer. Otherwise the history fragment replaces any open section after
                    // 250 ms.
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
                                // Without this pop, each section tap would stack one more fragment
                                // and back stack entry over the previous one.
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
                    // Settings is not greyed out by the login check, so this handler runs for
                    // every user. It uses the same delayed pop-then-add sequence.
                    if (isFragmentVisible(settingsFragment)) {
                        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                        if (drawer != null) {
                            drawer.closeDrawer(GravityCompat.START);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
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
                    // Unlike the other rows, there is no visibility check or delay here: each tap
                    // shows a new dialog. The dialog is not placed in R.id.container, so the
                    // section pops leave it untouched.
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
                    // Help repeats the favorites flow; its fragment replaces any open section but
                    // never the base one.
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
    public void showGoodsServicesFragment(){
        // Skipped once the activity is finishing. show only makes an already added fragment
        // visible again and does not add it.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().show(goodsServicesFragment).commit();
        }
    }

    /**
     * Hiding, rather than removing, keeps the base fragment and its state, so
     * showGoodsServicesFragment can show it again.
     */
    public void hideGoodsServicesFragment(){
        // Uses the same finishing guard as showGoodsServicesFragment.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().hide(goodsServicesFragment).commit();
        }
    }
    //endregion

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the first Back press. Later presses go to the default handling,
        // which pops the top section's entry before it finishes the activity.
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
