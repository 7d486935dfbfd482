/*
 * Checks that KCron runs cronAction at a daily time: startDalty is given the hour and minute one
 * minute ahead, and the latch must fall within 70 seconds, which covers up to a full minute of
 * waiting.
 */
package com.zalnobex.lib;

import static org.junit.Assert.assertTrue;

import com.zalnobex.lib.util.KCron;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class KCronTest {

	@Test
	public void runsAtTheNextMinute() throws Exception {
		CountDownLatch ran = new CountDownLatch(1);
		KCron cron = new KCron() {
			@Override
			public void cronAction() {
				ran.countDown();
			}
		};
		// Daemon, so a cron that never fires does not hold the JVM open.
		cron.setDaemon(true);
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MINUTE, 1);
		cron.startDalty(next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
		assertTrue(ran.await(70, TimeUnit.SECONDS));
	}
}
