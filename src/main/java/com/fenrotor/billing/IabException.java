package com.fenrotor.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class IabException extends Exception
{
	/**
	 * Result that caused this exception; getResult returns it.
	 */
	IabResult mResult;

	public IabException(IabResult r)
	{
		this(r, null);
	}

	public IabException(int response, String message)
	{
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause)
	{
		// The exception message is taken from the result, so r must not be null.
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause)
	{
		this(new IabResult(response, message), cause);
	}

	/** Returns the IabResult (and status code) that was involved in this error. */
	public IabResult getResult()
	{
		return mResult;
	}
}
