/*
 * Runs cronAction daily at a set local hour and minute on its own thread: startDalty stores them
 * and starts it, and run loops forever waiting, then acting, swallowing any exception.
 */
package com.zalnobex.lib.util;

import com.fenvavio.lib.Util;
import com.fenvavio.lib.log.Klog;

import java.util.Calendar;
import java.util.Date;

public abstract class KCron extends Thread {
	
	private int sleep_time = 24*60*60*1000;
	private int hh = 1;
	private int mm = 0;
	
	public abstract void cronAction();
	
	public void startDalty(int hh, int mm)
	{
		 this.hh = hh;
		 this.mm = mm;
		 this.start();
	}
	
	public void run()
	{
		while ( true ){
			try{
				createSleepTime();
				sleep(sleep_time);
				cronAction();
			}catch ( Exception ex ){
				//ignore
			}
		}
	}
	
	/**
	 * Worked case at 23:30:00 with hh 1 and mm 0: now is 84600 s and the target is 3600 s, so the
	 * sleep is (86400-84600+3600)*1000 = 5400000 ms; when now equals the target, the wait is a
	 * full day.
	 */
	private void createSleepTime()
	{
		Date now = new Date();
		Calendar c1 = Calendar.getInstance();
		c1.setTime(now);
		
		int hhmm1 = c1.get(Calendar.HOUR_OF_DAY)*3600 + c1.get(Calendar.MINUTE)*60 + c1.get(Calendar.SECOND);
		int hhmm2 = hh*3600 + mm*60;
		
		if ( hhmm1 < hhmm2 ){
			sleep_time = (hhmm2 - hhmm1) * 1000;
		}else{
			sleep_time = (((3600 * 24) - hhmm1) + hhmm2) * 1000;
		}
	
		c1.add(Calendar.MILLISECOND, sleep_time);
		
		Klog.out(2, String.format("BypassCron now(sec):%d next(sec):%d sleep:%d next:%s", 
				hhmm1,
				hhmm2,
				sleep_time,
				Util.dateTimeFormatString(c1.getTime())
				));
	}

}
