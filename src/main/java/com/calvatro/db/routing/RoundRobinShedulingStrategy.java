package com.calvatro.db.routing;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cycles through a group's keys with one shared counter. A single-key list skips the counter, and
 * an empty list throws.
 */
public class RoundRobinShedulingStrategy implements ShedulingStrategy {

	private AtomicInteger readIndex = new AtomicInteger();
	
	@Override
	public Object chooseDataSourceKey(List<Object> dsKeys) {
		if(dsKeys.size() == 1){
			return dsKeys.get(0);
		}
		
		int idx = readIndex.getAndIncrement();
		// the counter is shared by all callers and groups, so it may run past the end; index 0 is
		// handed out here, so the counter goes on from 1
		if(idx >= dsKeys.size()){
			readIndex.set(1);
			idx = 0;
		}
		return dsKeys.get(idx);
	}
}
