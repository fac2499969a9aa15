/*
 * Plain holder of an airport's name, city and country, with a getter and setter for each and no
 * checks.
 */
package ru.cyvatix.core.search.object;

public class AirportData {

	private String name;
	private String city;
	private String country;


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getCity() {
		return city;
	}


	public void setCity(String city) {
		this.city = city;
	}


	public String getCountry() {
		return country;
	}


	public void setCountry(String country) {
		this.country = country;
	}
}
