/*
 * Callback for a place lookup: the places on success, or HttpErrorListener's error arguments.
 */
package ru.cyvatix.core.search_airports.interfaces;

import java.util.List;

import ru.cyvatix.core.http.runnable.HttpErrorListener;
import ru.cyvatix.core.search_airports.object.PlaceData;

public interface OnSearchPlacesListener extends HttpErrorListener {

    void onSuccess(List<PlaceData> places);
}
