package ru.cyvatix.core.search.interfaces;

 /**
  * Описывает те методы, которые должны быть во всех типах билетов
  */
 public interface TicketDataInterface {
 
 	/**
 	 * Проверяет, был ли билет отмечен пользователем как избранный
 	 *
 	 * @return {@code true} - если в избранном, иначе {@code false}
 	 */
 	boolean isInFavorites();
 
 	/**
 	 * Проверяет, однонаправленный ли рейс
 	 *
 	 * @return {@code true} - если однонаправленный, иначе {@code false}
 	 */
 	boolean withoutReturn();
 
 	/**
 	 * Возвращает код города или аэропорта, из которого начинается рейс
 	 *
 	 * @return код
 	 */
 	String getOriginIata();
 
 	/**
 	 * Возвращает код города или аэропорта, в который заканчивается рейс
 	 *
 	 * @return код
 	 */
 	String getDestinationIata();
 
 	/**
 	 * Возвращает время вылета первого рейса
 	 *
 	 * @return время вылета
 	 */
 	Long getDeparture();
 
 	/**
 	 * Возвращает время прилета последнего рейса
 	 *
 	 * @return время прилета
 	 */
 	Long getArrival();
 
 	/**
 	 * Возвращает время вылета обратного рейса
 	 *
 	 * @return время вылета
 	 */
 	Long getReturnDeparture();
 
 	/**
 	 * Возвращает время прилета назад
 	 *
 	 * @return время прилета
 	 */
 	Long getReturnArrival();
 
 	/**
 	 * Возвращает количество пересадок в прямом направлении рейса
 	 *
 	 * @return количество пересадок
 	 */
 	int getTransferCount();
 
 	/**
 	 * Возвращает количество пересадок в обратном направлении рейса
 	 *
 	 * @return количество пересадок
 	 */
 	int getReturnTransferCount();
 
 	/**
 	 * Возвращает время в минутах перелета
 	 * Если перелет в 2 направления, берется сумма двух длительностей
 	 *
 	 * @return время в минутах
 	 */
 	int getDurationInMinutes();
 
 	/**
 	 * Возвращает время в минутах обратного перелета
 	 *
 	 * @return время в минутах
 	 */
 	int getReturnDurationInMinutes();
 
 	/**
 	 * Возвращает цену билета
 	 *
 	 * @return цена
 	 */
 	int getPrice();
 
 	/**
 	 * Возвращает авиакомпанию, которая обслуживает перелет
 	 *
 	 * @return код авиакомпании или {@code null}, если неизвестно
 	 */
 	String getMainAirline();
 }
