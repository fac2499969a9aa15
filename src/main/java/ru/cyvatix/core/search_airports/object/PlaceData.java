package ru.cyvatix.core.search_airports.object;

/**
 * One place (an airport or a city) as the places endpoint sends it.
 */
public class PlaceData {

    private String code;
    private String name;
    /**
     * Named as the JSON keys, since Gson maps fields by name.
     */
    private String city_name;
    private String country_name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCityName() {
        return city_name;
    }

    public String getCountryName() {
        return country_name;
    }
}
