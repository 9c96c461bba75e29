/*
 * Checks that a day field initialised with an empty spec resets to 1 and reads 2 after one step.
 */
package com.lanteza.wms.util.crontab;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CrontabFieldTest
{
	@Test
	public void aFieldWithAllValuesStartsAtItsFirstValueAndStepsOn()
	{
		CrontabField day = new CrontabField(false);
		day.init(CrontabField.DAY_FIELD, "");
		assertEquals(1, day.reset());
		day.incrememnt();
		assertEquals(2, day.get());
	}
}
