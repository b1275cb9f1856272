/*
 * Abstract base for the app's fragments, with shared helpers for layout, navigation, dialogs,
 * toasts, the soft keyboard and request cleanup. A subclass passes its layout resource to the
 * constructor, and onCreateView inflates it. onCreate caches the application context, which
 * getContext and the toast helpers return and use. New fragments are stacked onto R.id.container
 * with a back stack entry. Requests marked with addRequestTag carry the class's simple name, and
 * onDestroyView cancels every request with that tag through ApiHelper.cancelAll.
 */
package com.evterex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.evterex.LoginActivity;
import com.evterex.R;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.utils.Logs;

public abstract class BaseFragment extends Fragment
{
    /**
     * Layout resource passed in by the subclass constructor and inflated as is in onCreateView.
     */
    private final int layoutId;
    /**
     * Application context cached in onCreate, so it is null before onCreate runs. The dialogs
     * below are built with getActivity() rather than this context.
     */
    private Context context;

    /**
     * Static, so the field is shared by every fragment instance of every subclass, not held per
     * fragment.
     */
    private static SweetAlertDialog errorDialog;

    public BaseFragment(int layoutId)
    {
        this.layoutId = layoutId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Relies on the fragment being attached to an activity when onCreate is called.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false);
    }

    /**
     * Add fragment without tag
     * @param fragment
     */
    protected void addFragment(Fragment fragment){
        // A null fragment is only logged. Otherwise the fragment is added over the current content
        // rather than replacing it, and the unnamed back stack entry lets Back pop just this
        // addition.
        if(fragment != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();

            fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
            .add(R.id.container, fragment).commit();

            Logs.info("BaseFragment Fragment is created");
        } else {
            Logs.info("BaseFragment Error. Fragment is not created");
        }

    }

    /**
     * Add fragment with tag
     * @param fragment
     * @param tag
     */
    protected void addFragmentWithTag(Fragment fragment, String tag){
        if(fragment != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Same as addFragment, but the tag lets the fragment be found later with the fragment
            // manager's findFragmentByTag.
            fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .add(R.id.container, fragment, tag).commit();

            Logs.info("BaseFragment Fragment is created");
        } else {
            Logs.info("BaseFragment Error. Fragment is not created");
        }
    }

    public void showNetworkError(){
        // The dialog is static, so at most one network error dialog is open across all fragments.
        // A further failure while it is open does nothing. A dialog left behind by another
        // activity, e.g. one destroyed on rotation, does not count.
        if((BaseFragment.errorDialog == null || BaseFragment.errorDialog.getOwnerActivity() != getActivity()) && getActivity() != null){
            BaseFragment.errorDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
            BaseFragment.errorDialog.setOwnerActivity(getActivity());
            BaseFragment.errorDialog.setTitleText(this.getResources().getString(R.string.error_network));
            BaseFragment.errorDialog.setContentText(this.getResources().getString(R.string.check_connection));
            BaseFragment.errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Clearing the static field lets the next network failure open a fresh dialog.
                    errorDialog = null;
                }
            });
            BaseFragment.errorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Cancelling runs the cancel listener above, so tapping confirm also resets
                    // the static field.
                    errorDialog.cancel();
                }
            });
            BaseFragment.errorDialog.show();
        }
    }

    public void showLoginPrompt(String title, String content) {
        // A new dialog is built on every call, with no check for one already open as in
        // showNetworkError.
        new SweetAlertDialog(getActivity())
                .setTitleText(title)
                .setContentText(content)
                .showCancelButton(true)
                .setCancelText(getContext().getResources().getString(R.string.no))
                .setConfirmText(getContext().getResources().getString(R.string.yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Confirm opens LoginActivity on top of the current activity, then closes
                        // the prompt. Cancel only closes it.
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        getActivity().startActivity(intent);
                        sweetAlertDialog.cancel();
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public Context getContext(){
        // Returns the cached application context rather than the host activity, and null before
        // onCreate.
        return this.context;
    }

    protected void showToast(int id){
        // The int overload treats id as a string resource id, which makeText resolves.
        Toast toast = Toast.makeText(this.context,
                id, //id string
                Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showToast(String text){
        Toast toast = Toast.makeText(this.context,
                text,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The window token comes from the given view, so that view must be attached to a window.
        // Flag 0 adds no extra hide conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void toggleKeyboard(){
        ((InputMethodManager)getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
    protected void addRequestTag(BaseRequest baseRequest){
        // Every instance of the same fragment class gets the same tag. Destroying one instance's
        // view therefore cancels requests tagged by other live instances of that class too. Call
        // this before ApiHelper.addToRequestQueue so the request is covered by the cancel in
        // onDestroyView.
        baseRequest.setTag(this.getClass().getSimpleName());

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending tagged requests are cancelled once the view is gone, so their callbacks do not
        // touch released views.
        ApiHelper.cancelAll(this.getClass().getSimpleName());
    }
}
