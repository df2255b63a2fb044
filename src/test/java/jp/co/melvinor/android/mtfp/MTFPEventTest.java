/*
 * Plain JUnit tests of MTFPEvent's typed slots: each getter returns the value only when the slot
 * holds its own type, and otherwise a zero, false or null default.
 */
package jp.co.melvinor.android.mtfp;

import static org.junit.Assert.*;

import org.junit.Test;

public class MTFPEventTest
{
	@Test
	public void eachGetterGivesTheValueOfItsOwnType()
	{
		MTFPEvent event = new MTFPEvent("Event", 6);
		Object object = new Object();
		event.setParameter(0, event.new BooleanParameter(true));
		event.setParameter(1, event.new IntegerParameter(7));
		event.setParameter(2, event.new FloatParameter(1.5f));
		event.setParameter(3, event.new StringParameter("text"));
		event.setParameter(4, event.new ObjectParameter(object));
		// 1L << 40 is 1,099,511,627,776, beyond the int range, so the long getter must not narrow
		// it.
		event.setParameter(5, event.new LongParameter(1L << 40));

		assertEquals("Event", event.getEventName());
		assertEquals(6, event.getParameterNum());
		assertTrue(event.getBooleanParameter(0));
		assertEquals(7, event.getIntegerParameter(1));
		assertEquals(1.5f, event.getFloatParameter(2), 0f);
		assertEquals("text", event.getStringParameter(3));
		assertSame(object, event.getObjectParameter(4));
		assertEquals(1L << 40, event.getLongParameter(5));
		int[] types = { MTFPEvent.BOOLEAN_TYPE, MTFPEvent.INTEGER_TYPE, MTFPEvent.FLOAT_TYPE, MTFPEvent.STRING_TYPE, MTFPEvent.OBJECT_TYPE, MTFPEvent.LONG_TYPE };
		for (int i = 0; i < types.length; i++)
		{
			assertEquals(types[i], event.getParameterType(i));
		}
	}

	@Test
	public void anotherTypeOrAnEmptySlotGivesTheDefault()
	{
		MTFPEvent event = new MTFPEvent("Event", 3);
		event.setParameter(0, event.new IntegerParameter(7));
		event.setParameter(1, event.new StringParameter("text"));

		// Slot 0 holds an integer, so every other getter on it falls back to its default.
		assertFalse(event.getBooleanParameter(0));
		assertEquals(0.0f, event.getFloatParameter(0), 0f);
		assertNull(event.getStringParameter(0));
		assertNull(event.getObjectParameter(0));
		assertEquals(0L, event.getLongParameter(0));
		assertEquals(0, event.getIntegerParameter(1));

		// Slot 2 was never set and reads as having no type.
		assertEquals(MTFPEvent.NO_TYPE, event.getParameterType(2));
		assertEquals(0, event.getIntegerParameter(2));
		assertNull(event.getStringParameter(2));
		// Setting null clears a slot back to no type.
		event.setParameter(1, null);
		assertEquals(MTFPEvent.NO_TYPE, event.getParameterType(1));
		assertNull(event.getStringParameter(1));
	}
}
