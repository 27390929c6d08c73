package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.widget.TextView;

import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.library.accountmanager.authenticator.AuthenticatorActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTestBase {

	@Test
	public void signInWithEmailFromLauncherReachesCourseList() {
		host.launch();
		assertTrue("login screen", waitFor(AuthenticatorActivity.class, 20000));
		((TextView) host.top().findViewById(R.id.accountName)).setText(TEACHER);
		((TextView) host.top().findViewById(R.id.accountPassword)).setText(PASSWORD);
		click(R.id.submit);
		assertTrue(waitFor(MainRealActivity.class, 20000));
		assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.zalvibex.lms.sync").length);
		assertTrue(screenText(), waitForText("Teacher", 20000));
	}
}
