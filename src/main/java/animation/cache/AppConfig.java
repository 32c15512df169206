package animation.cache;

/**
 * Settings the serializers share. The card counts frame times in milliseconds, so one unit is
 * 1000 microseconds.
 */
public class AppConfig {
	public static int getTimeUnit() {
		return 1000;
	}
}
