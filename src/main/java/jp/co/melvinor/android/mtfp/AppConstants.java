/*
 * Groups fixed file-format numbers (a version, a minor value, and a checksum mask and seed) in a
 * class that cannot be instantiated.
 */
package jp.co.melvinor.android.mtfp;

public class AppConstants
{

	public static final int FILE_FORMAT_VERSION = 0x0011;

	public static final long FILE_CHECKSUM_MASK = 0x0DCD03AAL;
	
	public static final long FILE_CHECKSUM_SEED = 0x1E543551L;
	
	public static final int FILE_FORMAT_MINOR = 0x10;
	
	private AppConstants()
	{
	}
}
