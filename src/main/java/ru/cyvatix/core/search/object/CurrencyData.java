/*
 * Pairs a currency code with a value in package-private fields.
 */
package ru.cyvatix.core.search.object;

 public class CurrencyData {
 	Double value;
 	String code;
 }
