/*
 * Holds one airline's id, name, alliance and average rating, keeping the id and rating as text and
 * converting them to numbers only when read.
 */
package ru.cyvatix.core.search.object;

 public class AirlineData {
 
 	/**
 	 * Kept as text: getId turns null or "" into 0 and parses anything else, so "42" gives 42.
 	 */
 	private String id;
 	private String name;
 	private String alliance_name;
 	private String average_rate;
 
 	public String getAllianceName() {
 		return this.alliance_name;
 	}
 
 
 	public void setAllianceName(String allianceName) {
 		this.alliance_name = allianceName;
 	}
 
 
 	public Double getAverageRate() {
 		if (average_rate != null && average_rate.length() != 0)
 			return Double.parseDouble(average_rate);
 		return 0.0;
 	}
 
 
 	public void setAverageRate(Double averageRate) {
 		this.average_rate = Double.toString(averageRate);
 	}
 
 
 	public Integer getId() {
 		if (id != null && id.length() != 0)
 			return Integer.parseInt(id);
 		return 0;
 	}
 
 
 	public void setId(Integer id) {
 		this.id = Integer.toString(id);
 	}
 
 
 	public String getName() {
 		return name;
 	}
 
 
 	public void setName(String name) {
 		this.name = name;
 	}
 }
