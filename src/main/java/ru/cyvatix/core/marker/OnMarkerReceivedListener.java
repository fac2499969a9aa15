/*
 * Callbacks that a server marker fetch invokes after storing a marker.
 */
package ru.cyvatix.core.marker;

public interface OnMarkerReceivedListener {

    void onMarkerReceived();

    void onMarkerReceivedFirstTime();
}
