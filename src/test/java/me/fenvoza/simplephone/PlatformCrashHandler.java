/*
 * When the test run starts, installs one process-wide default handler that prints the stack trace
 * of each uncaught exception, so a crash on any thread ends there.
 */
package me.fenvoza.simplephone;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part in the tests: as on a device, a crash on any thread ends at the platform's own
 * handler, which ACRA hands each crash on to once it has reported it. Here that handler prints the
 * crash; without one, ACRA's hand-on fails on its own thread and reports that failure again, forever.
 */
public class PlatformCrashHandler extends RunListener {

	@Override
	public void testRunStarted(Description description) {
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crash.printStackTrace());
	}
}
