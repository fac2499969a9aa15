package ru.cyvatix.core.search.object;

 /**
  * Holds the origin and destination codes of the requested route, both null until their setters
  * are called.
  */
 public class SearchParamsAttributesData {
 
 	private String origin_iata;
 	private String destination_iata;
 
 
 	public String getOriginIata() {
 		return origin_iata;
 	}
 
 
 	public void setOriginIata(String originIata) {
 		this.origin_iata = originIata;
 	}
 
 
 	public String getDestinationIata() {
 		return destination_iata;
 	}
 
 
 	public void setDestinationIata(String destinationIata) {
 		this.destination_iata = destinationIata;
 	}
 }
