/*
 * Holds one flight of a ticket and lets it pass between Android components as a Parcelable.
 * writeToParcel writes the fields and the private Parcel constructor reads them back in the same
 * order, and CREATOR hands that constructor to the platform.
 */
package ru.cyvatix.core.search.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One flight of a ticket. Departure and arrival are Unix seconds; duration and delay (the wait
 * before this flight, null for the first one) are minutes.
 */
public class FlightData implements Parcelable {

	private String origin;
	private String destination;
	private Long departure;
	private Long arrival;
	private Integer duration;
	private Integer delay;
	private String airline;
	private String number;


	public String getOrigin() {
		return origin;
	}


	public String getDestination() {
		return destination;
	}


	public Long getDeparture() {
		return departure;
	}


	public Long getArrival() {
		return arrival;
	}


	/**
	 * Integer division drops the remainder: 3,599 seconds give 59 minutes; a null departure throws
	 * NullPointerException when unboxed.
	 */
	public Long getDepartureInMinutes() {
		return departure / 60;
	}


	public Long getArrivalInMinutes() {
		return arrival / 60;
	}


	public Integer getDuration() {
		return duration;
	}


	public Integer getDelay() {
		return delay;
	}


	public String getAirline() {
		return airline;
	}


	public String getNumber() {
		return number;
	}


	public FlightData() {
	}


	public static final Parcelable.Creator<FlightData> CREATOR = new Parcelable.Creator<FlightData>() {
		public FlightData createFromParcel(Parcel in) {
			return new FlightData(in);
		}


		public FlightData[] newArray(int size) {
			return new FlightData[size];
		}
	};


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(origin);
		dest.writeString(destination);
		// departure, arrival and duration are unboxed here, so each must be non-null; delay goes
		// through writeValue, which can also record a null.
		dest.writeLong(departure);
		dest.writeLong(arrival);
		dest.writeInt(duration);
		dest.writeValue(delay);
		dest.writeString(airline);
		dest.writeString(number);
	}


	/**
	 * Reads in exactly the order writeToParcel wrote; changing one side without the other shifts
	 * every later field.
	 */
	private FlightData(Parcel in) {
		origin = in.readString();
		destination = in.readString();
		departure = in.readLong();
		arrival = in.readLong();
		duration = in.readInt();
		// readValue gives back null for a first flight's delay.
		delay = (Integer) in.readValue(Integer.class.getClassLoader());
		airline = in.readString();
		number = in.readString();
	}
}
