/*
 * Integer codes for user gender: 0 for female and 1 for male.
 */
package com.dalravel.fitness.idoo;

public class IdooConstants {
	public static final int GENDER_FEMALE = 0;
	public static final int GENDER_MALE = 1;
}
