/*
 * Holds four fixed string keys that share one dotted prefix, so other classes can pass and compare
 * the exact same literals.
 */
package su.lanravex.krenometr.utils;

/**
 * Define application-wide constants here. These constants cannot
 * be mutated.
 *
 */
public class AppConstants {

	public static final String fromChargerParam = "su.lanravex.krenometer.fromCharge";
	public static final String fromServiceParam = "su.lanravex.krenometer.fromService";
	public static final String fromServicePitch = "su.lanravex.krenometer.fromService.pitch";
	public static final String fromServiceRoll = "su.lanravex.krenometer.fromService.roll";
}
