/*
 * Resolves a device location, a map point or a place name into one Android Address on a background
 * thread, and hands the result to an AddressResult callback. Each lookup first tries the platform
 * Geocoder and, if that throws IOException, falls back to ReverseGeocode. Every public method
 * first stores the context and callback in fields, and the worker thread then reads those fields
 * together with the coordinates.
 */
package com.bratero.taksivilnius.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.bratero.taksivilnius.ReverseGeocode;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MyAddress {
    double latitude;
    double longitude;
    Context mContext;
    AddressResult addressResult;

    /**
     * Callers subclass this to receive the outcome; gotAddress gets null when no address was found
     * or the input was null.
     */
    public static abstract class AddressResult {
        public abstract void gotAddress(Address address);
    }

    /**
     * Returning true only means a lookup thread was started; the address itself arrives later
     * through the callback.
     */
    public boolean getAddressForLocation(Context context, Location location, AddressResult res) {

        mContext = context;
        addressResult = res;

        // A null location is reported at once on the caller's thread, with no thread started.
        if (location == null) {
            addressResult.gotAddress(null);
            return false;
        }

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // The callback runs on this new thread, not on the caller's thread, so code that touches
        // the UI inside gotAddress must switch threads itself.
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {

                List<Address> addresses;

                int maxResults = 1;
                Geocoder gc = new Geocoder(mContext, Locale.getDefault());
                try {
                    addresses = gc.getFromLocation(latitude, longitude, maxResults);
                } catch (IOException e) {
                    // Only an IOException leads to the fallback; any other exception escapes the
                    // thread, and the callback is then never called.
                    addresses = ReverseGeocode.getFromLocation(latitude, longitude, maxResults);
                }

                // An empty or null list from either source is reported as null.
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    addressResult.gotAddress(address);
                } else {
                    addressResult.gotAddress(null);
                }
            }
        });

        trd.start();

        return true;
    }

    public boolean getAddressForGeoPoint(Context context, GeoPoint pt, AddressResult res) {

        mContext = context;
        addressResult = res;

        if (pt == null) {
            addressResult.gotAddress(null);
            return false;
        }

        // GeoPoint stores microdegrees, so for example 54687000 / 10^6 gives 54.687 degrees.
        latitude = pt.getLatitudeE6() / Math.pow(10, 6);
        longitude = pt.getLongitudeE6() / Math.pow(10, 6);

        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {

                List<Address> addresses;

                int maxResults = 1;
                Geocoder gc = new Geocoder(mContext, Locale.getDefault());
                try {
                    addresses = gc.getFromLocation(latitude, longitude, maxResults);
                } catch (IOException e) {
                    addresses = ReverseGeocode.getFromLocation(latitude, longitude, maxResults);
                }

                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    addressResult.gotAddress(address);
                } else {
                    addressResult.gotAddress(null);
                }
            }
        });

        trd.start();

        return true;
    }

    public boolean getAddressForName(Context context, String name, AddressResult res) {

        mContext = context;
        addressResult = res;

        if (name == null) {
            addressResult.gotAddress(null);
            return false;
        }

        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {

                List<Address> addresses;

                int maxResults = 1;
                Geocoder gc = new Geocoder(mContext, Locale.getDefault());
                try {
                    // The four numbers are the lower-left and upper-right latitude and longitude
                    // of the box that limits Geocoder matches; the fallback call takes no box.
                    addresses = gc.getFromLocationName(name, maxResults, 54.80306, 23.717995, 54.97919, 24.101143);
                } catch (IOException e) {
                    addresses = ReverseGeocode.getFromLocationName(name, maxResults);
                }

                if (addresses != null && addresses.size() > 0) {
                    Address loadedAddress = addresses.get(0);
                    addressResult.gotAddress(loadedAddress);
                } else {
                    addressResult.gotAddress(null);
                }
            }
        });

        trd.start();

        return true;
    }
}
