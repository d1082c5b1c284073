/**
 * Event slot record; dispatch applies KeyConfig with slot.value only for type 0 in phase 0.
 */
public final class EventHandler
{
	int type = -1;
	int value,x, y, width, height;
	boolean active = false;

	EventHandler()
	{}

	public static void dispatch(EventHandler slot, int phase)
	{
		switch (slot.type)
		{
			case 0:
			{
				if(phase == 0)
				{
					KeyConfig.apply(slot.value);
				}
				
				break;
			}
		}
	}
}
