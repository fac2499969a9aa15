package ru.cyvatix.core.search.object;

/**
 * The lowest and highest value of one filter range.
 */
public class MinMaxData {

	/**
	 * Boxed, so a bound that the JSON leaves out stays null.
	 */
	private Double min;
	private Double max;


	public Double getMin() {
		return min;
	}


	public Double getMax() {
		return max;
	}
}
