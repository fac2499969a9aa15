/*
 * Holds the marker string parsed from JSON; getMarker returns an empty string instead of null.
 */
package ru.cyvatix.core.affiliate.object;

public class MarkerData {

    private String marker;

    public MarkerData() {

    }

    public String getMarker() {
        return marker == null ? "" : marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

}
