package unnamed;

public  final class AppConfig {
	 
	 public static String appName="ATfeeling";
}
