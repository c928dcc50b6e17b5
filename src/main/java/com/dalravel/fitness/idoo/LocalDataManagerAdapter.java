/*
 * Instance wrapper over the library's static local-store queries. Each day method splits a Joda
 * LocalDate into year, month of year (1 to 12) and day of month, passes them straight through, and
 * returns the library's result unchanged. The queries cover per-second and summary heart rate,
 * heart rate items, sleep, sleep items, sport, SpO2 and SpO2 items, and getSupportFunctionInfo
 * needs no date.
 */
package com.dalravel.fitness.idoo;

import com.vallelia.ble.LocalDataManager;
import com.vallelia.ble.data.manage.database.HealthHeartRate;
import com.vallelia.ble.data.manage.database.HealthHeartRateItem;
import com.vallelia.ble.data.manage.database.HealthHeartRateSecond;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.ble.data.manage.database.HealthSpO2;
import com.vallelia.ble.data.manage.database.HealthSpO2Item;
import com.vallelia.ble.data.manage.database.HealthSport;
import com.vallelia.ble.protocol.model.SupportFunctionInfo;

import java.util.List;

import org.joda.time.LocalDate;

public class LocalDataManagerAdapter {

	/**
	 * The date's fields are read before the store is queried, so a null date throws here. A date
	 * in the third month on its fifth day is passed as its year, 3 and 5.
	 */
	public HealthHeartRateSecond getHealthHeartRateSecondByDay(LocalDate date) {
		return LocalDataManager.getHealthHeartRateSecondByDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
	}

	public HealthHeartRate getHealthHeartRateByDay(LocalDate date) {
		return LocalDataManager.getHealthHeartRateByDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
	}

	public List<HealthHeartRateItem> getHealthHeartRateItemByDay(LocalDate date) {
		return LocalDataManager.getHealthHeartRateItemByDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
	}

	public HealthSleep getHealthSleepByDay(LocalDate date) {
		return LocalDataManager.getHealthSleepByDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
	}

	public List<HealthSleepItem> getHealthSleepItemByDay(LocalDate date) {
		return LocalDataManager.getHealthSleepItemByDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
	}

	public HealthSport getHealthSportByDay(LocalDate date) {
		return LocalDataManager.getHealthSportByDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
	}

	public HealthSpO2 getHealthSpO2ByDay(LocalDate date) {
		return LocalDataManager.getHealthSpO2ByDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
	}

	public List<HealthSpO2Item> getHealthSpO2ItemByDay(LocalDate date) {
		return LocalDataManager.getHealthSpO2ItemByDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
	}

	/**
	 * Returns the same stored capability record that IdooUtils.isV3Tracker inspects, fetched
	 * without any date.
	 */
	public SupportFunctionInfo getSupportFunctionInfo() {
		return LocalDataManager.getSupportFunctionInfo();
	}

}
