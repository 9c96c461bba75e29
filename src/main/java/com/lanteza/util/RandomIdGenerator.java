package com.lanteza.util;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

// hands out positive random ids, each once until it is released
public class RandomIdGenerator
{
	private Random random = new SecureRandom();
	private Set<Integer> ids = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		while (true)
		{
			// Ids run from 1 to Integer.MAX_VALUE - 1; an id already in use is drawn again.
			int id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			if (ids.add(id))
				return id;
		}
	}

	public synchronized void releaseId(int id)
	{
		ids.remove(id);
	}
}
