/*
 * Fetches a shop's image list and maps each array element to a PhotoStore holding its id and
 * image_url, stored in a fresh shared Session. The parser runs under the ApiHelper.class lock
 * after statusCode is recorded, because it builds the list only for a 200. The listener gets the
 * Session the parser leaves in ApiHelper.session.
 */
package com.evterex.rest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.evterex.object.PhotoStore;
import com.evterex.rest.api.ApiHelper;
import com.evterex.rest.api.BaseRequest;
import com.evterex.rest.api.Session;
import com.evterex.utils.Logs;
import com.evterex.utils.Parser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;

public class GetPhotosStoreRequest extends BaseRequest<Session> {

    private int statusCode;

    public GetPhotosStoreRequest(String token, String idShop, Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://store-api.example/api/web/v1/shops/images?access-token=" + token + "&id=" + idShop, listener, errorListener);

        // Caching follows the inherited shouldCache field rather than a fixed false.
        setShouldCache(shouldCache);
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        Logs.debug("response " + new String(response.data));
        Logs.debug("response Код ответа " + response.statusCode);

        statusCode = response.statusCode;

        synchronized (ApiHelper.class) {
            new PhotoStoreParser().parse(response.data);

            return Response.success(ApiHelper.session, parseCacheHeaders(response));
        }
    }

    class PhotoStoreParser extends Parser {

        @Override
        protected Object parseNode(JsonNode node) {
            return parsePhotos(node);
        }

        protected Session parsePhotos(JsonNode node) {
            // A new Session is made per response, so photos from an earlier shop never remain.
            ApiHelper.session = new Session();

            // Only a 200 fills the photo list; otherwise the Session carries just the status code.
            if (statusCode == 200) {
                ArrayList<PhotoStore> photos = new ArrayList<>();

                for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                    JsonNode jsonPhoto = it.next();

                    String id = jsonPhoto.findValue("id").asText();
                    // The JSON key is image_url; a missing id or image_url makes findValue return
                    // null and asText throw.
                    String imageUrl = jsonPhoto.findValue("image_url").asText();
                    PhotoStore photo = new PhotoStore(id, imageUrl);
                    photos.add(photo);
                }
                ApiHelper.session.setPhotoStores(photos);
            }

            ApiHelper.session.setStatusCode(statusCode);

            return null;
        }
    }
}
