/*
 * Checks two custom upgrade classes: that the hfxy register accepts only its own package and then
 * returns an empty list, and that the NjuCustom20_4 step logs when run.
 */
package com.minonix.mobile.init.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import com.minonix.mobile.init.custom.hfxy.CustomUpgraderRegsiter;
import com.minonix.mobile.init.custom.nju.NjuCustom20_4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CustomUpgradersTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void hfxyRegisterRefusesAnotherPackageAndIsEmptyForItsOwn() {
		// The test app's package is not the one the register expects, so it must throw with a
		// message naming the expected package.
		try {
			new CustomUpgraderRegsiter().getCustomUpgraders(app);
			fail("another package must be refused");
		} catch (RuntimeException e) {
			assertEquals("现场版本不是cn.edu.hfxy.iportal", e.getMessage());
		}
		// A context reporting the expected package lets the register pass its check.
		Context hfxy = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "cn.edu.hfxy.iportal";
			}
		};
		assertTrue(new CustomUpgraderRegsiter().getCustomUpgraders(hfxy).isEmpty());
	}

	@Test
	public void njuUpdateStepRuns() {
		new NjuCustom20_4().doUpdate(app);

		// ShadowLog keeps what was logged during the test; the step's first entry under its tag is
		// the class name itself.
		assertEquals("NjuCustom20_4", ShadowLog.getLogsForTag("NjuCustom20_4").get(0).msg);
	}
}
