package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Collection;
import java.util.Map;

/**
 * Wraps Google Analytics entirely through reflection, so the library is only needed at run time.
 * Every reporting method returns silently while the module is disabled or no tracker was created.
 */
class MRGSGoogleAnalytics extends MRGSExtSDK {
	private Tracker _gaTracker = null;
	private String _trackerId = "";
	private boolean _exceptionHandler = false;
	private int _logLevel = 0;

	MRGSGoogleAnalytics() {
	}

	@Override
	void init(final Context context) {
		super.init(context);

		// _trackerId is only filled by setParam, so "trackingId" must have been set before init
		// runs. An empty or null id leaves _gaTracker null and turns every later call into a
		// no-op.
		if (isEnable() && _trackerId != null && _trackerId.length() != 0) {
			// When the module is enabled but the library is missing, this fails loudly instead of
			// silently dropping hits.
			if (!GoogleAnalytics.isClassExists()) {
				throw new RuntimeException("GoogleAnalytics is enabled in MRGService.xml but JAR-library does not included");
			}

			// newTracker returns null if the reflective call yields nothing, and then none of the
			// setup below happens.
			_gaTracker = GoogleAnalytics.getInstance(context).newTracker(_trackerId);
			if (null != _gaTracker) {
				// Maps the configured logLevel: 1 gives WARNING, 2 INFO and 3 VERBOSE. 0 and any
				// other value keep ERROR.
				int logLevel = Logger.LogLevel.ERROR;
				switch (_logLevel) {
					case 1:
						logLevel = Logger.LogLevel.WARNING;
						break;
					case 2:
						logLevel = Logger.LogLevel.INFO;
						break;
					case 3:
						logLevel = Logger.LogLevel.VERBOSE;
						break;
				}

				// Automatic activity tracking is switched on only from API 14
				// (ICE_CREAM_SANDWICH). onStart/onStop still report activity start and stop
				// manually on every version.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					_gaTracker.enableAutoActivityTracking(true);
				}

				GoogleAnalytics.getInstance(context).getLogger().setLogLevel(logLevel);

				// The tracker's client id is replaced by the OpenUDID whenever the callback
				// delivers it. If it arrives later, hits sent before then keep the tracker's own
				// id.
				MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
					@Override
					public void result(String openUDID) {
						_gaTracker.setClientId(openUDID);
					}
				};

				MRGSDevice.instance().getOpenUDID(callback);
			}
		}
	}

	@Override
	protected void setParam(String name, String val) {
		if ("trackingId".equals(name)) {
			_trackerId = val;
		} else if ("exceptionHandler".equals(name)) {
			_exceptionHandler = val.equals("true");
		} else if ("logLevel".equals(name)) {
			_logLevel = Integer.parseInt(val);
		}
	}

	@Override
	String getSdkName() {
		return "GoogleAnalytics";
	}

	@Override
	boolean isEnable() {
		// The module counts as enabled only on API 9 (GINGERBREAD) or newer, on top of the base
		// class setting.
		boolean versionOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		return super.isEnable() && versionOk;
	}

	void startSession(final Activity activity) {
		if (!isEnable() || _gaTracker == null) {
			return;
		}

		Uri data = null;
		if (null != activity.getIntent()) {
			data = activity.getIntent().getData();
		}

		// The launch intent's data URI wins. Without one, the stored referral parameters are used
		// instead.
		String campaign = null != data ? data.toString() : getCampaignUrl();
		// A new-session hit is sent only when campaign data exists. With no URI and no referral
		// params, nothing is sent.
		if (null != campaign && campaign.length() > 0) {
			_gaTracker.send(new HitBuilders.AppViewBuilder().setNewSession().setCampaignParamsFromUrl(campaign).build());
		}
	}

	void onStart(final Activity activity) {
		if (!isEnable() || _gaTracker == null) {
			return;
		}
		GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	}

	void onStop(final Activity activity) {
		if (!isEnable() || _gaTracker == null) {
			return;
		}
		GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
	}

	/**
	 * Sends one transaction hit and one item hit that share orderId. The single item has quantity
	 * 1 and the full price, and tax and shipping are fixed at zero.
	 */
	void purchaseInfo(String orderId, double price, String currency, String category, String sku, String name) {
		if (!isEnable() || _gaTracker == null) {
			return;
		}
		_gaTracker.send(new HitBuilders.TransactionBuilder()
				.setTransactionId(orderId)          // (String) Transaction id.
				.setAffiliation("In-app Store")     // (String) Affiliation.
				.setRevenue(price)                  // (double) Order revenue.
				.setTax(0.00d)                      // (double) Tax.
				.setShipping(0.00d)                 // (double) Shipping.
				.setCurrencyCode(currency)
				.build()
		);
		_gaTracker.send(new HitBuilders.ItemBuilder()
						.setTransactionId(orderId)        // (String) Transaction id that links this item to the associated transaction. (Required)
						.setName(name)                    // (String) Product name. (Required)
						.setSku(sku)                      // (String) Product SKU. Either an SKU or name must be supplied.
						.setCategory(category)            // (String) Product category.
						.setPrice(price)                  // (double) Product price. (Required)
						.setQuantity(1L)                  // (long) Product quantity for given SKU. (Required)
						.setCurrencyCode(currency)
						.build()
		);
	}

	void sendException(final Context context, final String threadName, final Throwable t) {
		// Exception hits go out only when "exceptionHandler" was configured as "true". Every
		// exception sent is marked fatal.
		if (!isEnable() || _gaTracker == null || !_exceptionHandler) {
			return;
		}

		_gaTracker.send(new HitBuilders.ExceptionBuilder()
				        .setDescription(new StandardExceptionParser(context, null).getDescription(threadName, t))
				        .setFatal(true)
				        .build()
		);
	}

	void event(String category, String action, String label, Long value) {
		if (!isEnable() || _gaTracker == null) {
			return;
		}

		_gaTracker.send(new HitBuilders.EventBuilder()
				                .setCategory(category)
				                .setAction(action)
				                .setLabel(label)
				                .setValue(value != null ? value : 0)
				                .build());
	}

	void screen(String name) {
		if (!isEnable() || _gaTracker == null) {
			return;
		}

		// The screen name stays set on the tracker, so later hits from this tracker carry it as
		// well.
		_gaTracker.setScreenName(name);
		_gaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	void socEvent(String network, String action, String target) {
		if (!isEnable() || _gaTracker == null) {
			return;
		}

		_gaTracker.send(new HitBuilders.SocialBuilder()
				                .setNetwork(network)
				                .setAction(action)
				                .setTarget(target)
				                .build());
	}

	void timings(String category, long value, String name, String label) {
		if (!isEnable() || _gaTracker == null) {
			return;
		}
		_gaTracker.send(new HitBuilders.TimingBuilder().
				                setCategory(category).
				                setValue(value).
				                setVariable(name).
				                setLabel(label).
				                build()
		);
	}

	void onReceive(Context context, Intent intent) {
		// Unlike the other entry points, this does not require a tracker. The broadcast is handed
		// to a fresh library receiver on every call.
		if (!isEnable()) {
			return;
		}

		CampaignTrackingReceiver r = new CampaignTrackingReceiver();
		r.onReceive(context, intent);
	}

	/**
	 * Joins the stored referral parameters into a query string; for example {utm_source=a,
	 * utm_medium=b} becomes "utm_source=a&utm_medium=b". Order follows the map's iteration order,
	 * keys and values are inserted as stored, and an empty map gives "".
	 */
	private static String getCampaignUrl() {
		Map<String, String> params = MRGSBroadcastReceiver.retrieveReferralParams();
		String ref = "", separator = "";
		for (Map.Entry<String, String> param : params.entrySet()) {
			ref += String.format("%s%s=%s", separator, param.getKey(), param.getValue());
			separator = "&";
		}

		return ref;
	}

	/** Reflection **/

	private static class Logger {
		private final Object mInstance;

		public Logger(final Object instance) {
			mInstance = instance;
		}

		void setLogLevel(Object level) {
			// The level is passed as a boxed int to match the int parameter type.
			MRGSReflection.invokeDynamicMethod(mInstance, "setLogLevel", new Class[]{int.class}, level);
		}

		static class LogLevel {
			/**
			 * These values are read reflectively when LogLevel is first used. That first use is in
			 * init, after the class-existence check, so the lookups only run with the library
			 * present.
			 */
			static final int VERBOSE = (int)MRGSReflection.getStaticField("com.google.android.gms.analytics.Logger$LogLevel", "VERBOSE");
			static final int INFO = (int)MRGSReflection.getStaticField("com.google.android.gms.analytics.Logger$LogLevel", "INFO");
			static final int WARNING = (int)MRGSReflection.getStaticField("com.google.android.gms.analytics.Logger$LogLevel", "WARNING");
			static final int ERROR = (int)MRGSReflection.getStaticField("com.google.android.gms.analytics.Logger$LogLevel", "ERROR");
		}
	}

	private static class HitBuilders {

		/**
		 * Base for the reflective hit builders. build() returns the parameter map that
		 * Tracker.send expects.
		 */
		protected static class HitBuilder<T extends HitBuilder> {
			protected final MRGSReflection.Instance mInstance;

			HitBuilder(final MRGSReflection.Instance instance) {
				mInstance = instance;
			}

			Map<String, String> build() {
				// Unchecked cast of the reflective result to the map type.
				return (Map<String, String>)mInstance.invokeMethod("build");
			}
		}

		/**
		 * Each builder below creates an instance of the matching library builder. Its setters
		 * return this wrapper so calls can be chained.
		 */
		static class TimingBuilder extends HitBuilder<TimingBuilder> {
			TimingBuilder() {
				super(MRGSReflection.createInstance("com.google.android.gms.analytics.HitBuilders$TimingBuilder"));
			}

			/**
			 * @param name Specify the name. Can be null.
			 * @return this Builder for chaining.
			 */
			TimingBuilder setVariable(String name) {
				mInstance.invokeMethod("setVariable", new Class[]{ String.class }, name);
				return this;
			}

			/**
			 * @param value Specify the value of the timing measured in ms.
			 * @return this Builder for chaining.
			 */
			TimingBuilder setValue(final long value) {
				mInstance.invokeMethod("setValue", new Class[]{ long.class }, value);
				return this;
			}

			/**
			 * @param category Specify the category for the timing.
			 * @return this Builder for chaining.
			 */
			TimingBuilder setCategory(String category) {
				mInstance.invokeMethod("setCategory", new Class[]{ String.class }, category);
				return this;
			}

			/**
			 * @param label Specify the label. Can be null.
			 * @return this Builder for chaining.
			 */
			TimingBuilder setLabel(String label) {
				mInstance.invokeMethod("setLabel", new Class[]{ String.class }, label);
				return this;
			}
		}

		static class SocialBuilder extends HitBuilder<SocialBuilder> {
			SocialBuilder() {
				super(MRGSReflection.createInstance("com.google.android.gms.analytics.HitBuilders$SocialBuilder"));
			}

			/**
			 * @param network The network for this action. Can be null.
			 * @return this Builder for chaining.
			 */
			SocialBuilder setNetwork(String network) {
				mInstance.invokeMethod("setNetwork", new Class[]{ String.class }, network);
				return this;
			}

			/**
			 * @param action The action for this social interaction. Can be null.
			 * @return this Builder for chaining.
			 */
			SocialBuilder setAction(String action) {
				mInstance.invokeMethod("setAction", new Class[]{ String.class }, action);
				return this;
			}

			/**
			 * @param target The target of this social interaction (such as a URL). Can be null.
			 * @return this Builder for chaining.
			 */
			SocialBuilder setTarget(String target) {
				mInstance.invokeMethod("setTarget", new Class[]{ String.class }, target);
				return this;
			}
		}

		static class EventBuilder extends HitBuilder<EventBuilder> {
			EventBuilder() {
				super(MRGSReflection.createInstance("com.google.android.gms.analytics.HitBuilders$EventBuilder"));
			}

			/**
			 * @param category Specify the event category. Must not be empty.
			 * @return this Builder for chaining.
			 */
			EventBuilder setCategory(String category) {
				mInstance.invokeMethod("setCategory", new Class[]{ String.class }, category);
				return this;
			}

			/**
			 * @param action Specify the event action. Must not be empty.
			 * @return this Builder for chaining.
			 */
			EventBuilder setAction(String action) {
				mInstance.invokeMethod("setAction", new Class[]{ String.class }, action);
				return this;
			}

			/**
			 * @param label Specify the event label.
			 * @return this Builder for chaining.
			 */
			EventBuilder setLabel(String label) {
				mInstance.invokeMethod("setLabel", new Class[]{ String.class }, label);
				return this;
			}

			/**
			 * @param value Specify the event value.
			 * @return this Builder for chaining.
			 */
			EventBuilder setValue(long value) {
				mInstance.invokeMethod("setValue", new Class[]{ long.class },  value);
				return this;
			}
		}

		static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
			ExceptionBuilder() {
				super(MRGSReflection.createInstance("com.google.android.gms.analytics.HitBuilders$ExceptionBuilder"));
			}

			/**
			 * @param description Specify an exception description. If exception is set, null can be specified.
			 * @return this builder for chaining.
			 */
			ExceptionBuilder setDescription(String description) {
				mInstance.invokeMethod("setDescription", new Class[]{ String.class }, description);
				return this;
			}

			/**
			 * @param fatal True indicates a fatally terminating exception; defaults to false.
			 * @return this builder for chaining.
			 */
			ExceptionBuilder setFatal(boolean fatal) {
				mInstance.invokeMethod("setFatal", new Class[]{ boolean.class }, fatal);
				return this;
			}
		}

		static class ItemBuilder extends HitBuilder<ItemBuilder> {
			ItemBuilder() {
				super(MRGSReflection.createInstance("com.google.android.gms.analytics.HitBuilders$ItemBuilder"));
			}

			/**
			 * @param transactionId The transaction identifier associated with the item. Must not be null.
			 * @return this builder for chaining.
			 */
			ItemBuilder setTransactionId(String transactionId) {
				mInstance.invokeMethod("setTransactionId", new Class[]{ String.class }, transactionId);
				return this;
			}

			/**
			 * @param name Product name. Optional if SKU is supplied.
			 * @return this builder for chaining.
			 */
			ItemBuilder setName(String name) {
				mInstance.invokeMethod("setName", new Class[]{ String.class }, name);
				return this;
			}

			/**
			 * @param sku Product SKU. Optional if name is supplied.
			 * @return this builder for chaining.
			 */
			ItemBuilder setSku(String sku) {
				mInstance.invokeMethod("setSku", new Class[]{ String.class }, sku);
				return this;
			}

			/**
			 * @param category Product category.
			 * @return this builder for chaining.
			 */
			ItemBuilder setCategory(String category) {
				mInstance.invokeMethod("setCategory", new Class[]{ String.class }, category);
				return this;
			}

			/**
			 * @param price Product price.
			 * @return this builder for chaining.
			 */
			ItemBuilder setPrice(double price) {
				mInstance.invokeMethod("setPrice", new Class[]{ double.class }, price);
				return this;
			}

			/**
			 * @param quantity Product quantity. Must be specified to create valid item hit.
			 * @return this builder for chaining.
			 */
			ItemBuilder setQuantity(long quantity) {
				mInstance.invokeMethod("setQuantity", new Class[]{ long.class }, quantity);
				return this;
			}

			/**
			 * @param currencyCode 3 letter currency code as defined in ISO 4217. If not set or invalid
			 *                     value is passed, last passed in transaction or screen view hit will apply.
			 * @return this builder for chaining.
			 */
			ItemBuilder setCurrencyCode(String currencyCode) {
				mInstance.invokeMethod("setCurrencyCode", new Class[]{ String.class },  currencyCode);
				return this;
			}
		}

		static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
			TransactionBuilder() {
				super(MRGSReflection.createInstance("com.google.android.gms.analytics.HitBuilders$TransactionBuilder"));
			}

			/**
			 * @param transactionId The transaction identifier associated with the item. Must not be null.
			 * @return this builder for chaining.
			 */
			TransactionBuilder setTransactionId(String transactionId) {
				mInstance.invokeMethod("setTransactionId", new Class[]{ String.class }, transactionId);
				return this;
			}

			/**
			 * @param affiliation Affiliation information for an item.
			 * @return this builder for chaining.
			 */
			TransactionBuilder setAffiliation(String affiliation) {
				mInstance.invokeMethod("setAffiliation", new Class[]{ String.class }, affiliation);
				return this;
			}

			/**
			 * @param totalValue Total value for the transaction.
			 * @return this builder for chaining.
			 */
			TransactionBuilder setRevenue(double totalValue) {
				mInstance.invokeMethod("setRevenue", new Class[]{ double.class }, totalValue);
				return this;
			}

			/**
			 * @param value Total tax for the transaction.
			 * @return this builder for chaining.
			 */
			TransactionBuilder setTax(double value) {
				mInstance.invokeMethod("setTax", new Class[]{ double.class }, value);
				return this;
			}

			/**
			 * @param value Total shipping for the transaction.
			 * @return this builder for chaining.
			 */
			TransactionBuilder setShipping(double value) {
				mInstance.invokeMethod("setShipping", new Class[]{ double.class }, value);
				return this;
			}

			/**
			 * @param currencyCode 3 letter currency code as defined in ISO 4217. If not set or invalid
			 *                     value is passed, default currency code configured in the tracker will apply.
			 * @return this builder for chaining.
			 */
			TransactionBuilder setCurrencyCode(String currencyCode) {
				mInstance.invokeMethod("setCurrencyCode", new Class[]{ String.class }, currencyCode);
				return this;
			}
		}

		static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
			AppViewBuilder() {
				super(MRGSReflection.createInstance("com.google.android.gms.analytics.HitBuilders$AppViewBuilder"));
			}

			/**
			 * Set this session to be a new session. You can start a new session at any time, and
			 * previous sessions will no longer be considered active when a hit from this session is
			 * received.
			 *
			 * @return this builder for chaining.
			 */
			AppViewBuilder setNewSession() {
				mInstance.invokeMethod("setNewSession");
				return this;
			}

			/**
			 * @return this AppViewBuilder for chaining.
			 */
			AppViewBuilder setCampaignParamsFromUrl(String utmParams) {
				mInstance.invokeMethod("setCampaignParamsFromUrl", new Class[]{ String.class }, utmParams);
				return this;
			}
		}
	}

	/**
	 * Reflective wrapper around a library tracker; instances are created only by
	 * GoogleAnalytics.newTracker.
	 */
	private static class Tracker {
		private final Object mInstance;

		private Tracker(final Object tracker) {
			mInstance = tracker;
		}

		void setClientId(final String clientId) {
			MRGSReflection.invokeDynamicMethod(mInstance, "setClientId", new Class[]{String.class}, clientId);
		}

		void send(Map<String, String> params) {
			MRGSReflection.invokeDynamicMethod(mInstance, "send", new Class[]{Map.class}, params);
		}

		void setScreenName(String name) {
			MRGSReflection.invokeDynamicMethod(mInstance, "setScreenName", new Class[]{String.class}, name);
		}

		void enableAutoActivityTracking(final boolean enabled) {
			MRGSReflection.invokeDynamicMethod(mInstance, "enableAutoActivityTracking", new Class[]{boolean.class}, enabled);
		}
	}

	private static class GoogleAnalytics {
		private final Object mInstance;

		private GoogleAnalytics(final Object instance) {
			mInstance = instance;
		}
		static GoogleAnalytics getInstance(final Context context) {
			// Every call creates a new wrapper; the wrapped object is whatever the library's
			// getInstance returns for the context.
			final Object instance = MRGSReflection.invokeStaticMethodWithResult("com.google.android.gms.analytics.GoogleAnalytics",
					"getInstance", new Class[]{Context.class}, context);
			return new GoogleAnalytics(instance);
		}

		static boolean isClassExists() {
			return MRGSReflection.isClassExists("com.google.android.gms.analytics.GoogleAnalytics");
		}

		Tracker newTracker(String trackingId) {
			final Object tracker = MRGSReflection.invokeDynamicMethod(mInstance, "newTracker", new Class[]{String.class}, trackingId);
			return tracker != null ? new Tracker(tracker) : null;
		}

		Logger getLogger() {
			// The logger is wrapped without a null check.
			Object instance = MRGSReflection.invokeDynamicMethod(mInstance, "getLogger");
			return new Logger(instance);
		}

		void reportActivityStart(Activity activity) {
			MRGSReflection.invokeDynamicMethod(mInstance, "reportActivityStart", new Class[]{Activity.class}, activity);
		}

		void reportActivityStop(Activity activity) {
			MRGSReflection.invokeDynamicMethod(mInstance, "reportActivityStop", new Class[]{Activity.class}, activity);
		}
	}

	private static class CampaignTrackingReceiver {
		private final MRGSReflection.Instance mInstance;

		CampaignTrackingReceiver() {
			mInstance = MRGSReflection.createInstance("com.google.android.gms.analytics.CampaignTrackingReceiver");
		}

		void onReceive(Context ctx, Intent intent) {
			mInstance.invokeMethod("onReceive", new Class[]{Context.class, Intent.class}, ctx, intent);
		}
	}

	private static class StandardExceptionParser {
		private final MRGSReflection.Instance mInstance;

		StandardExceptionParser(Context context,  Collection<String> additionalPackages) {
			mInstance = MRGSReflection.createInstance("com.google.android.gms.analytics.StandardExceptionParser",
					new Class[]{Context.class, Collection.class}, context, additionalPackages);
		}

		String getDescription(String name, Throwable t) {
			return (String)mInstance.invokeMethod("getDescription", new Class[]{ String.class, Throwable.class }, name, t);
		}
	}
}
