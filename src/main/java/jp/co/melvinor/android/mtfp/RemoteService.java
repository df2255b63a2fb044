/*
 * Declares a fetch by URL and payload that can throw, and a fallback fetch that does not.
 */
package jp.co.melvinor.android.mtfp;

public interface RemoteService
{
	public abstract String fetchResponse(String url, String payload) throws ServiceException;
	
	public abstract String fetchFallback(String payload, String key);
}
