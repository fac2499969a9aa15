/*
 * Groups five MinMaxData ranges (departure times each way, stop and flight durations, and the
 * total) as plain references with getters and setters.
 */
package ru.cyvatix.core.search.object;

 public class FilterBoundaryData {
 
 	/**
 	 * Each field is null until its setter runs, and setters keep the object they are given, so
 	 * later changes the caller makes to it show through the getter.
 	 */
 	private MinMaxData direct_flight_departure_time, return_flight_departure_time, stop_duration, flight_duration, total;
 
 
 	public MinMaxData getTotal() {
 		return total;
 	}
 
 
 	public void setTotal(MinMaxData total) {
 		this.total = total;
 	}
 
 
 	public MinMaxData getDirectFlightDepartureTime() {
 		return direct_flight_departure_time;
 	}
 
 
 	public void setDirectFlightDepartureTime(MinMaxData direct_flight_departure_time) {
 		this.direct_flight_departure_time = direct_flight_departure_time;
 	}
 
 
 	public MinMaxData getReturnFlightDepartureTime() {
 		return return_flight_departure_time;
 	}
 
 
 	public void setReturnFlightDepartureTime(MinMaxData return_flight_departure_time) {
 		this.return_flight_departure_time = return_flight_departure_time;
 	}
 
 
 	public MinMaxData getStopDuration() {
 		return stop_duration;
 	}
 
 
 	public void setStopDuration(MinMaxData stop_duration) {
 		this.stop_duration = stop_duration;
 	}
 
 
 	public MinMaxData getFlightDuration() {
 		return flight_duration;
 	}
 
 
 	public void setFlightDuration(MinMaxData flight_duration) {
 		this.flight_duration = flight_duration;
 	}
 }
