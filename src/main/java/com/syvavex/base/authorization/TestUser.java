/*
 * Holds a fixed static list of seven test accounts, handed out read-only or found by login.
 * Whether they are offered follows the app's debug-build flag.
 */
package com.syvavex.base.authorization;

import com.syvavex.base.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TestUser {
	
	private static ArrayList<TestUser> testUsers = new ArrayList<TestUser>();
	
	static {
		testUsers.add(new TestUser("test_user_1", "<TEST_PASSWORD>"));
		testUsers.add(new TestUser("test_user_2", "<TEST_PASSWORD>"));
		testUsers.add(new TestUser("test_user_3", "<TEST_PASSWORD>"));
		testUsers.add(new TestUser("test_user_4", "<TEST_PASSWORD>"));
		testUsers.add(new TestUser("test_user_5", "<TEST_PASSWORD>"));
		testUsers.add(new TestUser("test_user_6", "<TEST_PASSWORD>"));
		testUsers.add(new TestUser("test_user_7", "<TEST_PASSWORD>"));
	}
	
	public static boolean areTestUsersEnabled() {
		return BaseApplication.getInstance().isDebugBuild();
	}
	
	/**
	 * Returns an unmodifiable view, so callers cannot change the shared list through it.
	 */
	public static List<TestUser> getTestUsers() {
		return Collections.unmodifiableList(testUsers);
	}
	
	/**
	 * Linear search that ignores case, e.g. "TEST_USER_3" finds test_user_3; returns null when no
	 * login matches, including for a null argument.
	 */
	public static TestUser getTestUser(String login) {
		Iterator<TestUser> iterator = testUsers.iterator();
		while (iterator.hasNext()) {
			TestUser user = iterator.next();
			if (user.login.equalsIgnoreCase(login)) {
				return user;
			}
		}
		
		return null;
	}
	
	private String login;
	private String password;
	
	private TestUser(String login, String password) {
		this.login = login;
		this.password = password;
	}
	
	public String getLogin() {
		return login;
	}
	
	public String getPassword() {
		return password;
	}
	
}
