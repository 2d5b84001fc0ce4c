package ru.pelraro.mrgservice;

/**
 * Receives the answer to a rewarded sku request.
 */
public interface BillingRewardListener {

    void onRewardResponse(int responseCode);

    void onRewardResponseError();
}
