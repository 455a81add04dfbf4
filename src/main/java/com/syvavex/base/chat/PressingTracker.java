package com.syvavex.base.chat;

/**
 * Limits how often a button may be pressed: at most maxTimes pressings per series, where a series
 * lasts period milliseconds, or never ends when period is 0.
 */
class PressingTracker
{
	private boolean useRestriction = true;
	private int maxTimes;
	private long period;

	private int numPressed;
	private long timeSeriaStarted;
	private long timeLastPressing;

	/**
	 * Creates simple button tracker, with makimum maxTimes
	 * to press button durring period of time
	 * 
	 * @param maxTimes
	 * @param period
	 *            in msecs
	 */
	public PressingTracker(int maxTimes, long period)
	{
		super();
		this.maxTimes = maxTimes;
		this.period = period;
	}

	public PressingTracker()
	{
		this(2, 0);
	}

	public void setParams(int maxTimes, long period)
	{
		setParams(maxTimes, period, true);
	}

	public void setParams(int maxTimes, long period, boolean useRestriction)
	{
		this.maxTimes = maxTimes;
		this.period = period;
		this.useRestriction = useRestriction;
	}

	/**
	 * clear and restart pressing tracker
	 */
	public void clear()
	{
		numPressed = 0;
		timeLastPressing = 0;
		timeSeriaStarted = 0;
	}

	public boolean pressedOk()
	{
		if (!useRestriction)
			return true;

		numPressed++;
		// With period 0 the count resets only through clear(), so the default (2, 0) allows two
		// presses in total.
		if (period == 0)
		{
			if (numPressed > maxTimes)
				return false;
		}
		else
		{
			long t = System.currentTimeMillis();
			// A press more than period after the series start opens a new series and counts as its
			// first press.
			if (t - timeSeriaStarted > period)
			{
				numPressed = 1;
				timeSeriaStarted = t;
			}
			else
			{
				if (numPressed > maxTimes)
					return false;
			}
		}
		return true;
	}
}
