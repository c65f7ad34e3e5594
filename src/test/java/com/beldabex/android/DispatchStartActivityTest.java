package com.beldabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DispatchStartActivityTest extends AppTestBase {

	@Test
	public void aNewUserLandsOnTheIntroWalkthrough() {
		DispatchStartActivity activity = Robolectric.buildActivity(DispatchStartActivity.class).setup().get();

		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(OnboardingWalkthroughActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
