/*
 * Carries an expected search duration in seconds; this class has no setter.
 */
package ru.cyvatix.core.search.object;

 public class EstimatedSearchDuration {
 
 	private Integer estimated_search_duration;
 
 
 	public Integer getTimeInSeconds() {
 		return estimated_search_duration;
 	}
 }
