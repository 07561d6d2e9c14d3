/*
 * Turns JDBC result rows into Spring RowMapper results: either a plain Object[] of every column,
 * or one or more result objects filled from columns whose labels carry a "prefix__" marker.
 * EntityRowMapper is given its result classes and prefixes once. It reads the first row's metadata
 * into a cached column plan in nameMap and reuses that plan for every later row. Each column is
 * read with a JDBC getter chosen from its target type, then set through a setter, stored in an
 * array slot, or kept as a single value. One class yields that value; several yield an Object[] in
 * class order.
 */
package com.calvatro.db.jdbc;

import com.calvatro.db.dao.mapper.ColumnMapper;
import com.calvatro.db.dao.mapper.TableMapper;
import com.calvatro.util.BeanUtils;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.value.ValueUtils;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class RowMapperFactory {
	
	private static final Log logger = LogFactory.getLog(RowMapperFactory.class);
	/**
	 * Both mappers are handed unchanged to every EntityRowMapper: tableMapper names an entity's
	 * table, and columnMapper turns a column name into a field name under that table.
	 */
	private TableMapper tableMapper;
	private ColumnMapper columnMapper;
	
	public RowMapperFactory(TableMapper tableMapper, ColumnMapper columnMapper){
		this.tableMapper = tableMapper;
		this.columnMapper = columnMapper;
	}

	public <T> RowMapper<T> getRowMapper(Class<T> resultClass) {
		// The empty prefix array registers the single class under a null prefix, so columns with
		// no "__" in their label fill it; the raw cast lets the Object-typed mapper serve as
		// RowMapper<T>.
		return (RowMapper) new EntityRowMapper(new Class[]{resultClass}, new String[0], tableMapper, columnMapper);
	}
	
	public RowMapper<Object[]> getObjectArrayRowMapper() {
		return new ObjectArrayRowMapper();
	}
	
	/**
	 * Prefixes pair with resultClasses by position; when prefixes is null or empty, every class
	 * registers under the null prefix, so only the last class stays in the map.
	 */
	public RowMapper<Object> getRowMapper(Class<?>[] resultClasses, String[] prefixes) {
		return new EntityRowMapper(resultClasses, prefixes, tableMapper, columnMapper);
	}
	
	private static class ObjectArrayRowMapper implements RowMapper<Object[]> {
		public Object[] mapRow(ResultSet rs, int index) throws SQLException {
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();

			Object[] rslt = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				// JDBC column positions are 1-based, so slot i holds column i + 1.
				rslt[i] = rs.getObject(i + 1);
			}
			return rslt;
		}
	}

	/**
	 * Keeps per-query state: nameMap is built from the first row and then reused, so one instance
	 * serves result sets of a single column layout.
	 */
	private static class EntityRowMapper implements RowMapper<Object> {
		
		private ColumnMapper columnMapper;
		private Map<String, Class<?>> prefixClassMap;
		private Map<String, Boolean> isBeanTypeMap;
		private Map<Class<?>, String> entityTableMap;
		private Map<String, Integer> arrayTypeIdxMap;
		private boolean isMulti;
		
		/**
		 * Keys are column labels; each value is {field or column name, target type}, with an array
		 * index added for array targets.
		 */
		private Map<String, Object[]> nameMap = new HashMap<String, Object[]>();
		
		public EntityRowMapper(Class<?>[] typeClasses, String[] prefixes, TableMapper tableMapper, ColumnMapper columnMapper) {
			Assert.notNull(typeClasses, "Parameter typeClasses is required");
			isMulti = typeClasses.length > 1;
			int idx = 0;
			prefixClassMap = new LinkedHashMap<String, Class<?>>(typeClasses.length);
			isBeanTypeMap = new LinkedHashMap<String, Boolean>(typeClasses.length);
			entityTableMap = new HashMap<Class<?>, String>(typeClasses.length);
			boolean hasArrayType = false;
			for(Class<?> typeClazz : typeClasses) {
				// A repeated prefix overwrites the earlier class in both maps, which leaves fewer
				// result slots than classes.
				String prefix = prefixes != null && prefixes.length > 0 ? prefixes[idx] : null;
				Boolean isBeanType = !BeanUtils.isNotDefinedBean(typeClazz);
				isBeanTypeMap.put(prefix, isBeanType);
				prefixClassMap.put(prefix, typeClazz);
				if(isBeanType) {					
					// Only bean types get a table name, which getFieldNameByColumnName later
					// passes to the column mapper.
					entityTableMap.put(typeClazz, tableMapper.entity2TableName(typeClazz));
				}
				if(typeClazz.isArray()){
					hasArrayType = true;
				}
				idx++;
			}
			// 只有有数组类型，才进行索引初始化
			if(hasArrayType){
				arrayTypeIdxMap = new HashMap<String, Integer>();
			}
			this.columnMapper = columnMapper;
		}
		
		@Override
		public Object mapRow(ResultSet rs, int index) throws SQLException {
			// 实体类对象
			Map<String, Object> prefixInstMap = null;
			try {
				// 如果nameMap为空，则初始化实体与输出列对应关系
				if(nameMap.size() < 1) {
					// The plan is built only while nameMap is empty, so a layout in which no
					// column matches rebuilds it on every row.
					buildNameAndTypes(rs);
				}
				// 用于保存所有的实体类对象
				prefixInstMap = new LinkedHashMap<String, Object>(prefixClassMap.size());
				for(String prefix : prefixClassMap.keySet()) {
					// 生成对应的实体类对象
					if(isBeanTypeMap.get(prefix)) {
						// Bean classes need a no-argument constructor that newInstance can reach;
						// any failure here is wrapped below.
						prefixInstMap.put(prefix, prefixClassMap.get(prefix).newInstance());
					} else if(prefixClassMap.get(prefix).isArray()) {
						// 如果是数组，则生成合适大小的数组
						Object[] array = new Object[arrayTypeIdxMap.get(prefix) + 1];
						// The array length is the highest index buildNameAndTypes gave this
						// prefix, plus one: three columns at 0, 1 and 2 give length 3.
						prefixInstMap.put(prefix, array);
					} else {
						// The null placeholder fixes this prefix's position in the LinkedHashMap;
						// the later put replaces the value without moving it, so the result order
						// still follows class order.
						prefixInstMap.put(prefix, null);
					}
				}
				
				// nameMap's iteration order is unspecified, which is why array targets carry their
				// own index instead of relying on loop order.
				for(Iterator<String> ite = nameMap.keySet().iterator(); ite.hasNext();) {
					String name = ite.next();
					Object[] nameAndType = nameMap.get(name);
					String fieldName = (String) nameAndType[0];	// 实体类属性名
					Class<?> type = (Class<?>) nameAndType[1];	// rs中字段类型
					
					Object value = getValue(rs, name, type);
					
					// 输出列前缀
					String prefix = getPrefix(name);
					// 实体类对象
					Object _inst = prefixInstMap.get(prefix);
					Boolean _isBeanType = isBeanTypeMap.get(prefix);
					if(_isBeanType) {
						// 调用方法设置实体类属性值
						ReflectUtils.callSetMethod(_inst, fieldName, type, new Object[]{ValueUtils.convert(value, type)});
					} else if(type.isArray()) {
						Object[] array = (Object[]) _inst;
						Integer idx = (Integer) nameAndType[2];
						array[idx] = value;
					} else {
						// A scalar target keeps one value per prefix; if several columns share
						// that prefix, the one visited last wins.
						prefixInstMap.put(prefix, ValueUtils.convert(value, type));
					}
				}
			} catch (Exception e) {
				// SQL, reflection and conversion failures all surface as an unchecked
				// RuntimeException, with the original kept as the cause.
				throw new RuntimeException(e.getMessage(), e);
			}	
			if(isMulti) {
				// Example: classes {User, Object[]} with prefixes {"u", "x"} and labels U__NAME,
				// X__A, X__B give {user with its name set, [a, b]}.
				return prefixInstMap.values().toArray();
			} else {
				// With one class the map holds exactly one entry, so its value is the row's
				// result; for a scalar target that value may be null.
				return prefixInstMap.values().iterator().next();
			}
		}
		
		//遍历rs中列对应关系
		private void buildNameAndTypes(ResultSet rs) throws SQLException, NoSuchMethodException {
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				// Labels are preferred so that aliases such as u__name drive the mapping; the raw
				// column name is the fallback.
				String column = rsmd.getColumnLabel(i+1);
				if (column == null) {
					column = rsmd.getColumnName(i+1);
				}
				
				// RN is skipped so a paging row-number column never reaches a setter.
				if("RN".equalsIgnoreCase(column)) {
					continue;
				}
				
				// 获得输出字段前缀
				String prefix = getPrefix(column);
				// 获得对应的实体类
				Class<?> clazz = prefixClassMap.get(prefix);
				// A column whose prefix names no result class has nowhere to go and is left out.
				if(clazz == null) {
					continue;
				}
				//如果没有前缀，则认为是基本类型
				Boolean isBeanType = isBeanTypeMap.get(prefix);
				if(isBeanType == null) {
					isBeanType = false;
				}
				
				Object[] nameAndType = null;
				if(isBeanType) {
					nameAndType = getFieldNameByColumnName(clazz, column);
				} else {
					if(clazz.isArray()){
						// Array slots follow the order of columns in the metadata: the first
						// column of a prefix gets 0 and each later one the previous index plus
						// one. The map keeps the highest index so mapRow can size the array.
						Integer idx = arrayTypeIdxMap.get(prefix);
						if(idx == null) {
							idx = 0;
						} else {
							idx++;
						}
						nameAndType = new Object[]{column, clazz, idx};
						arrayTypeIdxMap.put(prefix, idx);
					} else {
						nameAndType = new Object[]{column, clazz};
					}
				}
				
				if(nameAndType != null) {
					// A repeated label overwrites its earlier entry; columns for which no setter
					// is found give null and are left out.
					nameMap.put(column, nameAndType);
				}
			}
		}
		
		/**
		 * Strips "prefix__" from the label, asks columnMapper for the field name under the
		 * entity's table, and returns {field name, setter parameter type}; it returns null when no
		 * setter is found.
		 */
		private Object[] getFieldNameByColumnName(Class<?> entityClass, String columnName) throws NoSuchMethodException {
			int idx = getPrefixIndex(columnName);
			if(idx != -1) {
				// idx + 2 skips both underscores, so U__NAME becomes NAME.
				columnName = columnName.substring(idx + 2);
			}
			
			String fieldName = columnMapper.column2Field(entityTableMap.get(entityClass), columnName);
			try {
				Method setter = ReflectUtils.setter(entityClass, fieldName);
				if(setter != null) {
					Object[] result = new Object[2];
					result[0] = fieldName;
					result[1] = setter.getParameterTypes()[0];
					return result;
				} else {
					logger.warn("Cannot found " + fieldName + " in " + entityClass.getName());
				}
			} catch (NoSuchMethodException e) {
				// 如果是分页查询时RN字段，不进行处理
				String msg = e.getMessage().toLowerCase();
				// Only a missing RN property, bare or qualified, is ignored; any other missing
				// setter propagates, and mapRow wraps it.
				if(!"rn".equals(msg) && !msg.endsWith(".rn")) {
					throw e;
				}
			}
			return null;
		}
		
		//获得输出字段前缀
		private String getPrefix(String name) {
			// The prefix is everything before the first "__", lowercased, so only lowercase
			// prefixes given to the constructor can match; a label with no "__" maps to the null
			// prefix.
			int idx = getPrefixIndex(name);
			if(idx != -1) {
				return name.substring(0, idx).toLowerCase();
			} 
			return null;
		}
		
		//检索前缀位置
		private int getPrefixIndex(String name) {
			return name.indexOf("__");
		}
		
		/**
		 * Reads the column with the JDBC getter that fits type, so typed targets get typed values;
		 * anything unmatched falls back to getObject.
		 */
		private Object getValue(ResultSet rs, String name, Class<?> type) throws SQLException {
			// 是否是基本类型的包装类
			boolean wrapperType = ClassUtils.isPrimitiveWrapper(type);
			if(wrapperType) {
				// Wrappers are resolved to their primitive so that Integer and int share a branch;
				// the flag remembers the wrapper for the null check below.
				type = ClassUtils.resolvePrimitiveIfNecessary(type);
			}
			Object value = null;
			// isAssignableFrom on a primitive class is true only for that same class, so each of
			// these branches is an exact match.
			if (int.class.isAssignableFrom(type)) {
				value = rs.getInt(name);
			} else if (String.class.isAssignableFrom(type)) {
				value = rs.getString(name);
			} else if (long.class.isAssignableFrom(type)) {
				value = rs.getLong(name);
			} else if (boolean.class.isAssignableFrom(type)) {
				value = rs.getBoolean(name);
			} else if (double.class.isAssignableFrom(type)) {
				value = rs.getDouble(name);
			} else if (char.class.isAssignableFrom(type)) {
				// char is left as a String here; bean and scalar targets pass it through
				// ValueUtils.convert afterwards.
				value = rs.getString(name);
			} else if (short.class.isAssignableFrom(type)) {
				value = rs.getShort(name);
			} else if (float.class.isAssignableFrom(type)) {
				value = rs.getFloat(name);
			} else if (byte.class.isAssignableFrom(type)) {
				value = rs.getByte(name);
			} else if (Timestamp.class.isAssignableFrom(type)) {
				value = rs.getTimestamp(name);
			} else if (Date.class.isAssignableFrom(type)) {
				value = rs.getDate(name);
			} else if(Time.class.isAssignableFrom(type)) {
				value = rs.getTime(name);
			} else if (java.util.Date.class.isAssignableFrom(type)) {
				// java.util.Date is read as a Timestamp so the time of day is kept. It must come
				// after the Timestamp, sql Date and Time checks, because they are its subclasses.
				value = rs.getTimestamp(name);
			} else {
				value = rs.getObject(name);
			}
			
			// Primitive getters return 0 or false for SQL NULL, and for a wrapper target that
			// default becomes null: NULL into Integer gives null, but into int gives 0.
			if(rs.wasNull() && wrapperType) {
				return null;
			}
			return value;
		}
	}

}
