/*
 * Holds one lazily created shared registry of listeners, keyed by each listener's class name.
 * notifyListener calls callOn on every registered listener, and removeNotify drops them all at
 * once. Because the key is the class name, at most one listener per class is held.
 */
package com.selnorio.plugin.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知管理类
 */
public class NotificationManager {

	private  Map<String,Notify> notifyMap=new HashMap<String, Notify>();
	
	private static NotificationManager notificationManager;
	
	public interface Notify{
		void callOn();
		void callOff();
	}

	public static NotificationManager getInstance(){
		if(notificationManager==null){
			notificationManager=new NotificationManager();
		}
		return notificationManager;
	}

	public void notifyListener(){

	    if(notifyMap.size()>0){
		       for(String key:notifyMap.keySet()){
			         Notify notify= notifyMap.get(key);
			         notify.callOn();
		       }
        }


	}

	public void addNotify(Notify notify){
		if(notify!=null){
		   // A second listener of the same class is ignored and the first one stays registered, so
		   // anonymous classes declared at different places count as different keys.
		   String key=notify.getClass().getName();
		   if(!notifyMap.containsKey(key)){
			   notifyMap.put(key,notify);
		   }
		}
	}

	public void removeNotify(){
		if(notifyMap!=null){
			notifyMap.clear();
		}
	}
	
	
	
}
