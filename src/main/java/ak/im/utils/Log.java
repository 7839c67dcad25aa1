/*
 * Level-gated logging that writes each accepted line into the LogBufferManager buffer, not to
 * Android's log. The third argument is the level letter plus the calling thread's id and name.
 * Each method returns early when logLevel is below its threshold, so higher numbers let more
 * through: v needs 5, d 4, i 3, w 2 and e 1. The Throwable overloads concatenate the message with
 * tr, which appends the throwable's toString rather than its stack trace. json and xml go to
 * FormatLogger instead and ignore logLevel.
 */
package ak.im.utils;

import ak.application.AKApplication;
import ak.im.sdk.manager.LogBufferManager;
import ak.im.sdk.manager.XMPPConnectionManager;

import app.util.RemoteConfig;

import logger.FormatLogger;

public class Log{
	/**
	 * The default of 6 passes every level; for example setLogLevel(3) keeps i, w and e and drops v
	 * and d, and 0 drops everything.
	 */
	private static int logLevel =6;
	
	public static int getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(int l) {
		logLevel = l;
	}
	/**
	 * For thread id 12 named main this yields "12-main"; callers prefix it with the level letter
	 * and a dash.
	 */
	private static String getTag(){
		StringBuilder sb = new StringBuilder();
		sb.append(Thread.currentThread().getId()).append("-").append(Thread.currentThread().getName());
		return sb.toString();
	}
	public static void v(String tag,String message){
		if (logLevel<5){//if log level is not high enough
			return;
		}
		if("BNL1".equals(tag)||"BNL2".equals(tag)){
            if(AKApplication.isAppHadLogin()&& XMPPConnectionManager.getInstance().isEffective()&&!AKApplication.isBnOffLine()){
                //BNL1 and BNL2 are skipped while logged in, the network is effective and BN is online
                return;
            }
            // Outside that connected, online state, BNL lines are written only when RemoteConfig
            // allows it; only this two-argument v applies the BNL filter, and the three-argument v
            // does not.
            if(!RemoteConfig.INSTANCE.canLogBn()){
                return;
            }
        }
		StringBuilder sb = new StringBuilder().append("V-").append(getTag());
		LogBufferManager.getInstance().writeToBuffer(tag,message,sb.toString());
	}

	public static void v(String tag,String message,Throwable tr){
		if (logLevel<5)
			return;

        StringBuilder sb = new StringBuilder().append("V-").append(getTag());
        LogBufferManager.getInstance().writeToBuffer(tag,message+tr,sb.toString());
	}

	/**
	 * Passes an empty message, so the buffer receives just the throwable's text.
	 */
	public static void v(String tag,Throwable tr){
		v(tag,"",tr);
	}
	
	public static void d(String tag,String message){
		if (logLevel<4)//if log level is not high enough
			return;
		StringBuilder sb = new StringBuilder().append("D-").append(getTag());;
		LogBufferManager.getInstance().writeToBuffer(tag,message,sb.toString());
	}

	/**
	 * Unlike d, this writes nothing at any log level; the trust managers in DownloadHttpTools call
	 * it.
	 */
	public static void debug(String tag, String message) {
	}

	public static void d(String tag,String message,Throwable tr){
		if (logLevel<4)//if log level is not high enough
			return;
		StringBuilder sb = new StringBuilder().append("D-").append(getTag());
		LogBufferManager.getInstance().writeToBuffer(tag,message+tr,sb.toString());
	}

	public static void d(String tag,Throwable tr){
		d(tag,"",tr);
	}
	
	public static void i(String tag,String message){
		if (logLevel<3)//if log level is not high enough
			return;
		StringBuilder sb = new StringBuilder().append("I-").append(getTag());
		LogBufferManager.getInstance().writeToBuffer(tag,message,sb.toString());
	}
	public static void i(String tag,String message,Throwable tr){
		if (logLevel<3)//if log level is not high enough
			return;
        StringBuilder sb = new StringBuilder().append("I-").append(getTag());
		LogBufferManager.getInstance().writeToBuffer(tag,message+tr,sb.toString());
	}
	public static void i(String tag,Throwable tr){
		i(tag,"",tr);
	}
	
	public static void e(String tag,String message){
		if (logLevel<1){//if log level is not high enough
			return;
		}
		StringBuilder sb = new StringBuilder().append("E-").append(getTag());
		LogBufferManager.getInstance().writeToBuffer(tag,message,sb.toString());
	}
	public static void e(String tag,String message,Throwable tr){
		if (logLevel<1){//if log level is not high enough
			return;
		}
        StringBuilder sb = new StringBuilder().append("E-").append(getTag());
		LogBufferManager.getInstance().writeToBuffer(tag,message+tr,sb.toString());
	}
	
	public static void e(String tag,Throwable tr){
		e(tag,"",tr);
	}
	
	
	public static void w(String tag,String message){
		if (logLevel<2)//if log level is not high enough
			return;
        StringBuilder sb = new StringBuilder().append("W-");
		LogBufferManager.getInstance().writeToBuffer(tag,message,sb.append(getTag()).toString());
	}
	
	public static void w(String tag,String message,Throwable tr){
		if (logLevel<2)//if log level is not high enough
			return;
        StringBuilder sb = new StringBuilder().append("W-");
		LogBufferManager.getInstance().writeToBuffer(tag,message+tr,sb.append(getTag()).toString());
	}
	
	public static void w(String tag,Throwable tr){
		w(tag,"",tr);
	}

	/**
	 * A non-null tag is set through FormatLogger.t right before the payload so that this call uses
	 * it.
	 */
	public static void json(String tag, String json){
		if(tag != null){
			FormatLogger.t(tag);
		}
		FormatLogger.json(json);
	}

	public static void xml(String tag, String xml){
		if(tag != null){
			FormatLogger.t(tag);
		}
		FormatLogger.xml(xml);
	}
}
