package jp.co.melvinor.android.mtfp;

/**
 * Thrown by RemoteService.fetchResponse when the service cannot give a response.
 */
public class ServiceException extends Exception
{
	/**
	 * A fixed serial version keeps serialized forms compatible while the fields stay as they are.
	 */
	private static final long serialVersionUID = 1L;

	public ServiceException()
	{
	}

	public ServiceException(final String s)
	{
		super(s);
	}

}
