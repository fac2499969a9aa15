/*
 * Models one search result: a list of outbound flight segments, an optional return list, prices
 * and order references per gate, and totals. Route ends and times come from the first and last
 * segments, while durations and stop-over ranges come from loops over adjacent segments. A null
 * return list marks a one-way ticket. The ticket can be written to and rebuilt from a Parcel,
 * hashed into an id with MD5, and scored against another ticket by duration and price.
 */
package ru.cyvatix.core.search.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cyvatix.core.http.utils.MD5;
import ru.cyvatix.core.search.interfaces.TicketDataInterface;

 public class TicketData implements Parcelable, TicketDataInterface {
 
 	/**
 	 * getTotal rounds total while getPrice truncates it, so 1234.6 gives 1235 and 1234
 	 * respectively.
 	 */
 	private Double total, totalWithFilters;
 	private Map<String, Double> native_prices;
 	private Map<String, Integer> order_urls;
 	private Map<String, Double> filtredNativePrices; // однажды рассчитанная, при помощи метода setFilteredNativePrices
 	private String main_airline;
 	private List<FlightData> direct_flights;
 	private List<FlightData> return_flights;
 	/**
 	 * These two flags, like filtredNativePrices, are not written by writeToParcel, so a ticket
 	 * rebuilt from a Parcel has them at their defaults.
 	 */
 	private boolean inFavorites = false;
 	private boolean onlyAgenciesWithMobileInterface = false;
 
 	public static final String MIN = "min";
 	public static final String MAX = "max";
 
 
 	public boolean isInFavorites() {
 		return inFavorites;
 	}
 
 
 	/**
 	 * Tests only for null, so an empty but non-null return list still counts as a round trip.
 	 */
 	public boolean withoutReturn() {
 		return return_flights == null;
 	}
 
 
 	/**
 	 * The outbound route-end getters read the first and last segments, so direct_flights must hold
 	 * at least one segment.
 	 */
 	public String getOriginIata() {
 		return direct_flights.get(0).getOrigin();
 	}
 
 
 	public String getDestinationIata() {
 		return direct_flights.get(direct_flights.size() - 1).getDestination();
 	}
 
 
 	public Long getDeparture() {
 		return direct_flights.get(0).getDeparture();
 	}
 
 
 	public Long getArrival() {
 		return direct_flights.get(direct_flights.size() - 1).getArrival();
 	}
 
 
 	/**
 	 * The return getters on first and last segments, and getReturnTransferCount, need
 	 * return_flights set and non-empty.
 	 */
 	public Long getReturnDeparture() {
 		return return_flights.get(0).getDeparture();
 	}
 
 
 	public Long getReturnArrival() {
 		return return_flights.get(return_flights.size() - 1).getArrival();
 	}
 
 
 	/**
 	 * One segment means zero transfers and three segments mean two.
 	 */
 	public int getTransferCount() {
 		return direct_flights.size() - 1;
 	}
 
 
 	public int getReturnTransferCount() {
 		return return_flights.size() - 1;
 	}
 
 
 	/**
 	 * Both parts already include stop-over waits; a one-way ticket counts only the outbound part.
 	 */
 	public int getDurationInMinutes() {
 		return return_flights == null ? getDirectDurationInMinutes() : (getDirectDurationInMinutes() + getReturnDurationInMinutes());
 	}
 
 
 	public void setInFavorites(boolean inFavorites) {
 		this.inFavorites = inFavorites;
 	}
 
 
 	public List<FlightData> getDirectFlights() {
 		return direct_flights;
 	}
 
 
 	public void setDirectFlights(List<FlightData> directFlights) {
 		this.direct_flights = directFlights;
 	}
 
 
 	public List<FlightData> getReturnFlights() {
 		return return_flights;
 	}
 
 
 	public void setReturnFlights(List<FlightData> returnFlights) {
 		this.return_flights = returnFlights;
 	}
 
 
 	/**
 	 * Builds a new list on each call, outbound segments first, so adding to it leaves the ticket's
 	 * own lists unchanged.
 	 */
 	public List<FlightData> getAllFlights() {
 		List<FlightData> allSegments = new ArrayList<FlightData>();
 		allSegments.addAll(direct_flights);
 
 		if (return_flights != null) {
 			allSegments.addAll(return_flights);
 		}
 
 		return allSegments;
 	}
 
 
 	public boolean isOnlyAgenciesWithMobileInterface() {
 		return onlyAgenciesWithMobileInterface;
 	}
 
 
 	public void setOnlyAgenciesWithMobileInterface(boolean onlyAgenciesWithMobileInterface) {
 		this.onlyAgenciesWithMobileInterface = onlyAgenciesWithMobileInterface;
 	}

 
 	/**
 	 * Math.round rounds half up, so 999.5 becomes 1000; total must be set or unboxing throws.
 	 */
 	public Integer getTotal() {
 		return (int) Math.round(total);
 	}
 
 
 	/**
 	 * Returns native_prices until setFilteredNativePrices has run, then the stored copy.
 	 */
 	public Map<String, Double> getFiltredNativePrices() {
 		return filtredNativePrices == null ? getNativePrices() : filtredNativePrices;
 	}
 
 
 	/**
 	 * Copies entries into a fresh HashMap, so later edits to the caller's map do not reach this
 	 * ticket.
 	 */
 	public void setFilteredNativePrices(Map<String, Double> filtredNativePrices) {
 		this.filtredNativePrices = new HashMap<String, Double>();
 		this.filtredNativePrices.putAll(filtredNativePrices);
 	}
 
 
 	public Integer getTotalWithFilters() {
 		return (int) Math.round(totalWithFilters);
 	}
 
 
 	public void setTotalWithFilters(Double totalWithFilters) {
 		this.totalWithFilters = totalWithFilters;
 	}
 
 
 	public void setTotal(Double total) {
 		this.total = total;
 	}
 
 
 	public Map<String, Double> getNativePrices() {
 		return native_prices;
 	}
 
 
 	public void setNativePrices(Map<String, Double> nativePrices) {
 		this.native_prices = nativePrices;
 	}
 
 
 	public Map<String, Integer> getOrderUrls() {
 		return order_urls;
 	}
 
 
 	public void setOrderUrls(Map<String, Integer> orderUrls) {
 		this.order_urls = orderUrls;
 	}
 
 
 	public void setMainAirline(String main_airline) {
 		this.main_airline = main_airline;
 	}
 
 
 	/**
 	 * Each gap runs from the previous segment's arrival to the next one's departure, in minutes;
 	 * gaps of 40 and 100 give min 40 and max 100. With one segment the loop never runs and the
 	 * sentinels Integer.MAX_VALUE and Integer.MIN_VALUE come back unchanged.
 	 */
 	public Map<String, Integer> getDirectMinAndMaxStopOverDurationInMinutes() {
 		Map<String, Integer> direct_range = new HashMap<String, Integer>();
 		direct_range.put(MIN, Integer.MAX_VALUE);
 		direct_range.put(MAX, Integer.MIN_VALUE);
 
 		for (int k = 1; k < direct_flights.size(); ++k) {
 			direct_range.put(MIN, Math.min(direct_range.get(MIN), direct_flights.get(k).getDepartureInMinutes().intValue() - direct_flights.get(k - 1).getArrivalInMinutes().intValue()));
 			direct_range.put(MAX, Math.max(direct_range.get(MAX), direct_flights.get(k).getDepartureInMinutes().intValue() - direct_flights.get(k - 1).getArrivalInMinutes().intValue()));
 		}
 
 		return direct_range;
 	}
 
 
 	/**
 	 * Works like the outbound version, but returns null for one-way tickets.
 	 */
 	public Map<String, Integer> getReturnMinAndMaxStopOverDurationInMinutes() {
 		if (return_flights == null)
 			return null;
 
 		Map<String, Integer> return_range = new HashMap<String, Integer>();
 		return_range.put(MIN, Integer.MAX_VALUE);
 		return_range.put(MAX, Integer.MIN_VALUE);
 
 		for (int k = 1; k < return_flights.size(); ++k) {
 			return_range.put(MIN, Math.min(return_range.get(MIN), return_flights.get(k).getDepartureInMinutes().intValue() - return_flights.get(k - 1).getArrivalInMinutes().intValue()));
 			return_range.put(MAX, Math.max(return_range.get(MAX), return_flights.get(k).getDepartureInMinutes().intValue() - return_flights.get(k - 1).getArrivalInMinutes().intValue()));
 		}

		return return_range;
 	}

 
 	/**
 	 * Adds each segment's flying time plus the wait before each later segment: legs of 120 and 90
 	 * minutes with a 45-minute gap give 255.
 	 */
 	public int getDirectDurationInMinutes() {
 		int minutes = 0;
 
 		for (int k = 0; k < direct_flights.size(); ++k) {
 			minutes += direct_flights.get(k).getDuration();
 			if (k != 0) {
 				minutes += direct_flights.get(k).getDepartureInMinutes() - direct_flights.get(k - 1).getArrivalInMinutes();
 			}
 		}
 
 		return minutes;
 	}
 
 
 	/**
 	 * Gives 0 when return_flights is null.
 	 */
 	public int getReturnDurationInMinutes() {
 		int minutes = 0;
 
 		if (return_flights != null) {
 			for (int k = 0; k < return_flights.size(); ++k) {
 				minutes += return_flights.get(k).getDuration();
 				if (k != 0) {
 					minutes += return_flights.get(k).getDepartureInMinutes() - return_flights.get(k - 1).getArrivalInMinutes();
 				}
 			}
 		}
 
 		return minutes;
 	}
 
 
 	/**
 	 * Adds in place every segment origin and destination code that airports lacks, taking its
 	 * value from searchAirports; keys already present, even mapped to null, stay untouched. The
 	 * same map is returned.
 	 */
 	public Map<String, AirportData> addMissingAirportsToHashMap(Map<String, AirportData> airports, Map<String, AirportData> searchAirports) {
 		for (FlightData flight : getAllFlights()) {
 			if ((flight.getOrigin() != null)) {
 				if (!airports.containsKey(flight.getOrigin())) {
 					airports.put(flight.getOrigin(), searchAirports.get(flight.getOrigin()));
 				}
 			}
 
 			if ((flight.getDestination() != null)) {
 				if (!airports.containsKey(flight.getDestination())) {
 					airports.put(flight.getDestination(), searchAirports.get(flight.getDestination()));
 				}
 			}
 		}
 
 		return airports;
 	}
 
 
 	/**
 	 * Does the same for the main airline only, and nothing when main_airline is null.
 	 */
 	public Map<String, AirlineData> addMissingAirlinesToHashMap(Map<String, AirlineData> airlines, Map<String, AirlineData> searchAirlines) {
 	    if (main_airline != null && !airlines.containsKey(main_airline)) {
			airlines.put(main_airline, searchAirlines.get(main_airline));
		}

		return airlines;
	}
 
 
	/**
	 * Requires a total, at least one price, one order reference and one outbound segment; a return
	 * segment is required only when isComplexSearch is true.
	 */
	public boolean isCorrect(boolean isComplexSearch) {
		return total != null && native_prices != null && native_prices.size() != 0 && order_urls != null
				&& order_urls.size() != 0 && direct_flights != null && direct_flights.size() != 0
				&& (!isComplexSearch || (return_flights != null && return_flights.size() != 0));
	}


	@Override
	public int getPrice() {
		return total.intValue();
	}


	@Override
	public String getMainAirline() {
		return main_airline;
	}
 
 
	public TicketData() {
	}

 
	// NEED FOR PARCELABLE
	public static final Parcelable.Creator<TicketData> CREATOR = new Parcelable.Creator<TicketData>() {
		public TicketData createFromParcel(Parcel in) {
			return new TicketData(in);
		}
 
 
		public TicketData[] newArray(int size) {
			return new TicketData[size];
		}
	};
 
 
	@Override
	public int describeContents() {
		return 0;
	}
 
 
 	/**
 	 * Writes total, totalWithFilters, the counted price pairs, the counted order pairs, both
 	 * flight lists and the airline; the Parcel constructor reads in exactly this order, so both
 	 * must change together. writeValue lets totalWithFilters be null, but total must be set.
 	 */
 	@Override
 	public void writeToParcel(Parcel dest, int flags) {
 		dest.writeDouble(total);
 		dest.writeValue(totalWithFilters);
 
        dest.writeInt(native_prices.size());
        for (String key : native_prices.keySet()) {
            dest.writeString(key);
            dest.writeDouble(native_prices.get(key));
        }
 
        dest.writeInt(order_urls.size());
        for (String key : order_urls.keySet()) {
            dest.writeString(key);
            dest.writeInt(order_urls.get(key));
        }
 
 		dest.writeTypedList(direct_flights);
 		dest.writeTypedList(return_flights);
 		dest.writeString(main_airline);
 	}


 	/**
 	 * Each map and list is created fresh, and each stored count tells its loop how many pairs
 	 * follow.
 	 */
 	public TicketData(Parcel in) {
 		total = in.readDouble();
 		totalWithFilters = (Double) in.readValue(Double.class.getClassLoader());
 
 		if (native_prices == null)
 			native_prices = new HashMap<String, Double>();
 		int native_prices_size = in.readInt();
 		for (int i = 0; i < native_prices_size; ++i) {
 			native_prices.put(in.readString(), in.readDouble());
 		}
 
 		if (order_urls == null)
 			order_urls = new HashMap<String, Integer>();
 		int order_urls_size = in.readInt();
 		for (int i = 0; i < order_urls_size; ++i) {
 			order_urls.put(in.readString(), in.readInt());
 		}
 
 		if (direct_flights == null)
 			direct_flights = new ArrayList<FlightData>();
 		if (return_flights == null)
 			return_flights = new ArrayList<FlightData>();
 
		in.readTypedList(direct_flights, FlightData.CREATOR);
		in.readTypedList(return_flights, FlightData.CREATOR);

		// an empty return list means a one-way ticket
		if (return_flights.size() == 0)
			return_flights = null;

 		main_airline = in.readString();
 	} // CLOSE FOR PARCELABLE
 
 
	/**
	 * Hashes with MD5 a string of the first outbound airline, the three passenger counts (2, 1, 0
	 * append as "210"), then airline, number, arrival and departure of every segment, and the last
	 * outbound airline.
	 */
	public String generateId(final int max_passangers, final int max_chd, final int max_inf) {
		StringBuilder flightInfo = new StringBuilder();

		flightInfo.append(getDirectFlights().get(0).getAirline());
		flightInfo.append(Integer.toString(max_passangers));
		flightInfo.append(Integer.toString(max_chd));
		flightInfo.append(Integer.toString(max_inf));

		for (FlightData flight : getDirectFlights()) {
			flightInfo.append(flight.getAirline());
			flightInfo.append(flight.getNumber());
			flightInfo.append(Long.toString(flight.getArrival()));
			flightInfo.append(Long.toString(flight.getDeparture()));
		}
		if (getReturnFlights() != null) {
			for (FlightData flight : getReturnFlights()) {
				flightInfo.append(flight.getAirline());
				flightInfo.append(flight.getNumber());
				flightInfo.append(Long.toString(flight.getArrival()));
				flightInfo.append(Long.toString(flight.getDeparture()));
			}
		}

		flightInfo.append(getDirectFlights().get(getDirectFlights().size() - 1).getAirline());

		return MD5.getInstance().hash(flightInfo.toString());
	}
 
 
	/**
	 * Multiplies the ratio of the two durations by the ratio of the rounded totals, then adds 2
	 * for a short stop. The float cast keeps the first division fractional: 300 vs 200 minutes and
	 * 15000 vs 10000 give 1.5 × 15000 / 10000 = 2.25.
	 */
	public double getRating(TicketData oponent){
		double rating = (float) getTicketDuration(this) / getTicketDuration(oponent) * getTotal() /  oponent.getTotal();
		if (ticketHasShortStops()) {
			rating += 2;
		}
		return rating;
	}

 	/**
 	 * A non-null, non-zero delay below 60, such as 45, counts as short, while 0 and 60 do not.
 	 */
 	private boolean ticketHasShortStops() {
 		for (FlightData flight : getAllFlights()) {
 			if (flight.getDelay() != null && flight.getDelay() != 0 && flight.getDelay() < 60) {
 				return true;
 			}
 		}
 		return false;
 	}
	
 	/**
 	 * Unlike getDirectDurationInMinutes, this adds each later segment's stored delay instead of a
 	 * gap computed from times; a null route gives 0.
 	 */
 	public static int getRouteDurationInMin(List<FlightData> route) {
 		int minutes = 0;
 		if (route != null) {
 			for (int i = 0; i < route.size(); i++) {
 				minutes += route.get(i).getDuration();
 				if (i > 0) {
					minutes += route.get(i).getDelay();
				}
			}
		}
		return minutes;
	}

	public static int getTicketDuration(TicketData ticket) {
		int minutes = 0;
		minutes += getRouteDurationInMin(ticket.getDirectFlights());
		minutes += getRouteDurationInMin(ticket.getReturnFlights());
		return minutes;
	}
 } // CLOSE CLASS DECLARATION
