/*
 * Keeps the last known device location as two strings in user defaults and returns it as an
 * Android Location. A single instance is created on first use, and it gets the system location
 * manager only when the service's locations option is on. Saving a location also passes it to
 * MRGSDevice.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class MRGSLocationService {

    private final String LATITUDE  = "location latitude";
    private final String LONGITUDE = "location longitude";

    private LocationManager _locationManager = null;

    int updateTime     = 1000 * 60 * 10; //every 10 minutes
    int updateDistance = 100; //meters

	private static MRGSLocationService _instance = null;
	
	public static synchronized MRGSLocationService instance() {
		if (_instance == null) {
            _instance = new MRGSLocationService();
			_instance.initialization();
		}
		return _instance;
	}
	
	public MRGSLocationService() {
    }

	private void initialization() {
		if (MRGService.instance()._locations) {
            _locationManager = (LocationManager) MRGService.getAppContext()
                    .getSystemService(Context.LOCATION_SERVICE);
		}
	}

    public Location getLastLocation() {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // With nothing saved, both coordinates parse from "0", giving a location at 0,0 rather
        // than null; the provider name is the same whatever the values' source.
        loc.setLatitude(Double.parseDouble(MRGS.getUserDefaults(LATITUDE, "0")));
        loc.setLongitude(Double.parseDouble(MRGS.getUserDefaults(LONGITUDE, "0")));
        return loc;
    }

    void saveLastLocation(Location loc) {
        MRGSDevice.instance().locationManagerUpdate(loc);
        // String concatenation stores the double's decimal text, which Double.parseDouble in
        // getLastLocation reads back.
        MRGS.setUserDefaults(LATITUDE, "" + loc.getLatitude());
        MRGS.setUserDefaults(LONGITUDE, "" + loc.getLongitude());
    }

    void onPause() {}

    void onResume() {}
}
