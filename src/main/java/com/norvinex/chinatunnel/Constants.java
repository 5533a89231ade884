/*
 * Groups foreground-service intent action strings and a notification id in nested interfaces,
 * where every field is implicitly public, static and final.
 */
package com.norvinex.chinatunnel;

public class Constants {
	public interface ACTION {
		public static String MAIN_ACTION = "com.chinatunnel.foregroundservice.action.main";
		public static String START_ACTION = "com.chinatunnel.foregroundservice.action.start";
		public static String STOP_ACTION = "com.chinatunnel.foregroundservice.action.stop";
		public static String STARTFOREGROUND_ACTION = "com.chinatunnel.foregroundservice.action.startforeground";
		public static String STOPFOREGROUND_ACTION = "com.chinatunnel.foregroundservice.action.stopforeground";
	}

	public interface NOTIFICATION_ID {
		public static int FOREGROUND_SERVICE = 101;
	}
}
