package ru.cyvatix.core.search.object;

 /**
  * Describes a booking gate by id, label, currency code and rating count, with equality decided by
  * id alone.
  */
 public class GateData {
 
 	private String id, label, currency_code;
 	private Integer rates;
 	/**
 	 * Defaults to false, so hasMobileVersion reports false until setMobileVersion is called.
 	 */
 	private Boolean mobile_version = false;
 
 
 	public String getId() {
 		return id;
 	}
 
 
 	public void setId(String id) {
 		this.id = id;
 	}
 
 
 	public String getLabel() {
 		return label;
 	}
 
 
 	public void setLabel(String label) {
 		this.label = label;
 	}
 
 
 	public String getCurrencyCode() {
 		return currency_code;
 	}
 
 
 	public void setCurrencyCode(String currencyCode) {
 		this.currency_code = currencyCode;
 	}
 
 
 	public Integer getRates() {
 		return rates;
 	}
 
 
 	public Boolean hasMobileVersion() {
 		return mobile_version;
 	}
 
 
 	public void setMobileVersion(Boolean mobileVersion) {
 		this.mobile_version = mobileVersion;
 	}
 
 
 	/**
 	 * Compares only ids, so two gates with one id but different labels count as equal.
 	 */
 	@Override
 	public boolean equals(Object o) {
 		return id.equals(((GateData) o).getId());
 	}
 }
