/*
 * Callbacks for one buy lookup: success with data and source, an error code, or cancellation.
 */
package ru.cyvatix.core.buy.query;

import ru.cyvatix.core.buy.object.BuyData;

public interface OnBuyProcessListener {
    void onSuccess(BuyData buyData, String source);

    void onError(int errorCode);

    void onCanceled();
}
