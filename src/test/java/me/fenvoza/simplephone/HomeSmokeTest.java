package me.fenvoza.simplephone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeSmokeTest {
	@Test
	public void homeOpens() {
		assertEquals("me.fenvoza.simplephone.library.HomeLauncher", Screens.home().getClass().getName());
	}
}
