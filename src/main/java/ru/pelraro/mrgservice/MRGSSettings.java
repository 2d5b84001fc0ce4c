/*
 * Loads settings from the MRGService.xml asset and exposes them as Bundles. parse expects a
 * MRGService root whose first child is Options, followed by ExternalSDK. readOptions fills the
 * option fields from the text children of Options. readSDKs then turns the attributes of each
 * ExternalSDK child into a Bundle stored under that child's tag name. readSettingFile must run
 * before getOptions and getExtSdkOptions, or they return the field defaults, such as billing
 * "google".
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class MRGSSettings {
    private static final String ns = null; // no namespaces
    // MRGService options
    private boolean _debug = false;
    private boolean _testDevice = false;
    private boolean _crashReports = false;
    private boolean _localPushNotification = false;
    private boolean _locations = false;
    private String _pushNotification = null;
    private String _pushIcon = null;
    private String _pushLargeIcon = null;
    private String _billingType = "google";
    private String _utmSource = null;
    private Bundle sdkOptions = new Bundle();

    String getPushNotification() {
        return _pushNotification;
    }

    /**
     * Returns the element's text and leaves the parser on its end tag. For an empty element such
     * as <debug/>, next() already gives the end tag, so the result is "" and the parser stays
     * there.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private boolean readBoolean(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        // Only the exact, untrimmed text true counts; "True" or " true" give false.
        return text.equals("true");
    }

    /**
     * Works like readBoolean but trims the text, so an empty element gives "", never null.
     */
    private String readString(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return text.trim();
    }

    private void readOptions(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "Options");

        // Each child is read through to its own end tag, so the next END_TAG that next() returns
        // is </Options>. Whitespace and other events that are not start tags are skipped, and tag
        // names not listed below store nothing.
        while (parser.next() != XmlPullParser.END_TAG && !"Options".equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            if (tag.equals("debug")) {
                _debug = readBoolean(parser, "debug");
            } else if (tag.equals("testDevice")) {
                _testDevice = readBoolean(parser, "testDevice");
            } else if (tag.equals("crashReports")) {
                _crashReports = readBoolean(parser, "crashReports");
            } else if (tag.equals("localPushNotifications")) {
                _localPushNotification = readBoolean(parser, "localPushNotifications");
            } else if (tag.equals("locations")) {
                _locations = readBoolean(parser, "locations");
            } else if (tag.equals("pushNotifications")) {
                _pushNotification = readString(parser, "pushNotifications");
            } else if (tag.equals("pushIcon")) {
                _pushIcon = readString(parser, "pushIcon");
            } else if (tag.equals("pushLargeIcon")) {
                _pushLargeIcon = readString(parser, "pushLargeIcon");
            } else if (tag.equals("billing")) {
                _billingType = readString(parser, "billing");
            } else if (tag.equals("utmSource")) {
                _utmSource = readString(parser, "utmSource");
            }
        }

        // After </Options>, nextTag() moves to the <ExternalSDK> start tag that readSDKs requires.
        parser.require(XmlPullParser.END_TAG, ns, "Options");

        // next tag
        parser.nextTag();
    }

    private void readSDKs(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "ExternalSDK");
        // Clearing first makes a second read replace the earlier SDK options instead of merging
        // with them.
        sdkOptions.clear();

        while (parser.next() != XmlPullParser.END_TAG && !"ExternalSDK".equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String tag = parser.getName();
            Bundle bundle = readSettingsIntoBundle(parser, parser.getName());
            // A repeated child tag name replaces the earlier Bundle. Example: <SomeSdk apiKey=" k1
            // "/> stores SomeSdk -> {apiKey: "k1"}.
            sdkOptions.putBundle(tag, bundle);
        }

        parser.require(XmlPullParser.END_TAG, ns, "ExternalSDK");
    }

    /**
     * Each attribute becomes a trimmed string entry. The element must have no content, because
     * nextTag() has to reach its end tag directly.
     */
    private Bundle readSettingsIntoBundle(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        if (parser == null) {
            return null;
        }

        Bundle result = new Bundle();
        parser.require(XmlPullParser.START_TAG, ns, tag);

        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            result.putString(key.trim(), value.trim());
        }

        // next tag
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, ns, tag);

        return result;
    }

    /**
     * Errors raised after setInput are caught, logged and followed by closing the stream, so parse
     * returns true even for a malformed file. Fields read before the error keep their new values.
     * Errors from creating the parser propagate to readSettingFile.
     */
    private boolean parse(final InputStream stream) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new InputStreamReader(stream));

        try {
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, "MRGService");
            parser.nextTag();

            readOptions(parser);
            readSDKs(parser);
        } catch (Exception e) {
            MRGSLog.error(e);
        } finally {
            stream.close();
        }

        return true;
    }

    /**
     * Returns false only when opening the asset or parsing throws out to here, after the error is
     * logged.
     */
    boolean readSettingFile(final Context context) {
        try {
            final InputStream input = context.getAssets().open("MRGService.xml");
            return parse(input);
        } catch (XmlPullParserException e) {
            MRGSLog.error("MRGService.xml parsing error - " + e.getMessage(), e);
        } catch (IOException e) {
            MRGSLog.error("MRGService.xml read file error - " + e.getMessage(), e);
        } catch (Throwable e) {
            MRGSLog.error("MRGService.sml other error - " + e.getMessage(), e);
        }

        return false;
    }

    Bundle getOptions() {
        // Builds a new Bundle on every call. pushIcon is always put, even when null.
        // pushLargeIcon, pushNotifications and utmSource are put only when set, so containsKey
        // tells them apart from a null pushIcon.
        Bundle result = new Bundle();

        result.putBoolean("debug", _debug);
        result.putBoolean("locations", _locations);
        result.putBoolean("testDevice", _testDevice);
        result.putBoolean("crashReports", _crashReports);
        result.putBoolean("localPushNotifications", _localPushNotification);
        result.putString("pushIcon", _pushIcon);
        if (_pushLargeIcon != null) {
            result.putString("pushLargeIcon", _pushLargeIcon);
        }

        result.putString("billing", _billingType);

        if (_pushNotification != null) {
            result.putString("pushNotifications", _pushNotification);
        }

        if (_utmSource != null) {
            result.putString("utmSource", _utmSource);
        }

        return result;
    }

    /**
     * Returns the field itself, so the caller sees later readSDKs changes, and any edits the
     * caller makes change this object.
     */
    Bundle getExtSdkOptions() {
        return sdkOptions;
    }
}
