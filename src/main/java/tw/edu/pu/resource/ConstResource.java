/*
 * Holds shared constants: a log switch, a log tag, a package name, and integer codes in separate
 * numeric groups. The groups are 1003–1016 for work actions, 2000s for network info, 3000 for a
 * timeout and 4000 for a missing image.
 */
package tw.edu.pu.resource;

public class ConstResource {
	
	public static final boolean logMode = false;
	final public static String newsTAG = "NewData";
		public static final int INFO_NO_NETWORK = 2000;
		public static final String packageName = "pu";
		

	public static final int WORK_UPDATE_LIST = 1003;
	public static final int WORK_APPEND_LIST_DATA = 1004;       // 新增List
	public static final int WORK_RELOAD_IMAGE = 1005;           // 重新讀取圖片
	public static final int WORK_LOAD_IMAGE = 1006;	            // 讀取圖片
	public static final int WORK_COMPLETE_IMAGE = 1007;         // 圖片加入完成
	public static final int WORK_SHOW_PROGRESSBAR = 1008;
	public static final int WORK_HIDE_PROGRESSBAR = 1009;
	public static final int WORK_SHOW_SPROGRESSBAR = 1011;
	public static final int WORK_HIDE_SPROGRESSBAR = 1010;
	public static final int WORK_SHOW_PROGRESS_DIALOG = 1012;
	public static final int WORK_HIDE_PROGRESS_DIALOG = 1013;
	public static final int WORK_START_SERVICE = 1014;
	public static final int WORK_STOP_SERVICE = 1015;
	public static final int WORK_PLAY_VIDEO = 1016;
	public static final int NETWORK_TIME_OUT = 3000;
	/**
	 * Derived from INFO_NO_NETWORK as 2000 + 1 = 2001, the same value INFO_SLOW_NETWORK gets.
	 */
	public static final int INFO_NO_NETWORK4_NFCEVENT = INFO_NO_NETWORK+1;
	public static final int INFO_SLOW_NETWORK = INFO_NO_NETWORK + 1;
	public static final int NO_IMAGE = 4000;


}
