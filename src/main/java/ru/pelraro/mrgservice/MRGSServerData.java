/*
 * Builds server requests for data, promo banners and bonus notices. Each request is a map whose
 * GET part names the action and whose POST part holds the body, and it is passed to
 * MRGSTransferManager.addToSendingBuffer. The shared instance holds no state. loadData and
 * bonusInformer send only when the current user from MRGSUsers has a slot value.
 */
package ru.pelraro.mrgservice;

public class MRGSServerData {
    private static MRGSServerData _instance;

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap data);

        void loadPromoBannersDidFinished(MRGSMap data);
    }

    public static synchronized MRGSServerData instance() {
        if (_instance == null) {
            _instance = new MRGSServerData();
        }
        return _instance;
    }

    public void loadData() {
        loadDataWithActionId("ServerData");
    }

    public void loadPromoBanner() {
        MRGSMap parameters = new MRGSMap();
        MRGSMap get = new MRGSMap("action", "PromoBanners");
        parameters.addObject("GET", get);
        parameters.addObject("POST", new MRGSMap());
        MRGSMap sendingParams = new MRGSMap();
        // Of the requests built here, only the promo banner request carries SEND_NOW in
        // SENDING_PARAMS.
        sendingParams.put("SEND_NOW", true);
        parameters.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(parameters);
    }

    void loadDataWithActionId(String actionId) {
        MRGSMap currentUser = MRGSUsers.instance().getCurrentUser();
        if (currentUser != null && currentUser.objectForKey("slot") != null) {
            String slotString = currentUser.objectForKey("slot").toString();
            // The slot is read as text and parsed to an int. Slot 0 or higher passes this check,
            // while bonusInformer sends only for a slot above 0.
            if (Integer.parseInt(slotString) >= 0) {
                MRGSMap parameters = new MRGSMap();
                MRGSMap get = new MRGSMap("action", actionId);
                parameters.addObject("GET", get);
                parameters.addObject("POST", new MRGSMap());
                MRGSTransferManager.addToSendingBuffer(parameters);
            }
        }
    }

    public void bonusInformer(String bonusId) {
        MRGSMap currentUser = MRGSUsers.instance().getCurrentUser();
        if (currentUser != null && currentUser.valueForKey("slot") != null) {
            String slotString = currentUser.valueForKey("slot").toString();
            // Slot 0 sends nothing here, although loadDataWithActionId would still send for it.
            if (Integer.parseInt(slotString) > 0) {
                MRGSMap parameters = new MRGSMap();
                parameters.put("GET", new MRGSMap("action", "BonusInformer"));
                parameters.put("POST", new MRGSMap("BonusId", bonusId));

                MRGSTransferManager.addToSendingBuffer(parameters);
            }
        }
    }
}
