/*
 * Callback contract for a ticket search: success with data, progress ticks, cancellation, plus the
 * inherited error callback.
 */
package ru.cyvatix.core.search.searching;

import ru.cyvatix.core.http.runnable.HttpErrorListener;
import ru.cyvatix.core.search.object.SearchData;

public interface OnTicketsSearchListener extends HttpErrorListener {

    void onSuccess(SearchData data);

    void onProgressUpdate(int progress);

    void onCanceled();

}
