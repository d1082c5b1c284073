import java.util.Random;

public final class MathUtil 
{
	public static Random random = new Random(System.currentTimeMillis());

	/**
	 * Returns an index k from start to j with a[k] == v, or -1; a must be sorted ascending. A negative j means
	 * search to the end.
	 */
	public static int binarySearch(int[] a, int v, int start, int j) 
	{
		if (j < 0) 
		{
			j = a.length - 1;
		}

		int i = start;
		while (i <= j) 
		{
			int k;
			// Midpoint via shift; k = (i + j) >> 1 because + binds tighter than >>.
			if (v < a[k = i + j >> 1]) 
			{
				j = k - 1;
			} 
			else 
			{
				if (v <= a[k])
				{
					return k;
				}
				i = k + 1;
			}
		}
		return -1;
	}

	public static void sleep(long ms) 
	{
		try
		{
			Thread.sleep(ms);
		} 
		catch(Exception ex)
		{}
	}
}
