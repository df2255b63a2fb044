/*
 * Checks a signed licence response and turns its status into one callback on the reporter. For
 * statuses 0 to 2, verifyLicense verifies the SHA1withRSA signature of the raw response text with
 * the given key, parses it into LicenseData, and compares its response code, version code, package
 * name and user id with the values fixed at construction. It then maps the status to a new code:
 * some codes go through the ValidationSink, which chooses onSuccess or onFailure, and others go
 * straight to onError. A failed field check or unparseable input ends in onFailure(561).
 */
package jp.co.melvinor.android.mtfp;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

class LicenseValidator
{

	private static final String TAG = "LicenseValidator";
	
	//	タイプ定数
	private static final int TYPE_NONE   = 0x00;
	private static final int TYPE_ONE    = 0x01;
	private static final int TYPE_TWO    = 0x02;
	private static final int TYPE_THREE  = 0x03;
	private static final int TYPE_FOUR   = 0x04;
	private static final int TYPE_FIVE   = 0x05;
	
	/**
	 * These sit above the one-byte TYPE_ range and skip signature checks, since the first switch
	 * in verifyLicense only verifies 0 to 2.
	 */
	private static final int STATUS_PENDING = 0x101;
	private static final int STATUS_RETRY  = 0x102;
	private static final int STATUS_CANCEL = 0x103;

	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final String VALIDATION_TOKEN = "TJLUVrgbeKELYLdfcui";

	private final ValidationSink validationSink;
	private final KeyIndexResolver indexResolver;
	private final DownloadStateCallback reporter;
	private final int versionCode;
	private final String packageName;
	private final String expectedId;

	/**
	 * Stores the collaborators and the expected version code, package name and user id that
	 * verifyLicense compares with the parsed response.
	 */
	LicenseValidator(final ValidationSink validationSink, final KeyIndexResolver indexResolver, final DownloadStateCallback reporter, final int versionCode, final String packageName,
	        final String expectedId)
	{
		this.validationSink = validationSink;
		this.indexResolver = indexResolver;
		this.reporter = reporter;
		this.versionCode = versionCode;
		this.packageName = packageName;
		this.expectedId = expectedId;
	}

	private void reportCode(final int status)
	{
		reporter.onError(status);
	}

	/**
	 * Gives the mapped status and the parsed data to the sink, then asks it with a fixed token
	 * whether access is allowed. The data is null when the status skipped verification. The answer
	 * picks onSuccess or onFailure, both with the same status.
	 */
	private void validateAndReport(final int status, final LicenseData licensetData)
	{
		validationSink.processResponse(status, licensetData);
		if (!validationSink.isAllowed(VALIDATION_TOKEN))
		{
			reporter.onFailure(status);
		} else
		{
			reporter.onSuccess(status);
		}
	}

	/**
	 * Shared path for rejected responses: onFailure with 561, the same code TYPE_ONE is mapped to.
	 */
	private void reportInvalid()
	{
		reporter.onFailure(561);
	}

	public DownloadStateCallback getReporter()
	{
		return reporter;
	}

	/**
	 * status is reused: it enters as the server's code and is overwritten with the code that gets
	 * reported.
	 */
	public void verifyLicense(final PublicKey key, int status, final String responseData, final String signature)
	{
		// Token taken from the response data.
		String token = null;
		byte[] decodedSignature;
		LicenseData licenseData = null;

		switch (status)
		{
			case TYPE_NONE:
			case TYPE_ONE:
			case TYPE_TWO:

				Signature verifier = null;
				try
				{
					// NoSuchAlgorithmException and SignatureException are rethrown unchecked. A
					// bad key gives onError(5), and a failed signature or a LicenseCheckException
					// from decoding gives onFailure(561).
					verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
					verifier.initVerify(key);
					// Checked before getBytes, which cannot run on null.
					if (responseData == null)
					{
						reportInvalid();
						return;
					}

					// getBytes uses the platform default charset, so the signed bytes must match
					// that encoding.
					verifier.update(responseData.getBytes());
					decodedSignature = Base64Decoder.decode(signature);
					if (!verifier.verify(decodedSignature))
					{
						reportInvalid();
						return;
					}
				} catch (NoSuchAlgorithmException e)
				{
					throw new RuntimeException(e);
				} catch (InvalidKeyException e)
				{
					reportCode(5);
					return;
				} catch (SignatureException e)
				{
					throw new RuntimeException(e);
				} catch (LicenseCheckException e)
				{
					reportInvalid();
					return;
				}

				try
				{
					if (responseData == null)
					{
						reportInvalid();
						return;
					}
					// parse reports malformed text with IllegalArgumentException, which is caught
					// below as invalid.
					licenseData = LicenseData.parse(responseData);
				} catch (IllegalArgumentException e)
				{
					reportInvalid();
					return;
				}

				// The code inside the signed body must equal the status passed in, so a signed
				// body cannot be paired with a different outer code.
				if (licenseData.responseCode != status)
				{
					reportInvalid();
					return;
				}

				if (licenseData.versionCode != versionCode)
				{
					reportInvalid();
					return;
				}

				// パッケージ名が違う
				if (!licenseData.packageName.equals(packageName))
				{
					reportInvalid();
					return;
				}

				// UserIdがアプリ内のものと違う
				if (!licenseData.userId.equals(expectedId))
				{
					reportInvalid();
					return;
				}

				token = licenseData.token;
				// TextUtils.isEmpty treats null and "" alike, so both are rejected.
				if (TextUtils.isEmpty(token))
				{
					reportInvalid();
					return;
				}
				break;
			// Other statuses skip verification, leaving token and licenseData null for the second
			// switch.
			default:
				break;
		}
		// Maps the incoming status to the reported code. For example, TYPE_TWO with a valid
		// response becomes whatever the resolver returns (256 with DefaultKeyIndexResolver) and
		// goes through the sink.
		switch (status)
		{
			case TYPE_NONE:
			case TYPE_TWO:
				status = indexResolver.resolveIndex(token);
				validateAndReport(status, licenseData);
				break;
			case TYPE_ONE:
				// TYPE_ONE passes verification but is still mapped to 561 before reaching the
				// sink.
				status = 561;
				validateAndReport(status, licenseData);
				break;
			case STATUS_PENDING:
			case TYPE_FOUR:
			case TYPE_FIVE:
				// All three reach the sink with null licenseData, since none of them went through
				// verification.
				status = 291;
				validateAndReport(status, licenseData);
				break;
			// Retry, cancel and TYPE_THREE bypass the sink and reach onError with 1, 2 and 3.
			case STATUS_RETRY:
				status = 1;
				reportCode(status);
				break;
			case STATUS_CANCEL:
				status = 2;
				reportCode(status);
				break;
			case TYPE_THREE:
				status = 3;
				reportCode(status);
				break;
			default:
				// Unknown codes such as 6 are reported as invalid.
				reportInvalid();
				break;
		}
	}

	public int getVersionCode()
	{
		return versionCode;
	}

	public String getPackageName()
	{
		return packageName;
	}
}
