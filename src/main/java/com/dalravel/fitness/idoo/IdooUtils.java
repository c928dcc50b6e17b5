/*
 * Static helpers for the wearable BLE library that keep no state of their own.
 * convertSportDataToJson flattens one recorded activity into a Gson object and derives its speed
 * through calculateSpeed rather than reading it from the record. isV3Tracker checks the device's
 * stored capability flags, and convertLocaleToLanguageId turns a locale tag into a numeric
 * language id.
 */
package com.dalravel.fitness.idoo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vallelia.ble.LocalDataManager;
import com.vallelia.ble.data.manage.database.HealthActivity;
import com.vallelia.ble.protocol.model.SupportFunctionInfo;

public class IdooUtils {

	public static final boolean DEBUG_PROTOCOL_EVENTS = false;

	private static String TAG = "SyncUtils";

	/**
	 * Copies type, start time in epoch milliseconds from the record's Date, duration, distance,
	 * calories, steps and average heart rate under fixed keys. It adds speed as distance divided
	 * by duration, so 3000 over 1200 gives 2.5. The method is synchronized on the class, so
	 * concurrent conversions run one at a time.
	 */
	public static synchronized JsonObject convertSportDataToJson(HealthActivity sportData) {

		JsonObject json = new JsonObject();
		json.addProperty("type", sportData.getType());
		json.addProperty("start", sportData.getDate().getTime());

		int durations = sportData.getDurations();
		json.addProperty("duration", durations);

		int distance = sportData.getDistance();
		json.addProperty("distance", distance);
		json.addProperty("calories", sportData.getCalories());
		json.addProperty("speed", calculateSpeed(distance, durations));
		json.addProperty("steps", sportData.getStep());
		json.addProperty("heartRate", sportData.getAvg_hr_value());

		return json;
	}

	/**
	 * True when stored capability info exists and at least one of the six listed feature flags is
	 * set; with no stored info it returns false.
	 */
	public static boolean isV3Tracker() {
		SupportFunctionInfo info = LocalDataManager.getSupportFunctionInfo();
		return info != null && (info.ex_main4_v3_hr_data || info.ex_main3_v3_pressure
				|| info.ex_main3_v3_spo2_data || info.ex_main4_v3_activity_data
				|| info.ex_main4_v3_gps_data_data || info.ex_main4_v3_swim);
	}

	/**
	 * Unrecognised tags fall into the default group and get 2, the same as en-US and pt-PT, so
	 * ja-JP yields 2, while sl-SL and sl-SI both yield 13. Matching is exact and case-sensitive,
	 * and a null tag throws from the string switch.
	 */
	public static int convertLocaleToLanguageId(String locale) {

		int result;

		switch (locale) {
			case "en-US":
			case "pt-PT":
			default:
				result = 2;
				break;
			case "fr-FR":
				result = 3;
				break;
			case "de-DE":
				result = 4;
				break;
			case "it-IT":
				result = 5;
				break;
			case "es-ES":
				result = 6;
				break;
			case "pl-PL":
				result = 8;
				break;
			case "cs-CZ":
				result = 9;
				break;
			case "ro-RO":
				result = 10;
				break;
			case "lt-LT":
				result = 11;
				break;
			case "nl-NL":
				result = 12;
				break;
			case "sl-SL":
			case "sl-SI":
				result = 13;
				break;
			case "hu-HU":
				result = 14;
				break;
			case "sk-SK":
				result = 17;
				break;
			case "da-DK":
				result = 18;
				break;
			case "hr-HR":
				result = 19;
				break;
		}
		return result;
	}

	private static boolean isEmptyResult(JsonObject resultObject) {

		JsonArray readings = resultObject.getAsJsonArray("readings");
		if (readings != null && readings.size() > 0)
			return false;

		JsonObject stats = resultObject.getAsJsonObject("stats");
		if (stats != null && stats.entrySet().size() > 0)
			return false;

		return true;
	}

	/**
	 * Returns 0 when duration is 0 instead of dividing, which for floats would give Infinity or
	 * NaN. The cast makes the division fractional, so 5 over 2 is 2.5, not 2.
	 */
	private static float calculateSpeed(int distance, int duration) {
		return duration == 0 ? 0 : (float) distance / duration;
	}

}
