package com.google.android.gms.games;

/**
 * Stand-in for the answer of the Play Games sign-in client.
 */
public class AuthenticationResult
{
	private final boolean authenticated;

	public AuthenticationResult(boolean authenticated)
	{
		this.authenticated = authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}
}
