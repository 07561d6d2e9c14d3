/*
 * Routes each JDBC connection request to a target data source chosen from the per-thread key held
 * by DbRoutingHelper. A key that names a configured group is resolved through the scheduling
 * strategy, round robin by default, to one of that group's keys; any other key is used directly.
 * Group definitions are checked against the target data source keys once properties are set.
 */
package com.calvatro.db.routing;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class SimpleRoutingDataSource extends AbstractRoutingDataSource {

	private Logger logger = LoggerFactory
			.getLogger(SimpleRoutingDataSource.class);

	private ShedulingStrategy shedulingStrategy = new RoundRobinShedulingStrategy();

	private Map<String, List<Object>> groupDataSourceMap;
	private Set<Object>targetDataSourceKeys;
	
	@Override
	public void setTargetDataSources(Map<Object, Object> targetDataSources) {
		super.setTargetDataSources(targetDataSources);
		// Kept so afterPropertiesSet can check group names and members against the configured
		// keys.
		targetDataSourceKeys = targetDataSources.keySet();
	}
	
	@Override
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		
		if(groupDataSourceMap != null){
			for(Object group : groupDataSourceMap.keySet()){
				// A group sharing a data source key's name would shadow that key on lookup.
				if(targetDataSourceKeys.contains(group)){
					throw new IllegalArgumentException("Group "+group + " cannot be the same as the datasource key");
				}
				
				List<Object> dbKeys = groupDataSourceMap.get(group);
				if(!targetDataSourceKeys.containsAll(dbKeys)){
					throw new IllegalArgumentException("The datasource keys "+ dbKeys + " of group "+group + " is not defined in targetDataSourceKeys");
				}
			}
		}	
	}
	
	@Override
	protected Object determineCurrentLookupKey() {
		// Once marked routed, the thread's key is returned as is, with no group resolution.
		if (DbRoutingHelper.isRouted()) {
			logger.debug("Lookup a DataSource by key : "
					+ DbRoutingHelper.getDsKey());
			return DbRoutingHelper.getDsKey();
		}
		
		Object dsKey = null;
		Object key = DbRoutingHelper.getDsKey();
		if(key != null){
			if(groupDataSourceMap != null && groupDataSourceMap.containsKey(key)){
				dsKey = shedulingStrategy.chooseDataSourceKey(groupDataSourceMap.get(key));
			}else{
				dsKey = key;
			}
		}
		
		// With no key set, the thread is marked routed so later lookups skip resolution, and null
		// selects the default target.
		if (dsKey == null) {
			logger.debug("DataSource key hasn't set yet，use default");
			DbRoutingHelper.setRouted();
		} else {
			logger.debug("Choose a key : " + dsKey);
		}
		return dsKey;
	}

	
	public void setGroupDataSourceMap(Map<String, List<Object>> groupDataSourceMap) {
		this.groupDataSourceMap = groupDataSourceMap;
	}

	public void setShedulingStrategy(ShedulingStrategy shedulingStrategy) {
		this.shedulingStrategy = shedulingStrategy;
	}

}
