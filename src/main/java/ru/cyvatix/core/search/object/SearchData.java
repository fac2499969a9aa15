package ru.cyvatix.core.search.object;

import java.util.List;
import java.util.Map;

 /**
  * Collects one search's results: the tickets, the gates, airports, airlines and currency rates
  * they refer to, the filter ranges and the route asked for. Helpers find a gate by id or an
  * airport by code within these collections, and the finish time of the last search is kept
  * alongside.
  */
 public class SearchData {
 
 	private SearchParamsAttributesData params_attributes;
 	private String search_id;
 	private Integer search_cache_time;
 	private Map<String, AirportData> airports;
 	private Map<String, AirlineData> airlines;
 	private Map<String, Double> currency_rates;
 	private List<GateData> gates_info;
 	private List<TicketData> tickets;
 	private FilterBoundaryData filters_boundary;
 	/**
 	 * Stays 0 until setLastSearchFinishTime is called.
 	 */
 	private long lastSearchFinishTime;
 
 
 	public SearchParamsAttributesData getParamsAttributes() {
 		return params_attributes;
 	}
 
 
 	public void setParamsAttributes(SearchParamsAttributesData paramsAttributes) {
 		this.params_attributes = paramsAttributes;
 	}
 
 
 	public String getSearchId() {
 		return search_id;
 	}
 
 
 	public void setSearchId(String searchId) {
 		this.search_id = searchId;
 	}
 
 
 	/**
 	 * Falls back to 15 when no cache time was set, so callers never get null here.
 	 */
 	public Integer getSearchCacheTime() {
 		return search_cache_time == null ? 15 : search_cache_time;
 	}
 
 
 	public void setSearchCacheTime(Integer search_cache_time) {
 		this.search_cache_time = search_cache_time;
 	}
 
 
 	public List<TicketData> getTickets() {
 		return tickets;
 	}
 
 
 	public void setTickets(List<TicketData> tickets) {
 		this.tickets = tickets;
 	}
 
 
 	public List<GateData> getGatesInfo() {
 		return gates_info;
 	}
 
 
 	public void setGatesInfo(List<GateData> gatesInfo) {
 		this.gates_info = gatesInfo;
 	}
 
 
 	public Map<String, AirlineData> getAirlines() {
 		return airlines;
 	}
 
 
 	public void setAirlines(Map<String, AirlineData> airlines) {
 		this.airlines = airlines;
 	}
 
 
 	public Map<String, AirportData> getAirports() {
 		return airports;
 	}
 
 
 	public void setAirports(Map<String, AirportData> airports) {
 		this.airports = airports;
 	}
 
 
 	public Map<String, Double> getCurrencyRates() {
 		return currency_rates;
 	}
 
 
 	public void setCurrencyRates(Map<String, Double> currencyRates) {
 		this.currency_rates = currencyRates;
 	}
 
 
 	public FilterBoundaryData getFiltersBoundary() {
 		return filters_boundary;
 	}
 
 
 	public void setFiltersBoundary(FilterBoundaryData filters_boundary) {
 		this.filters_boundary = filters_boundary;
 	}
 
 
 	/**
 	 * Scans gates_info in order and returns the first gate whose id equals gate_id, or null when
 	 * none match; gates_info must be set first.
 	 */
 	public GateData getGateById(String gate_id) {
 		for (GateData gate : gates_info) {
 			if (gate.getId().equals(gate_id)) {
 				return gate;
 			}
 		}
 		return null;
 	}
 
 
 	public long getLastSearchFinishTime() {
 		return lastSearchFinishTime;
 	}
 
 
 	public void setLastSearchFinishTime(long lastSearchFinishTime) {
 		this.lastSearchFinishTime = lastSearchFinishTime;
 	}
 
 
 	/**
 	 * Both name lookups need iata to be a key in airports, since a missing key yields null and the
 	 * chained call then throws; getAirportByIata returns that null instead.
 	 */
 	public String getAirportNameByIata(String iata) {
 		return airports.get(iata).getName();
 	}
 
 
 	public String getCityNameByIata(String iata) {
 		return airports.get(iata).getCity();
 	}
 
 
 	public AirportData getAirportByIata(String iata) {
 		return airports.get(iata);
 	}

 }
