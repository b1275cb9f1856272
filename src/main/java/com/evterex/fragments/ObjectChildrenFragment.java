/*
 * Shows the sub-categories of one parent category in a list and opens a map fragment filtered by
 * them. On view creation it reads the parent id and title from the arguments that newInstance
 * writes, requests the children over Volley, and fills the list once a response with status 200
 * and a non-empty list arrives. Tapping a row opens the map for that one child, while the map icon
 * opens it for every selected child. An Otto bus subscription shows or hides the map icon as
 * selections change; it is registered in onViewCreated and unregistered in onDestroyView.
 */
package com.evterex.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evterex.R;
import com.evterex.adapters.ObjectChildrenAdapter;
import com.evterex.object.ObjectChild;
import com.evterex.rest.GetObjectChildrenRequest;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.Session;
import com.evterex.utils.BusHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ObjectChildrenFragment extends BaseFragment {

    private ListView listView;
    private ProgressBar progressBar;
    private ObjectChildrenAdapter adapter;
    /**
     * Holds the same list instance that is handed to the adapter, so selection flags set through
     * the adapter are seen here when the map icon builds its query; stays null until the first
     * successful response.
     */
    private ArrayList<ObjectChild> children;
    private ImageView mapImage;

    public ObjectChildrenFragment() {
        super(R.layout.fragment_object_children);
    }

    /**
     * The "id" and "object_name" keys written here are the ones onViewCreated reads back, so both
     * places must change together.
     */
    public static ObjectChildrenFragment newInstance(String id, String objectName) {
        Bundle params = new Bundle();
        params.putString("id", id);
        params.putString("object_name", objectName);
        ObjectChildrenFragment fragment = new ObjectChildrenFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering here lets updateObjectSelected receive events only while the view exists;
        // onDestroyView undoes it.
        BusHelper.bus.register(this);
        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        TextView textBarSettings = (TextView) view.findViewById(R.id.textBarSettings);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarObjectChildren);
        listView = (ListView) view.findViewById(R.id.listObjectChildren);
        mapImage = (ImageView) view.findViewById(R.id.mapObjectChildren);

        Bundle extras = getArguments();
        // Without arguments no request is sent, so the list stays empty and the progress bar keeps
        // showing.
        if (extras != null) {
            String objectParentId = extras.getString("id");
            String objectName = extras.getString("object_name");
            textBarSettings.setText(objectName);
            loadObjectChildren(objectParentId);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag lookup stops a second map from being stacked when rows are tapped again
                // while a map tagged "ObjectMap" is already added.
                MapObjectChildren fragment = (MapObjectChildren) getActivity().getSupportFragmentManager().findFragmentByTag("ObjectMap");
                if (fragment == null) {
                    // Builds a single-category query with a trailing ampersand, e.g. child id 42
                    // gives "categories[]=42&".
                    String selectedCategories = "categories[]=" + adapter.getItem(position).getId() + "&";
                    addFragmentWithTag(MapObjectChildren.newInstance(selectedCategories), "ObjectMap");
                }
            }
        });

        mapImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenates one entry per selected child, e.g. selected ids 3 and 7 give
                // "categories[]=3&categories[]=7&"; with nothing selected the string stays empty.
                String selectedCategories = "";
                for (ObjectChild objectChild : children) {
                    if (objectChild.isSelected()) {
                        selectedCategories += "categories[]=" + objectChild.getId() + "&";
                    }
                }
                addFragment(MapObjectChildren.newInstance(selectedCategories));
            }
        });
    }

    /**
     * The loop sets the icon visible and stops at the first selected child; each unselected child
     * before that sets it gone, so it ends gone only when no child is selected, and an empty list
     * leaves it unchanged.
     */
    @Subscribe
    public void updateObjectSelected(BusHelper.UpdateObjectSelected updateObjectSelected) {
        // The adapter exists only after the children load, so selection events that arrive earlier
        // are ignored.
        if (adapter != null) {
            for (ObjectChild objectChild : adapter.getChildren()) {
                if (objectChild.isSelected()) {
                    mapImage.setVisibility(View.VISIBLE);
                    break;
                } else {
                    mapImage.setVisibility(View.GONE);
                }
            }
        }
    }

    private void loadObjectChildren(String objectParentId) {
        final GetObjectChildrenRequest request = new GetObjectChildrenRequest(objectParentId, new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                if (response != null) {
                    // Any other status, a null list or an empty list leaves the progress bar
                    // visible and no adapter set.
                    if (response.getStatusCode() == 200 && response.getObjectChildren() != null && !response.getObjectChildren().isEmpty()) {
                        progressBar.setVisibility(View.GONE);
                        children = response.getObjectChildren();
                        adapter = new ObjectChildrenAdapter(getContext(), R.layout.item_object_child, children);
                        listView.setAdapter(adapter);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null networkResponse means no HTTP reply came back, so a generic network error
                // is shown; the shared ApiHelper.errorMessage is then read, toasting its message
                // and each entry of its error list separately.
                if (error.networkResponse == null)
                    showNetworkError();

                if (ApiHelper.errorMessage.getMessage() != null) {
                    String errorText = ApiHelper.errorMessage.getMessage();
                    showToast(errorText);
                }
                if (ApiHelper.errorMessage.getErrors() != null) {
                    for (String errorText : ApiHelper.errorMessage.getErrors()) {
                        showToast(errorText);
                    }
                }


            }
        });
        // The request is tagged through the base class before it is queued.
        addRequestTag(request);
        ApiHelper.addToRequestQueue(request);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusHelper.bus.unregister(this);
    }
}
