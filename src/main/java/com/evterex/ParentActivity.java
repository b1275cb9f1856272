package com.evterex;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.evterex.utils.Permission;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Base activity that gives access to Google API location service features
 */
public class ParentActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleApiClient apiClient;
    /**
     * This is static, so at most one network error dialog is shown across all activities until it
     * is cancelled.
     */
    private static SweetAlertDialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // builds the location API client only if no instance of it exists yet
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // After the activity is recreated from saved state, the app restarts at
        // StartScreenActivity. On API 16 and up, finishAffinity also finishes this activity and
        // those below it in the task.
        if (savedInstanceState != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent startScreenIntent = new Intent();
                startScreenIntent.setClass(ParentActivity.this, StartScreenActivity.class);
                startActivity(startScreenIntent);
                finishAffinity();
            }
            else {
                Intent startScreenIntent = new Intent();
                startScreenIntent.setClass(ParentActivity.this, StartScreenActivity.class);
                startScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(startScreenIntent);
            }
        }

        // Subclass onCreate runs after this call, so SessionManager is initialized before
        // subclasses read the login state or the map type.
        SessionManager.initialize(getApplicationContext());

        // The result arrives in onRequestPermissionsResult with Permission.requestCode.
        Permission.requestLocationPermission(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connect the client.
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        // Stops the location updates and disconnects the client.
        if (apiClient != null && apiClient.isConnected()) {
            // Location updates are removed only while the client is connected.
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Returns the field text, or marks the field as missing data if it is empty
     * @param field - the field to be verified
     * @return <code>null</code> if the field is empty or <code>field.getText().toString()</code> value if the field is filled
     */
    public String getFieldText(EditText field) {
        String text;
        // Whitespace-only input counts as empty. Non-blank input is returned untrimmed, so "  ab "
        // comes back with its spaces.
        if (field.getText().toString().trim().equalsIgnoreCase("")) {
            field.setFocusable(false);
            field.setFocusableInTouchMode(true);
            field.setBackgroundResource(R.drawable.textfield_activated_no_data);
            text = null;
        }
        else {
            text = field.getText().toString();
        }

        return text;
    }

    /**
     * Hides the keyboard
     * @param view - the current view
     */
    public void hideKeyboard(View view){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Displays a short toast
     * @param resource - the string resource
     */
    protected void showShortToast(int resource){
        Toast toast = Toast.makeText(getApplicationContext(), resource, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Displays a short toast
     * @param message - the string message
     */
    protected void showShortToast(String message){
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Displays a long toast
     * @param resource - the string resource
     */
    protected void showLongToast(int resource){
        Toast toast = Toast.makeText(getApplicationContext(), resource, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Checks if the field inputted by the user is empty
     * @param field - the EditText to be verified
     * @return true if the field is empty or blank, otherwise false
     */
    public boolean isFieldEmpty(EditText field){
        return field.getText().toString().trim().equalsIgnoreCase("");
    }

    /**
     * Displays an error dialog for network errors
     */
    public void showNetworkErrorDialog(){
        // A dialog that is already showing blocks new ones. The field is cleared only when the
        // dialog is cancelled.
        if (errorDialog == null) {
            errorDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
            errorDialog.setTitleText(getResources().getString(R.string.error_network));
            errorDialog.setContentText(getResources().getString(R.string.check_connection));
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    errorDialog = null;
                }
            });
            errorDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Cancelling runs the cancel listener, so the confirm button also clears
                    // errorDialog.
                    errorDialog.cancel();
                }
            });

            errorDialog.show();
        }
    }

    protected boolean isFragmentVisible(Fragment fragment) {
        // A fragment that was never created counts as not visible.
        return fragment != null && fragment.isVisible();
    }

    /**
     * This is called from both onConnected and the permission result. The permission check
     * therefore repeats here, and the last location and the update request wait until the client
     * is connected.
     */
    private void startLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastLocation = apiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(apiClient) : null;
            if (lastLocation != null) {
                // Coordinates are stored as float, keeping about 7 significant digits. Near
                // latitude 48 the step is about 0.0000038 degrees, roughly 0.4 m.
                SessionManager.setLatitude((float) lastLocation.getLatitude());
                SessionManager.setLongitude((float) lastLocation.getLongitude());
            }

            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(10 * 1000)
                    .setFastestInterval(5 * 1000);

            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == Permission.requestCode) {
            // This runs whether or not the permission was granted, because startLocationUpdates
            // checks the permission itself.
            startLocationUpdates();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // failed connections are ignored
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (cause == CAUSE_NETWORK_LOST) {
            showShortToast("Network lost. Please re-connect.");
        }
        else if (cause == CAUSE_SERVICE_DISCONNECTED) {
            showShortToast("Disconnected. Please re-connect.");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The stored values use the same float precision as the last known location.
        SessionManager.setLatitude((float) location.getLatitude());
        SessionManager.setLongitude((float) location.getLongitude());
    }
}
