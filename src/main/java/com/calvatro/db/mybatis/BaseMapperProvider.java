package com.calvatro.db.mybatis;

import com.calvatro.db.mybatis.base.IBaseEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.scripting.xmltags.ChooseSqlNode;
import org.apache.ibatis.scripting.xmltags.ForEachSqlNode;
import org.apache.ibatis.scripting.xmltags.IfSqlNode;
import org.apache.ibatis.scripting.xmltags.MixedSqlNode;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.scripting.xmltags.StaticTextSqlNode;
import org.apache.ibatis.scripting.xmltags.TextSqlNode;
import org.apache.ibatis.scripting.xmltags.TrimSqlNode;
import org.apache.ibatis.scripting.xmltags.VarDeclSqlNode;
import org.apache.ibatis.scripting.xmltags.WhereSqlNode;

/**
 * Each public method taking a MappedStatement returns the SqlNode tree for one generic statement;
 * the static methods are the targets of OGNL calls made while those trees render.
 */
public class BaseMapperProvider extends AbstractMapperProvider{

    public static final String ENTITY_CLASS_CACHE_KEY = "entity_class_cache_key";
    /**
     * Class objects by fully qualified name, filled lazily by getEntityClass(String); a
     * ConcurrentHashMap, so concurrent renders can read and fill it without locking.
     */
    private static Map<String, Class<?>> classMap = new ConcurrentHashMap<String, Class<?>>();
    /**
     * Static, so built trees are shared by every provider instance. A bare entity class name maps
     * to that entity's _entityClass bind node, and the entity class name followed by an operation
     * name maps to the finished tree an operation method returns; operation names alone are also
     * stored as keys.
     */
    private static Map<String, SqlNode> sqlNodeMap = new ConcurrentHashMap<String, SqlNode>();

    /**
     * Runs during rendering through the _entityClass bind that every operation prepends, and makes
     * sure the parameter carries the entity class that getColumn later reads from
     * #root._parameter.entityClass. A parameter with no class gets the mapper's class. One with a
     * different class keeps it only when that class implements IBaseEntity, and is otherwise
     * overwritten. The returned value is what _entityClass is bound to, so it is the parameter's
     * class only in the IBaseEntity case.
     */
    public static Class<?> configEntityClass(String className, IEntityParam p) {
        Class<?> entityClass = getEntityClass(className);
        if (p.getEntityClass() == null) {
            p.setEntityClass(entityClass);
        } else if (p.getEntityClass() != entityClass) {
            if (IBaseEntity.class.isAssignableFrom(p.getEntityClass())) {
                // 参数中的Class已实现IBaseEntity时沿用该Class
                return p.getEntityClass();
            }
            // A different class that is not an IBaseEntity is replaced, so column lookups for this
            // statement map fields against the mapper's entity.
            p.setEntityClass(entityClass);
        }
        return entityClass;
    }

    /**
     * Target of the OGNL call bound by getColumnVarNode, evaluated once per field while a loop
     * renders; it hands the field name to MybatisHelper.field2Column together with the namespace
     * and the entity class configured on the parameter.
     */
    public static String getColumn(String namespace, Class<?> entityClass, String field) {
        return MybatisHelper.field2Column(namespace, entityClass, field);
    }

    /**
     * Target of the OGNL call bound by getSelectColumnsVarNode. The namespace is written onto the
     * parameter before its select columns are read, so the column text the parameter builds can
     * depend on it.
     */
    public static String getSelectColumns(String namespace, AbstractQueryFilterParam<?> param) {
        param.setNamespace(namespace);
        return param.getSelectColumns();
    }

    /**
     * Resolves a class through classMap, falling back to Class.forName. The lookup and the insert
     * are not atomic, so two threads may both load the same name, but both store the same Class
     * and the map stays consistent. A missing class becomes an unchecked RuntimeException wrapping
     * the ClassNotFoundException, which fails the render that asked for it.
     */
    public static Class<?> getEntityClass(String className) {
        Class<?> clazz = classMap.get(className);
        if (clazz == null) {
            try {
                clazz = Class.forName(className);
                classMap.put(className, clazz);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return clazz;
    }

    /**
     * The mapper interface goes to the superclass; the no-argument getEntityClass() that every
     * operation uses for its cache keys is inherited from there.
     */
    public BaseMapperProvider(Class<?> mapperClass) {
        super(mapperClass);
    }

    /**
     * Builds a multi-row insert: one column list for the whole statement, then one parenthesised
     * tuple per element of insertValues, with commas between tuples. Inside each tuple the
     * sqlValues expressions come first and the row's plain values follow, mirroring the header,
     * where sqlValues columns precede ${insertColumns}. The header map and each row's map must
     * iterate in the same key order, or values fall under the wrong columns. Example: rows [1, a]
     * and [2, b] with no sqlValues render as values (#{…}, #{…}),(#{…}, #{…}).
     */
    public SqlNode batchAdd(MappedStatement ms) {
        String sqlNodeKey = "batchAdd";
        // Finished trees are cached under the entity class name plus the operation name, so each
        // entity gets its own tree; for one operation these trees differ only in the leading
        // _entityClass bind.
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            // The tree built below holds no entity-specific text, since table, columns and entity
            // class are all resolved during rendering.
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                // getTable returns the placeholder ${table}, so the table name comes from the
                // render context rather than from the statement.
                SqlNode insertNode = new TextSqlNode("insert into " + getTable(ms));
                // Inside the loop below, column is re-bound for the current field key before
                // ${column} is expanded, so each field adds its column name followed by a comma
                // and a space.
                SqlNode sqlValueInsertContentNode = getMixSqlNode(getColumnVarNode(getNamespace(ms)), new TextSqlNode("${column}, "));
                // sqlValues is iterated as a map: the index variable field receives each key and
                // val each value. There is no separator because every entry already ends in a
                // comma.
                ForEachSqlNode sqlValueInsertForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValueInsertContentNode,
                        "sqlValues", "field", "val", null, null, "");
                IfSqlNode sqlValueInsertIfNode = new IfSqlNode(sqlValueInsertForeachNode, "sqlValues != null");
                // The trim wraps the column list in " (" and ")" and drops one leading comma if
                // the content starts with one; it emits nothing at all when the content is blank.
                TrimSqlNode insertTrim = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(sqlValueInsertIfNode, new TextSqlNode("${insertColumns}")),
                        " (", ",", ")", null);

                // A part flagged arg renders as #{part.sql}, a bound JDBC parameter that the
                // enclosing foreach rewrites to a per-iteration name; any other part goes into the
                // SQL verbatim through ${part.sql}.
                IfSqlNode isArg = new IfSqlNode(new TextSqlNode("#{part.sql}"), "part.arg");
                IfSqlNode isNotArg = new IfSqlNode(new TextSqlNode("${part.sql}"), "!part.arg");
                // A value may consist of several parts; the parts of val.list are concatenated
                // with no separator, so a value made of parts [text, arg, text] becomes the text,
                // a placeholder and the text again, in that order.
                ForEachSqlNode sqlValuePart = new ForEachSqlNode(ms.getConfiguration(),
                        getMixSqlNode(isArg, isNotArg), "val.list", "i", "part", null, null, "");
                // Each sqlValues entry yields one value expression, and entries are separated by
                // commas, in the same key order as the column header.
                ForEachSqlNode sqlValueForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValuePart, "sqlValues", "field", "val", null, null, ",");
                IfSqlNode sqlValueIfNode = new IfSqlNode(sqlValueForeachNode, "sqlValues != null");
                // Rebinds sqlValues for each row from the static BatchInsertParam.getSqlValues,
                // passing the element of entities at the current row index from the insertValues
                // loop below, so entities and insertValues are read as parallel lists.
                VarDeclSqlNode varSqlValues = new VarDeclSqlNode("sqlValues", "@com.calvatro.db.mybatis.BatchInsertParam@getSqlValues(_parameter, entities[index])");
                // Each plain value of the row renders as ", #{val}"; MyBatis rewrites #{val}
                // inside a foreach to a unique per-iteration parameter, so every value is bound
                // separately.
                ForEachSqlNode insertValueNode = new ForEachSqlNode(ms.getConfiguration(), new TextSqlNode(", #{val}"), "vals", "j", "val", "", "", "");
                // Per-row trim: the content starts either with a sqlValues expression or with ",
                // ", and in the latter case the leading comma is dropped before "(" and ")" are
                // added.
                TrimSqlNode valueTrim = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(varSqlValues, sqlValueIfNode, insertValueNode), "(", ",", ")", null);
                // Iterates insertValues as the list of rows, with vals as one row and index as the
                // row number that the sqlValues rebinding reads. Rows are separated by commas, and
                // an empty insertValues yields no tuples after " values ".
                ForEachSqlNode valueTrimForeachNode = new ForEachSqlNode(ms.getConfiguration(), valueTrim, "insertValues", "index", "vals", "", "", ",");
                node = getMixSqlNode(insertNode, insertTrim, new StaticTextSqlNode(" values "), valueTrimForeachNode);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            // The _entityClass bind is placed first, so configEntityClass has set the parameter's
            // entity class before any getColumn call inside the tree reads it.
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Same multi-row insert as batchAdd, with row sqlValues taken from BatchUpsertParam, followed
     * by a MySQL-style on duplicate key update clause. That clause has two optional sources:
     * updateValues, paired by position with updateFields and bound as parameters, and the
     * updateSqlValues map, whose values are pasted in as raw SQL.
     */
    public SqlNode batchUpsert(MappedStatement ms) {
        String sqlNodeKey = "batchUpsert";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                SqlNode insertNode = new TextSqlNode("insert into " + getTable(ms));
                SqlNode sqlValueInsertContentNode = getMixSqlNode(getColumnVarNode(getNamespace(ms)), new TextSqlNode("${column}, "));
                ForEachSqlNode sqlValueInsertForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValueInsertContentNode,
                        "sqlValues", "field", "val", null, null, "");
                IfSqlNode sqlValueInsertIfNode = new IfSqlNode(sqlValueInsertForeachNode, "sqlValues != null");
                TrimSqlNode insertTrim = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(sqlValueInsertIfNode, new TextSqlNode("${insertColumns}")),
                        " (", ",", ")", null);

                IfSqlNode isArg = new IfSqlNode(new TextSqlNode("#{part.sql}"), "part.arg");
                IfSqlNode isNotArg = new IfSqlNode(new TextSqlNode("${part.sql}"), "!part.arg");
                ForEachSqlNode sqlValuePart = new ForEachSqlNode(ms.getConfiguration(),
                        getMixSqlNode(isArg, isNotArg), "val.list", "i", "part", null, null, "");
                ForEachSqlNode sqlValueForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValuePart, "sqlValues", "field", "val", null, null, ",");
                IfSqlNode sqlValueIfNode = new IfSqlNode(sqlValueForeachNode, "sqlValues != null");
                VarDeclSqlNode varSqlValues = new VarDeclSqlNode("sqlValues", "@com.calvatro.db.mybatis.BatchUpsertParam@getSqlValues(_parameter, entities[index])");
                ForEachSqlNode insertValueNode = new ForEachSqlNode(ms.getConfiguration(), new TextSqlNode(", #{val}"), "vals", "j", "val", "", "", "");
                TrimSqlNode valueTrim = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(varSqlValues, sqlValueIfNode, insertValueNode), "(", ",", ")", null);
                ForEachSqlNode valueTrimForeachNode = new ForEachSqlNode(ms.getConfiguration(), valueTrim, "insertValues", "index", "vals", "", "", ",");
                SqlNode insertPart = getMixSqlNode(insertNode, insertTrim, new StaticTextSqlNode(" values "), valueTrimForeachNode);

                TextSqlNode updateValueNode = new TextSqlNode("${column} = #{val}");
                // field is bound from updateFields at the same index i as the updateValues
                // element, so the two lists are parallel; column is then derived from that field.
                SqlNode forEachContent = getMixSqlNode(new VarDeclSqlNode("field", "updateFields[i]"),
                        getColumnVarNode(getNamespace(ms)), updateValueNode);
                // Assignments from updateValues are comma separated; two fields give "c1 = #{…}
                // ,c2 = #{…}", where c1 and c2 are their mapped columns.
                ForEachSqlNode updateColumnNode = new ForEachSqlNode(ms.getConfiguration(), forEachContent, "updateValues", "i", "val", null, null, ",");
                IfSqlNode ifNodeForUpdate = new IfSqlNode(updateColumnNode, "updateValues != null");

                // Here the map value goes in through ${val}, that is as raw SQL text, and every
                // assignment carries a leading comma.
                SqlNode sqlValueForeachContentNodeForUpdate
                        = getMixSqlNode(getColumnVarNode(getNamespace(ms)), new TextSqlNode(", ${column} = ${val}"));
                ForEachSqlNode sqlValueForeachNodeForUpdate = new ForEachSqlNode(ms.getConfiguration(), sqlValueForeachContentNodeForUpdate, "updateSqlValues", "field", "val", null, null, "");
                IfSqlNode sqlValueIfNodeForUpdate = new IfSqlNode(sqlValueForeachNodeForUpdate, "updateSqlValues != null");

                // The trim puts " on duplicate key update" in front and removes a leading comma,
                // which only appears when updateValues contributed nothing. When neither source
                // renders anything, the whole clause, prefix included, is omitted.
                TrimSqlNode setContentNode = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(ifNodeForUpdate, sqlValueIfNodeForUpdate), " on duplicate key update", ",", null, null);
                node = getMixSqlNode(insertPart, setContentNode);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Single-row insert: the same column header, then one values tuple built from the sqlValues
     * expressions followed by the elements of insertValues as bound parameters.
     */
    public SqlNode add(MappedStatement ms) {
        String sqlNodeKey = "add";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                SqlNode insertNode = new TextSqlNode("insert into " + getTable(ms));
                SqlNode sqlValueInsertContentNode = getMixSqlNode(getColumnVarNode(getNamespace(ms)), new TextSqlNode("${column}, "));
                ForEachSqlNode sqlValueInsertForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValueInsertContentNode,
                        "sqlValues", "field", "val", null, null, "");
                IfSqlNode sqlValueInsertIfNode = new IfSqlNode(sqlValueInsertForeachNode, "sqlValues != null");
                TrimSqlNode insertTrim = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(sqlValueInsertIfNode, new TextSqlNode("${insertColumns}")),
                        " (", ",", ")", null);

                IfSqlNode isArg = new IfSqlNode(new TextSqlNode("#{part.sql}"), "part.arg");
                IfSqlNode isNotArg = new IfSqlNode(new TextSqlNode("${part.sql}"), "!part.arg");
                ForEachSqlNode sqlValuePart = new ForEachSqlNode(ms.getConfiguration(),
                        getMixSqlNode(isArg, isNotArg), "val.list", "i", "part", null, null, "");
                ForEachSqlNode sqlValueForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValuePart,
                        "sqlValues", "field", "val", null, null, ",");
                IfSqlNode sqlValueIfNode = new IfSqlNode(sqlValueForeachNode, "sqlValues != null");

                ForEachSqlNode insertValueNode = new ForEachSqlNode(ms.getConfiguration(), new TextSqlNode(", #{val}"), "insertValues", "i", "val", "", "", "");
                // Unlike the batch form, the " values (" prefix belongs to the trim, so with no
                // sqlValues and an empty insertValues even the values keyword is left out.
                TrimSqlNode valueTrim = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(sqlValueIfNode, insertValueNode), " values (", ",", ")", null);
                node = getMixSqlNode(insertNode, insertTrim, valueTrim);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Single-row insert plus on duplicate key update. It differs from batchUpsert in the
     * updateSqlValues part: each map value is a parts list rendered like the insert values, so its
     * arg parts become bound parameters rather than raw text.
     */
    public SqlNode upsert(MappedStatement ms) {
        String sqlNodeKey = "upsert";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                SqlNode insertNode = new TextSqlNode("insert into " + getTable(ms));
                SqlNode sqlValueInsertContentNode = getMixSqlNode(getColumnVarNode(getNamespace(ms)), new TextSqlNode("${column}, "));
                ForEachSqlNode sqlValueInsertForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValueInsertContentNode,
                        "sqlValues", "field", "val", null, null, "");
                IfSqlNode sqlValueInsertIfNode = new IfSqlNode(sqlValueInsertForeachNode, "sqlValues != null");
                TrimSqlNode insertTrim = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(sqlValueInsertIfNode, new TextSqlNode("${insertColumns}")),
                        " (", ",", ")", null);

                IfSqlNode isArg = new IfSqlNode(new TextSqlNode("#{part.sql}"), "part.arg");
                IfSqlNode isNotArg = new IfSqlNode(new TextSqlNode("${part.sql}"), "!part.arg");
                ForEachSqlNode sqlValuePart = new ForEachSqlNode(ms.getConfiguration(),
                        getMixSqlNode(isArg, isNotArg), "val.list", "i", "part", null, null, "");
                ForEachSqlNode sqlValueForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValuePart,
                        "sqlValues", "field", "val", null, null, ",");
                IfSqlNode sqlValueIfNode = new IfSqlNode(sqlValueForeachNode, "sqlValues != null");

                ForEachSqlNode insertValueNode = new ForEachSqlNode(ms.getConfiguration(), new TextSqlNode(", #{val}"), "insertValues", "i", "val", "", "", "");
                TrimSqlNode valueTrim = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(sqlValueIfNode, insertValueNode), " values (", ",", ")", null);

                // 处理on duplicate key update语句
                TextSqlNode updateValueNode = new TextSqlNode("${column} = #{val}");
                SqlNode forEachContent = getMixSqlNode(new VarDeclSqlNode("field", "updateFields[i]"),
                        getColumnVarNode(getNamespace(ms)), updateValueNode);
                ForEachSqlNode updateColumnNode = new ForEachSqlNode(ms.getConfiguration(), forEachContent, "updateValues", "i", "val", null, null, ",");
                IfSqlNode ifNodeForUpdate = new IfSqlNode(updateColumnNode, "updateValues != null");

                // if (#{part.arg}) { #{part.sql} } else { ${part.sql} }
                IfSqlNode isArgForUpdate = new IfSqlNode(new TextSqlNode("#{part.sql}"), "part.arg");
                IfSqlNode isNotArgForUpdate = new IfSqlNode(new TextSqlNode("${part.sql}"), "!part.arg");
                ForEachSqlNode sqlValuePartForUpdate = new ForEachSqlNode(ms.getConfiguration(),
                        getMixSqlNode(isArgForUpdate, isNotArgForUpdate), "val.list", "i", "part", null, null, "");
                // ${column} = <sqlValuePartForUpdate>
                SqlNode sqlValueForeachContentNodeForUpdate
                        = getMixSqlNode(getColumnVarNode(getNamespace(ms)), new TextSqlNode(", ${column} = "), sqlValuePartForUpdate);
                // Each updateSqlValues entry renders ", ", its column and " = ", then its value
                // parts run straight after with no separator.
                ForEachSqlNode sqlValueForeachNodeForUpdate = new ForEachSqlNode(ms.getConfiguration(), sqlValueForeachContentNodeForUpdate, "updateSqlValues", "field", "val", null, null, "");
                IfSqlNode sqlValueIfNodeForUpdate = new IfSqlNode(sqlValueForeachNodeForUpdate, "updateSqlValues != null");

                // As in batchUpsert, the trim removes the leading comma left when updateValues is
                // null or renders nothing, and the clause disappears when both sources are empty.
                TrimSqlNode setContentNode = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(ifNodeForUpdate, sqlValueIfNodeForUpdate), " on duplicate key update", ",", null, null);

                node = getMixSqlNode(insertNode, insertTrim, valueTrim, setContentNode);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Renders one update statement per element of entities, joined by ";", so running it for more
     * than one entity depends on the JDBC driver accepting several statements in one call. For
     * each entity, the static BatchUpdateParam helpers compute the column names to set and the
     * filters for its where clause.
     */
    public SqlNode batchUpdate(MappedStatement ms) {
        String sqlNodeKey = "batchUpdate";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                // updateColumns holds column names, which the set clause indexes by the position
                // of each updateValues element.
                VarDeclSqlNode bindEntity = new VarDeclSqlNode("updateColumns", "@com.calvatro.db.mybatis.BatchUpdateParam@getEntityUpdateColumns(_parameter, entity)");
                SqlNode updateNode = new TextSqlNode("update " + getTable(ms));

                // The column comes from updateColumns[i], where i is the index of the inner
                // updateValues loop, not the entity position; every assignment starts with ", ".
                TextSqlNode updateValueNode = new TextSqlNode(", ${updateColumns[i]} = #{val}");
                // Only updateColumns and _filters are bound per entity; updateValues and sqlValues
                // are looked up by name in the context as they stand.
                ForEachSqlNode updateColumnNode = new ForEachSqlNode(ms.getConfiguration(), updateValueNode, "updateValues", "i", "val", null, null, "");

                // if (#{part.arg}) { #{part.sql} } else { ${part.sql} }
                IfSqlNode isArg = new IfSqlNode(new TextSqlNode("#{part.sql}"), "part.arg");
                IfSqlNode isNotArg = new IfSqlNode(new TextSqlNode("${part.sql}"), "!part.arg");
                ForEachSqlNode sqlValuePart = new ForEachSqlNode(ms.getConfiguration(),
                        getMixSqlNode(isArg, isNotArg), "val.list", "i", "part", null, null, "");
                // ${column} = <sqlValuePart>
                SqlNode sqlValueForeachContentNode
                        = getMixSqlNode(getColumnVarNode(getNamespace(ms)), new TextSqlNode(", ${column} = "), sqlValuePart);
                ForEachSqlNode sqlValueForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValueForeachContentNode, "sqlValues", "field", "val", null, null, "");
                IfSqlNode sqlValueIfNode = new IfSqlNode(sqlValueForeachNode, "sqlValues != null");

                // The trim emits "set" and removes the leading comma of the first assignment; if
                // nothing renders, no set keyword appears.
                TrimSqlNode setContentNode = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(updateColumnNode, sqlValueIfNode), "set", ",", null, null);

                // getEntityFilters receives the whole parameter, the current entity and the shared
                // filters, and its result becomes _filters, the name getFilterSqlNode iterates.
                VarDeclSqlNode bindFilters = new VarDeclSqlNode("_filters", "@com.calvatro.db.mybatis.BatchUpdateParam@getEntityFilters(_parameter, entity, filters)");
                // WhereSqlNode adds WHERE and strips the " and " that getFilterSqlNode puts first;
                // with no filters it renders nothing.
                WhereSqlNode whereNode = new WhereSqlNode(ms.getConfiguration(), getMixSqlNode(bindFilters, getFilterSqlNode(ms)));

                // The loop item is entity and the index is i, both visible to the helper calls
                // above; statements are separated by ";".
                ForEachSqlNode entityForeachNode = new ForEachSqlNode(ms.getConfiguration(), getMixSqlNode(bindEntity, updateNode, setContentNode, whereNode), "entities", "i", "entity", null, null, ";");
                node = getMixSqlNode(entityForeachNode);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Single update: set assignments from the parallel lists fields and values, then the optional
     * sqlValues assignments, then a where clause from the parameter's filters.
     */
    public SqlNode update(MappedStatement ms) {
        String sqlNodeKey = "update";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                SqlNode updateNode = new TextSqlNode("update " + getTable(ms));

                TextSqlNode updateValueNode = new TextSqlNode("${column} = #{val}");
                // field is bound from fields[i], so the column is looked up for the name at the
                // same position as the value.
                SqlNode forEachContent = getMixSqlNode(new VarDeclSqlNode("field", "fields[i]"),
                        getColumnVarNode(getNamespace(ms)), updateValueNode);
                ForEachSqlNode updateColumnNode = new ForEachSqlNode(ms.getConfiguration(), forEachContent, "values", "i", "val", null, null, ",");

                // if (#{part.arg}) { #{part.sql} } else { ${part.sql} }
                IfSqlNode isArg = new IfSqlNode(new TextSqlNode("#{part.sql}"), "part.arg");
                IfSqlNode isNotArg = new IfSqlNode(new TextSqlNode("${part.sql}"), "!part.arg");
                ForEachSqlNode sqlValuePart = new ForEachSqlNode(ms.getConfiguration(),
                        getMixSqlNode(isArg, isNotArg), "val.list", "i", "part", null, null, "");
                // ${column} = <sqlValuePart>
                SqlNode sqlValueForeachContentNode
                        = getMixSqlNode(getColumnVarNode(getNamespace(ms)), new TextSqlNode(", ${column} = "), sqlValuePart);
                ForEachSqlNode sqlValueForeachNode = new ForEachSqlNode(ms.getConfiguration(), sqlValueForeachContentNode, "sqlValues", "field", "val", null, null, "");
                IfSqlNode sqlValueIfNode = new IfSqlNode(sqlValueForeachNode, "sqlValues != null");

                // The first assignment from values has no leading comma, but the sqlValues
                // assignments do; the trim removes a leading comma only when values rendered
                // nothing.
                TrimSqlNode setContentNode = new TrimSqlNode(ms.getConfiguration(), getMixSqlNode(updateColumnNode, sqlValueIfNode), "set", ",", null, null);

                // _filters is bound straight to the parameter's filters, unlike batchUpdate, which
                // derives them per entity.
                VarDeclSqlNode bindFilters = new VarDeclSqlNode("_filters", "filters");
                WhereSqlNode whereNode = new WhereSqlNode(ms.getConfiguration(), getMixSqlNode(bindFilters, getFilterSqlNode(ms)));
                node = getMixSqlNode(updateNode, setContentNode, whereNode);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Shares update's tree and its cache entry.
     */
    public SqlNode updateField(MappedStatement ms) {
        return update(ms);
    }

    /**
     * Builds a delete that names the alias between delete and from, MySQL's multi-table form,
     * which allows joined tables. A parameter that is an AbstractQueryFilterParam gets joins, a
     * where clause with filters, exists and sub-queries, then group by and having. Any other
     * parameter gets a where clause built from its filters alone.
     */
    public SqlNode delete(MappedStatement ms) {
        String sqlNodeKey = "delete";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                List<SqlNode> nodes = new ArrayList<SqlNode>();
                // ${prefix} is expanded here before any binding named prefix exists, so it
                // resolves against the parameter object; it appears twice, as the delete target
                // and as the table alias.
                nodes.add(new TextSqlNode("delete ${prefix} from " + getTable(ms) + " ${prefix}"));
                String prefix = "root";
                // Binds root to the whole parameter; the filter fragments below read root.filters,
                // root.existParams and the other root properties.
                addEntityFilterNodesBeforeJoin(ms, nodes, prefix, "#root._parameter");
                List<SqlNode> queryNodes = new ArrayList<SqlNode>();
                // 关联表
                queryNodes.add(getJoinSqlNode(ms, false, false));
                // 添加exists，filter，subQuery查询
                addEntityFilterNodesAfterJoin(ms, queryNodes, prefix, false, false);
                // Only a query param has joins, exists, sub-queries, group by and having; other
                // filter params have filters alone
                SqlNode filtersOnly = new WhereSqlNode(ms.getConfiguration(), getMixSqlNode(new VarDeclSqlNode("_filters", prefix + ".filters"), getFilterSqlNode(ms)));
                // OGNL evaluates instanceof at render time, picking the query branch for
                // AbstractQueryFilterParam and its subclasses and the filters-only branch
                // otherwise.
                nodes.add(new ChooseSqlNode(Arrays.asList(new IfSqlNode(new MixedSqlNode(queryNodes),
                        prefix + " instanceof com.calvatro.db.mybatis.AbstractQueryFilterParam")), filtersOnly));
                node = new MixedSqlNode(nodes);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Counts rows using the same from, alias, join and filter structure as a query; as in delete,
     * the alias text is expanded before root is bound.
     */
    public SqlNode count(MappedStatement ms) {
        String sqlNodeKey = "count";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                List<SqlNode> nodes = new ArrayList<SqlNode>();
                // With exactly one select field the count wraps ${distinct} and the select column
                // text, for example "select count( distinct c )"; any other length yields
                // count(*).
                nodes.add(new TextSqlNode("select count("));
                // if ( selectFields.length == 1) { ${distinct} ${selectColumns} }
                IfSqlNode ifNode = new IfSqlNode(new TextSqlNode("${distinct} ${selectColumns}"),
                        "selectFields.length == 1");
                nodes.add(ifNode);
                nodes.add(new IfSqlNode(new TextSqlNode("*"), "selectFields.length != 1"));
                // ) from ${table} ${prefix}
                nodes.add(new TextSqlNode(") from " + getTable(ms) + " ${prefix}"));
                String prefix = "root";
                addEntityFilterNodesBeforeJoin(ms, nodes, prefix, "#root._parameter");
                // 关联表
                nodes.add(getJoinSqlNode(ms, false, false));
                // 添加exists，filter，subQuery查询
                addEntityFilterNodesAfterJoin(ms, nodes, prefix, false, false);
                node = new MixedSqlNode(nodes);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Selects rows mapped to the entity class. The tree is the plain query from
     * addEntityQueryNodes with no selectColumns bind, so ${selectColumns} is read from the
     * parameter.
     */
    public SqlNode getForEntity(MappedStatement ms) {
        // Set on every call, before the cache lookup, because the result type belongs to this
        // statement, while the cached tree is shared with other statements of the same entity.
        MybatisHelper.setResultType(ms, getEntityClass());
        String sqlNodeKey = "getForEntity";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                List<SqlNode> nodes = new ArrayList<SqlNode>();
                addEntityQueryNodes(ms, nodes, false, false);
                node = new MixedSqlNode(nodes);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return  result;
    }

    /**
     * Same tree as getForEntity, and a list statement also gets the entity result type.
     */
    public SqlNode listForEntity(MappedStatement ms) {
        return getForEntity(ms);
    }

    /**
     * Builds a tree identical to getForEntity's under the cache key queryForMap; the statement's
     * result type is left as declared.
     */
    public SqlNode getForMap(MappedStatement ms) {
        String sqlNodeKey = "queryForMap";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                List<SqlNode> nodes = new ArrayList<SqlNode>();
                addEntityQueryNodes(ms, nodes, false, false);
                node = new MixedSqlNode(nodes);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }


    public SqlNode listForMap(MappedStatement ms) {
        return getForMap(ms);
    }

    /**
     * Unlike getForEntity, this goes through doQuery, whose tree binds selectColumns by calling
     * getSelectColumns.
     */
    public SqlNode get(MappedStatement ms) {
        MybatisHelper.setResultType(ms, getEntityClass());
        return doQuery(ms);
    }

    public SqlNode list(MappedStatement ms) {
        MybatisHelper.setResultType(ms, getEntityClass());
        return doQuery(ms);
    }

    /**
     * The typed getFor and listFor variants leave the result type as the statement declares it,
     * and all of them share doQuery's cached tree.
     */
    public SqlNode getForString(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode getForLong(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode getForInteger(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode getForBigDecimal(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode getForDate(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode listForString(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode listForLong(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode listForInteger(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode listForBigDecimal(MappedStatement ms) {
        return doQuery(ms);
    }

    public SqlNode listForDate(MappedStatement ms) {
        return doQuery(ms);
    }

    /**
     * Prepends a selectColumns bind that fetches the columns through getSelectColumns with the
     * namespace set; the rest is addEntityQueryNodes with exists and sub-queries enabled.
     */
    protected SqlNode doQuery(MappedStatement ms) {
        String sqlNodeKey = "doQuery";
        String entitySqlNodeKey = getEntityClass().getName() + sqlNodeKey;
        SqlNode result = sqlNodeMap.get(entitySqlNodeKey);
        if (result == null) {
            SqlNode node = sqlNodeMap.get(getSqlNodeCacheKey(ms, sqlNodeKey));
            if (node == null) {
                List<SqlNode> nodes = new ArrayList<SqlNode>();
                nodes.add(getSelectColumnsVarNode(getNamespace(ms)));
                addEntityQueryNodes(ms, nodes, false, false);
                node = new MixedSqlNode(nodes);
                sqlNodeMap.put(sqlNodeKey, node);
            }
            result = getMixSqlNode(getConfigEntityVarNode(), node);
            sqlNodeMap.put(entitySqlNodeKey, result);
        }
        return result;
    }

    /**
     * Appends the top-level select: ${customFirst}, the select list with joined columns, the table
     * or a parenthesised sub-query, the alias, joins, where, group by and having, then either the
     * union chain or order by, and ${customLast}. The two flags pass on to the from-sub-query and
     * filter fragments and leave out exists or sub-query conditions.
     */
    protected void addEntityQueryNodes(MappedStatement ms, List<SqlNode> nodes, boolean disableExists, boolean disableSubQuery) {
        // customFirst and customLast are raw text placed before select and after everything else.
        nodes.add(new TextSqlNode("${customFirst}"));
        // select ${distinct} ${selectColumns}
        nodes.add(new TextSqlNode("select ${distinct} ${selectColumns}"));
        // var joinSelectColumns
        VarDeclSqlNode bindJoinSelectNode = new VarDeclSqlNode("joinSelectColumns", "param.joinParam.selectColumns");
        // , ${joinSelectColumns}
        TextSqlNode joinSelectContentNode = new TextSqlNode(", ${joinSelectColumns}");
        // if (!param.subQuery and joinSelectColumns != null) { ${joinSelectColumns} }
        IfSqlNode ifJoinSelectContentNode = new IfSqlNode(joinSelectContentNode, "!param.subQuery and joinSelectColumns != null");
        // <foreach collection="joinParams" index="idx" item="param">
        // var joinSelectColumns
        // , ${joinSelectColumns}
        // </foreach>
        ForEachSqlNode joinSelectNode = new ForEachSqlNode(ms.getConfiguration(),
                getMixSqlNode(bindJoinSelectNode, ifJoinSelectContentNode), "joinParams", "idx", "param", null, null, null);
        // <if test="joinParams != null and joinParams.size() > 0">
        // if (joinParams != null and joinParams.size() > 0) { <foreach collection="joinParams" index="idx" item="param">
        // var joinSelectColumns
        // , ${joinSelectColumns}
        // </foreach> }
        nodes.add(new IfSqlNode(joinSelectNode, "joinParams != null and joinParams.size() > 0"));

        // from table
        String prefix = "root";
        // root names the whole parameter from here on; it is bound after the select list, which
        // reads distinct and selectColumns directly.
        addEntityFilterNodesBeforeJoin(ms, nodes, prefix, "#root._parameter");
        nodes.add(new StaticTextSqlNode(" from "));
        // if (fromSubQuery != null) { (q) } else { table }
        IfSqlNode joinChooseIfSqlNode = new IfSqlNode(getMixSqlNode(new StaticTextSqlNode("("), new VarDeclSqlNode("q", "fromSubQuery"),
                getSubEntityQuerySqlNode(ms, false, disableExists, disableSubQuery), new StaticTextSqlNode(")")), "fromSubQuery != null");
        // The choose emits the parenthesised sub-query when fromSubQuery is set, binding q to it
        // for getSubEntityQuerySqlNode, and otherwise emits ${table}.
        List<SqlNode> ifNodes = new ArrayList<SqlNode>();
        ifNodes.add(joinChooseIfSqlNode);
        ChooseSqlNode joinChooseSqlNode = new ChooseSqlNode(ifNodes, new TextSqlNode(getTable(ms)));
        nodes.add(joinChooseSqlNode);

        // prefix and joinParams are rebound after the from clause because the sub-query fragment
        // rebinds both to q's values, and the shared context would otherwise carry those into the
        // outer alias and joins.
        nodes.add(new VarDeclSqlNode("prefix", prefix + ".prefix"));
        nodes.add(new TextSqlNode(" ${prefix}"));
        nodes.add(new VarDeclSqlNode("joinParams", prefix + ".joinParams"));
        // 关联表
        nodes.add(getJoinSqlNode(ms, false, false));
        // 添加exists，filter，subQuery查询
        addEntityFilterNodesAfterJoin(ms, nodes, prefix, disableExists, disableSubQuery);
        // 有union时由union节点负责排序，否则按root.orderBy排序
        IfSqlNode unionParamNotNull = new IfSqlNode(getUnionSqlNode(ms), "unionParam != null");
        // orderBy is rebound to root.orderBy right before sorting, since sub-query fragments
        // rendered earlier bind orderBy to their own values.
        IfSqlNode unionParamIsNull = new IfSqlNode(
                getMixSqlNode(new VarDeclSqlNode("orderBy", prefix + ".orderBy"), getSortSqlNode(ms)),
                "unionParam == null");
        // The two ifs act as an either-or: with unionParam set, the order by comes from
        // getUnionSqlNode after the union items.
        nodes.add(unionParamNotNull);
        nodes.add(unionParamIsNull);
        nodes.add(new TextSqlNode("${customLast}"));
    }

    /**
     * Renders each union item as a full select, preceded by its own ${item.union} text, then sorts
     * the combined result by unionParam.orderBy. Items are built with exists and sub-query
     * conditions disabled.
     */
    protected SqlNode getUnionSqlNode(MappedStatement ms) {
        List<SqlNode> nodes = new ArrayList<>();
        // ${item.union} select ...
        List<SqlNode> forEachContent = new ArrayList<>();
        forEachContent.add(new TextSqlNode("${item.union}"));
        // 因为重用addEntityQueryNodesWithoutUnion方法，需要这里多定义几个变量（对应该方法中使用的变量）
        forEachContent.add(new VarDeclSqlNode("distinct", "item.param.distinct"));
        forEachContent.add(new VarDeclSqlNode("selectColumns", "item.param.selectColumns"));
        forEachContent.add(new VarDeclSqlNode("table", "item.param.table"));
        forEachContent.add(new VarDeclSqlNode("prefix", "item.param.prefix"));
        forEachContent.add(new VarDeclSqlNode("joinParams", "item.param.joinParams"));
        forEachContent.add(new VarDeclSqlNode("fromSubQuery", "item.param.fromSubQuery"));
        forEachContent.add(new VarDeclSqlNode("customFirst", "item.param.customFirst"));
        forEachContent.add(new VarDeclSqlNode("customLast", "item.param.customLast"));
        // root is rebound to the item's parameter, so addEntityQueryNodesWithoutUnion, which reads
        // root.prefix, root.filters and the like, works on the item.
        forEachContent.add(new VarDeclSqlNode("root", "item.param"));
        // add entity sql nodes
        addEntityQueryNodesWithoutUnion(ms, forEachContent, true, true);
        // The foreach has no separator and no index, so the only text between one item and the
        // next is that item's ${item.union}.
        ForEachSqlNode unionItemForEach = new ForEachSqlNode(ms.getConfiguration(), new MixedSqlNode(forEachContent), "unionParam.items", null, "item", null, null, null);
        nodes.add(unionItemForEach);
        // This bind follows the loop, so unionParam.orderBy replaces any orderBy the items bound.
        nodes.add(new VarDeclSqlNode("orderBy", "unionParam.orderBy"));
        nodes.add(getSortSqlNode(ms));
        return new MixedSqlNode(nodes);
    }

    /**
     * Same select as addEntityQueryNodes minus the root bind, the union and the order by. The
     * caller must already have bound root and the names the select reads: customFirst, distinct,
     * selectColumns, joinParams, fromSubQuery, table and customLast.
     */
    protected void addEntityQueryNodesWithoutUnion(MappedStatement ms, List<SqlNode> nodes, boolean disableExists, boolean disableSubQuery) {
        nodes.add(new TextSqlNode("${customFirst}"));
        // select ${distinct} ${selectColumns}
        nodes.add(new TextSqlNode("select ${distinct} ${selectColumns}"));
        // var joinSelectColumns
        VarDeclSqlNode bindJoinSelectNode = new VarDeclSqlNode("joinSelectColumns", "param.joinParam.selectColumns");
        // , ${joinSelectColumns}
        TextSqlNode joinSelectContentNode = new TextSqlNode(", ${joinSelectColumns}");
        // if (!param.subQuery and joinSelectColumns != null) { ${joinSelectColumns} }
        IfSqlNode ifJoinSelectContentNode = new IfSqlNode(joinSelectContentNode, "!param.subQuery and joinSelectColumns != null");
        // <foreach collection="joinParams" index="idx" item="param">
        // var joinSelectColumns
        // , ${joinSelectColumns}
        // </foreach>
        ForEachSqlNode joinSelectNode = new ForEachSqlNode(ms.getConfiguration(),
                getMixSqlNode(bindJoinSelectNode, ifJoinSelectContentNode), "joinParams", "idx", "param", null, null, null);
        // <if test="joinParams != null and joinParams.size() > 0">
        // if (joinParams != null and joinParams.size() > 0) { <foreach collection="joinParams" index="idx" item="param">
        // var joinSelectColumns
        // , ${joinSelectColumns}
        // </foreach> }
        nodes.add(new IfSqlNode(joinSelectNode, "joinParams != null and joinParams.size() > 0"));

        // from (select * from ... ...) table
        String prefix = "root";
        nodes.add(new StaticTextSqlNode(" from "));
        // if (fromSubQuery != null) { (q) } else { table }
        IfSqlNode joinChooseIfSqlNode = new IfSqlNode(getMixSqlNode(new StaticTextSqlNode("("),
                new VarDeclSqlNode("q", "fromSubQuery"), getSubEntityQuerySqlNode(ms, false, disableExists, disableSubQuery), new StaticTextSqlNode(")")), "fromSubQuery != null");
        List<SqlNode> ifNodes = new ArrayList<SqlNode>();
        ifNodes.add(joinChooseIfSqlNode);
        ChooseSqlNode joinChooseSqlNode = new ChooseSqlNode(ifNodes, new TextSqlNode(getTable(ms)));
        nodes.add(joinChooseSqlNode);

        // As in addEntityQueryNodes, prefix and joinParams are taken from root after any
        // from-sub-query has rebound them.
        nodes.add(new VarDeclSqlNode("prefix", prefix + ".prefix"));
        nodes.add(new TextSqlNode(" ${prefix}"));
        nodes.add(new VarDeclSqlNode("joinParams", prefix + ".joinParams"));
        // 关联表
        nodes.add(getJoinSqlNode(ms, false, false));
        // 添加exists，filter，subQuery查询
        addEntityFilterNodesAfterJoin(ms, nodes, prefix, disableExists, disableSubQuery);
        nodes.add(new TextSqlNode("${customLast}"));
    }

    /**
     * 获取子查询sql节点
     *
     * @param ms            Mybatis语句
     * @param disableJoin   是否禁用关联查询
     * @param disableExists 是否禁用exists查询
     * @param disableSubQuery 是否禁用子查询
     * @return 子查询声明
     */
    protected SqlNode getSubEntityQuerySqlNode(MappedStatement ms, boolean disableJoin, boolean disableExists, boolean disableSubQuery) {
        // Requires q bound to the sub-query's parameter. The names the shared fragments read
        // (distinct, selectColumns, table, prefix, joinParams, orderBy) are rebound from q and
        // stay rebound after the sub-query, which is why callers re-bind what they need
        // afterwards.
        List<SqlNode> nodes = new ArrayList<SqlNode>();
        nodes.add(new VarDeclSqlNode("distinct", "q.distinct"));
        nodes.add(new VarDeclSqlNode("selectColumns", "q.selectColumns"));
        nodes.add(new VarDeclSqlNode("table", "q.table"));
        nodes.add(new VarDeclSqlNode("prefix", "q.prefix"));
        nodes.add(new VarDeclSqlNode("joinParams", "q.joinParams"));
        nodes.add(new VarDeclSqlNode("orderBy", "q.orderBy"));
        nodes.add(new TextSqlNode("${q.customFirst}"));
        // select ${distinct} ${selectColumns}
        nodes.add(new TextSqlNode("select ${distinct} ${selectColumns}"));
        // Join columns are added to the select list only when joins are enabled; unlike the top
        // level, no param.subQuery check is made here.
        if (!disableJoin) {
            // var joinSelectColumns
            VarDeclSqlNode bindJoinSelectNode = new VarDeclSqlNode("joinSelectColumns", "param.joinParam.selectColumns");
            // , ${joinSelectColumns}
            TextSqlNode joinSelectContentNode = new TextSqlNode(", ${joinSelectColumns}");
            // if (joinSelectColumns != null) { ${joinSelectColumns} }
            IfSqlNode ifJoinSelectContentNode = new IfSqlNode(joinSelectContentNode, "joinSelectColumns != null");
            // <foreach collection="joinParams" index="idx" item="param">
            // var joinSelectColumns
            // , ${joinSelectColumns}
            // </foreach>
            ForEachSqlNode joinSelectNode = new ForEachSqlNode(ms.getConfiguration(),
                    getMixSqlNode(bindJoinSelectNode, ifJoinSelectContentNode), "joinParams", "idx", "param", null, null, null);
            // <if test="joinParams != null and joinParams.size() > 0">
            // if (joinParams != null and joinParams.size() > 0) { <foreach collection="joinParams" index="idx" item="param">
            // var joinSelectColumns
            // , ${joinSelectColumns}
            // </foreach> }
            nodes.add(new IfSqlNode(joinSelectNode, "joinParams != null and joinParams.size() > 0"));
        }
        // from table
        nodes.add(new TextSqlNode(" from ${table} ${prefix}"));
        if (!disableJoin) {
            String prefix = "subQueryEntity";
            // Saves q because getJoinSqlNode binds q to each joined sub-query's entity; without
            // the restore after the joins, the filters that follow would read the joined entity.
            nodes.add(new VarDeclSqlNode(prefix + "Q", "q"));
            // 关联表，完成后恢复q变量
            nodes.add(getJoinSqlNode(ms, disableExists, disableSubQuery));
            nodes.add(new VarDeclSqlNode("q", prefix + "Q"));
        }
        // Where, group by and having come from q's own filters, exists parameters and sub-query
        // parameters.
        addEntityFilterNodesAfterJoin(ms, nodes, "q", disableExists, disableSubQuery);
        // orderBy is bound a second time because fragments rendered since the first bind, such as
        // sub-query conditions, rebind it.
        nodes.add(new VarDeclSqlNode("orderBy", "q.orderBy"));
        // order by ${orderBy}
        nodes.add(getSortSqlNode(ms));
        nodes.add(new TextSqlNode("${q.customLast}"));
        return new MixedSqlNode(nodes);
    }

    /**
     * 绑定过滤条件前使用的变量
     *
     * @param prefix 属性名称
     * @param expr 属性值
     */
    protected void addEntityFilterNodesBeforeJoin(MappedStatement ms, List<SqlNode> nodes, String prefix, String expr) {
        // Binds the variable named by prefix to expr; every caller in this class passes root and
        // #root._parameter.
        nodes.add(new VarDeclSqlNode(prefix, expr));
    }

    private void addEntityFilterNodesAfterJoin(MappedStatement ms, List<SqlNode> nodes, String prefix, boolean disableExists, boolean disableSubQuery) {
        // <where> ... </where> group by ... having ...
        List<SqlNode> filtersSubNodes = new ArrayList<SqlNode>();
        // Starts the where content from an empty list; the exists and sub-query builders call
        // doAddEntityFilterNodesAfterJoin directly, with correlation conditions already in their
        // list.
        doAddEntityFilterNodesAfterJoin(ms, nodes, filtersSubNodes, prefix, disableExists, disableSubQuery);
    }

    protected void doAddEntityFilterNodesAfterJoin(MappedStatement ms, List<SqlNode> nodes, List<SqlNode> whereContentNodes,
                                                   String prefix, boolean disableExists, boolean disableSubQuery) {
        // Every name is bound from the object named by prefix (root, q or entity), so the same
        // fragments serve the top level, sub-queries and joined entities.
        whereContentNodes.add(new VarDeclSqlNode("_filters", prefix + ".filters"));
        whereContentNodes.add(getFilterSqlNode(ms));
        // Exists and sub-query conditions are built only when enabled, and each nested builder
        // disables its own kind for the level below. Since the whole tree is built eagerly, these
        // flags are what keep the build-time recursion among the join, exists, sub-query and
        // sub-entity builders finite.
        if (!disableExists) {
            whereContentNodes.add(new VarDeclSqlNode("existParams", prefix + ".existParams"));
            whereContentNodes.add(getExistsSqlNode(ms, false, disableSubQuery));
        }
        if (!disableSubQuery) {
            whereContentNodes.add(new VarDeclSqlNode("subQueryParams", prefix + ".subQueryParams"));
            whereContentNodes.add(getSubQuerySqlNode(ms, false, disableExists));
        }
        // WhereSqlNode prefixes WHERE only when the content renders, and strips a leading and/or
        // such as the " and " that getFilterSqlNode emits first.
        WhereSqlNode whereNode = new WhereSqlNode(ms.getConfiguration(), new MixedSqlNode(whereContentNodes));
        // groupBies and havings are bound after the where node has rendered, because exists and
        // sub-query conditions inside it bind the same names for their own inner queries.
        nodes.add(new StaticTextSqlNode(" "));
        // <where> and <filters> <exists> <subQuery> </where>
        nodes.add(whereNode);
        // <bind name="groupBies" value="${prefix}.groupBies"/>
        nodes.add(new VarDeclSqlNode("groupBies", prefix + ".groupBies"));
        // group by ${groupBies}
        nodes.add(getGroupBySqlNode(ms));
        // <bind name="havings" value="${prefix}.havings"/>
        nodes.add(new VarDeclSqlNode("havings", prefix + ".havings"));
        // having ${havings}
        nodes.add(getHavingSqlNode(ms));
    }

    /**
     * join表达式，包括join属性、join值、join过滤表达式
     *
     * @return 关联查询联表及过滤表达式
     */
    protected SqlNode getJoinSqlNode(MappedStatement ms, boolean disableExists, boolean disableSubQuery) {
        // For each element of joinParams (param) it emits the join text, the joined table or a
        // parenthesised sub-query, the alias and an on clause. The on clause holds the
        // param.filters join conditions and, for a plain joined table, the joined entity's own
        // filters, exists and sub-query conditions.
        List<SqlNode> filtersContentNodes = new ArrayList<SqlNode>();
        // ${param.join}
        filtersContentNodes.add(new TextSqlNode(" ${param.join}"));
        // bind var entity
        filtersContentNodes.add(new VarDeclSqlNode("entity", "param.joinParam"));
        // if (param.subQuery) { (q) } else { ${entity.table} }
        IfSqlNode joinChooseIfSqlNode = new IfSqlNode(getMixSqlNode(new StaticTextSqlNode("("),
                new VarDeclSqlNode("p", "param"), new VarDeclSqlNode("q", "entity"),
                getSubEntityQuerySqlNode(ms, true, disableExists, disableSubQuery),
                new VarDeclSqlNode("param", "p"), new VarDeclSqlNode("entity", "q"),
                new StaticTextSqlNode(")")), "param.subQuery");
        // In the sub-query branch, param and entity are saved as p and q because the sub-query's
        // filter fragments rebind both, and they are restored before the alias and the on clause
        // read them. disableJoin is true, so a joined sub-query has no joins of its own.
        List<SqlNode> ifNodes = new ArrayList<SqlNode>();
        ifNodes.add(joinChooseIfSqlNode);
        ChooseSqlNode joinChooseSqlNode = new ChooseSqlNode(ifNodes, new TextSqlNode(" ${entity.table}"));
        filtersContentNodes.add(joinChooseSqlNode);
        // Alias of the joined entity, whichever branch supplied the table.
        filtersContentNodes.add(new TextSqlNode(" ${entity.prefix} "));
        // on ${filter.prefix}${filter.left} ${filter.operator} ${filter.right}
        List<SqlNode> onSubNodes = new ArrayList<SqlNode>();
        // Each join condition renders prefix, left side, operator text and right side, padded with
        // spaces; the foreach adds no separator.
        TextSqlNode joinFilterNode = new TextSqlNode(" ${filter.prefix}${filter.left} ${filter.operator.optString} ${filter.right} ");
        ForEachSqlNode joinFilters = new ForEachSqlNode(ms.getConfiguration(), joinFilterNode, "param.filters",
                null, "filter", null, null, null);
        onSubNodes.add(joinFilters);
        // 处理关联表中的exists，filter，subQuery
        List<SqlNode> notSubQueryIfNodes = new ArrayList<SqlNode>();
        // Skipped for a joined sub-query, which already applied the entity's filters inside its
        // parentheses.
        notSubQueryIfNodes.add(new VarDeclSqlNode("_filters", "entity.filters"));
        notSubQueryIfNodes.add(getFilterSqlNode(ms));
        if (!disableExists) {
            notSubQueryIfNodes.add(new VarDeclSqlNode("existParams", "entity.existParams"));
            notSubQueryIfNodes.add(getExistsSqlNode(ms, true, disableSubQuery));
        }
        if (!disableSubQuery) {
            notSubQueryIfNodes.add(new VarDeclSqlNode("subQueryParams", "entity.subQueryParams"));
            notSubQueryIfNodes.add(getSubQuerySqlNode(ms, true, disableExists));
        }
        onSubNodes.add(new IfSqlNode(
                new MixedSqlNode(notSubQueryIfNodes), "! param.subQuery"));
        // The trim adds "on" only when the condition text is non-empty; its empty override string
        // removes nothing.
        filtersContentNodes.add(new TrimSqlNode(ms.getConfiguration(), new MixedSqlNode(onSubNodes), "on", "", null, null));

        MixedSqlNode filtersContent = new MixedSqlNode(filtersContentNodes);
        // The foreach evaluates joinParams once when it starts, so a nested fragment rebinding
        // joinParams does not change which joins this loop renders.
        ForEachSqlNode filters = new ForEachSqlNode(ms.getConfiguration(), filtersContent,
                "joinParams", null, "param", null, null, null);
        return new IfSqlNode(filters, "joinParams != null and joinParams.size() > 0");
    }

    /***
     * <foreach collection="existParams" item="param">
     *     [and ${param.exists} (select 1 from ${entity.table} ${entity.prefix} ...)]
     * </foreach>
     * @param ms Mybatis语句
     * @param disableJoin 是否禁用关联查询
     * @param disableSubQuery 是否禁用子查询
     * @return exists子句
     */
    protected SqlNode getExistsSqlNode(MappedStatement ms, boolean disableJoin, boolean disableSubQuery) {
        // For each existParams element (param) it emits " and ", the text of param.exists and a
        // parenthesised select 1 over the joined entity and its alias, with optional joins. Its
        // where clause starts with the param.filters correlation conditions, followed by the
        // entity's own filters and sub-query conditions.
        List<SqlNode> filtersContentNodes = new ArrayList<>();
        filtersContentNodes.add(new VarDeclSqlNode("entity", "param.joinParam"));
        filtersContentNodes.add(new TextSqlNode(" and ${param.exists} (select 1 from ${entity.table} ${entity.prefix} "));
        String prefix = "exist";
        if (!disableJoin) {
            // 暂存param和entity，关联表处理完成后恢复
            filtersContentNodes.add(new VarDeclSqlNode(prefix + "Param", "param"));
            filtersContentNodes.add(new VarDeclSqlNode(prefix + "Entity", "entity"));
            // The joined entity's joinParams drive the joins, and param and entity are saved first
            // because getJoinSqlNode rebinds param as its loop item.
            filtersContentNodes.add(new VarDeclSqlNode("joinParams", "entity.joinParams"));
            // 关联表
            filtersContentNodes.add(getJoinSqlNode(ms, true, disableSubQuery));
            // Restores entity and then param after the joins; those joins were built with exists
            // disabled, so no exists condition nests inside a join of an exists.
            filtersContentNodes.add(new VarDeclSqlNode("entity", prefix + "Entity"));
            filtersContentNodes.add(new VarDeclSqlNode("param", prefix + "Param"));
        }
        List<SqlNode> filtersSubNodes = new ArrayList<>();
        // ${filter.prefix}${filter.left} ${filter.operator} ${filter.right}
        TextSqlNode joinFilterNode = new TextSqlNode("${filter.prefix}${filter.left} ${filter.operator.optString} ${filter.right}");
        ForEachSqlNode joinFilters = new ForEachSqlNode(ms.getConfiguration(), joinFilterNode, "param.filters", null, "filter", null, null, null);
        filtersSubNodes.add(joinFilters);
        // With prefix entity, the where, group by and having read the joined entity; exists is
        // disabled at this level.
        doAddEntityFilterNodesAfterJoin(ms, filtersContentNodes, filtersSubNodes, "entity", true, disableSubQuery);
        // ${entity.customLast} goes before the closing parenthesis, inside the exists select.
        filtersContentNodes.add(new TextSqlNode("${entity.customLast}"));
        filtersContentNodes.add(new StaticTextSqlNode(")"));
        MixedSqlNode filtersContent = new MixedSqlNode(filtersContentNodes);
        ForEachSqlNode filters = new ForEachSqlNode(ms.getConfiguration(), filtersContent, "existParams", null, "param", null, null, null);
        // Nothing renders when existParams is null or empty.
        return new IfSqlNode(filters, "existParams != null and existParams.size() > 0");
    }

    /***
     * <foreach collection="subQueryParams" item="param">
     *     [and (${param.filterColumns}) ${param.operator} (select ... from ${entity.table} ${entity.prefix} ...)]
     * </foreach>
     * @param ms Mybatis语句
     * @param disableJoin 是否禁用关联查询
     * @param disableExists 是否禁用exists查询
     * @return 子查询子句
     */
    protected SqlNode getSubQuerySqlNode(MappedStatement ms, boolean disableJoin, boolean disableExists) {
        // For each subQueryParams element (param) it emits a condition comparing a column list
        // with a parenthesised select over the joined entity; the inner select has its own joins,
        // where, group by, having and order by.
        List<SqlNode> filtersContentNodes = new ArrayList<SqlNode>();
        filtersContentNodes.add(new VarDeclSqlNode("entity", "param.joinParam"));
        // Example: filterColumns a.id and operator in give " and (a.id) in ( select … from …",
        // with customFirst, distinct and selectColumns taken from the joined entity.
        filtersContentNodes.add(new TextSqlNode(" and (${param.filterColumns}) ${param.operator} (${entity.customFirst} select ${entity.distinct} ${entity.selectColumns} from ${entity.table} ${entity.prefix} "));
        String prefix = "subQuery";
        if (!disableJoin) {
            // 暂存param和entity，关联表处理完成后恢复
            filtersContentNodes.add(new VarDeclSqlNode(prefix + "Param", "param"));
            filtersContentNodes.add(new VarDeclSqlNode(prefix + "Entity", "entity"));
            filtersContentNodes.add(new VarDeclSqlNode("joinParams", "entity.joinParams"));
            // 关联表
            filtersContentNodes.add(getJoinSqlNode(ms, disableExists, true));
            // Restores entity and param after joins that were built with sub-queries disabled, so
            // joins inside a sub-query carry no further sub-query conditions.
            filtersContentNodes.add(new VarDeclSqlNode("entity", prefix + "Entity"));
            filtersContentNodes.add(new VarDeclSqlNode("param", prefix + "Param"));
        }
        List<SqlNode> filtersSubNodes = new ArrayList<>();
        // ${filter.prefix}${filter.left} ${filter.operator} ${filter.right}
        TextSqlNode joinFilterNode = new TextSqlNode("${filter.prefix}${filter.left} ${filter.operator.optString} ${filter.right}");
        ForEachSqlNode joinFilters = new ForEachSqlNode(ms.getConfiguration(), joinFilterNode, "param.filters", null, "filter", null, null, null);
        filtersSubNodes.add(joinFilters);
        // The where content starts with the param.filters correlation conditions; sub-queries are
        // disabled at this level.
        doAddEntityFilterNodesAfterJoin(ms, filtersContentNodes, filtersSubNodes, "entity", disableExists, true);
        // orderBy comes from entity and is bound after the where clause, so nested fragments
        // cannot change it before the sort.
        filtersContentNodes.add(new VarDeclSqlNode("orderBy", "entity.orderBy"));
        // order by ${orderBy}
        filtersContentNodes.add(getSortSqlNode(ms));
        filtersContentNodes.add(new TextSqlNode("${entity.customLast}"));
        filtersContentNodes.add(new StaticTextSqlNode(")"));
        MixedSqlNode filtersContent = new MixedSqlNode(filtersContentNodes);
        ForEachSqlNode filters = new ForEachSqlNode(ms.getConfiguration(), filtersContent, "subQueryParams", null, "param", null, null, null);
        return new IfSqlNode(filters, "subQueryParams != null and subQueryParams.size() > 0");
    }

    /***
     * <foreach collection="_filters" item="filter">
     *     [${filter.left} ${filter.operator} <choose>] (gt|ge|lt|le|eq)
     *        [<when test="filter.operator == "IN" or filter.operator == "NOTIN"> <in/notin foreach/> </when>]
     *        [<when test="filter.operator == "BT"> and </when>]
     *        [<otherwise>]
     *            [<when test="! filter.isSqlValue"> #{filter.right} </when>]
     *            [<otherwise> <foreach collection="filter.sqlValue.list" item="part"> if(part.arg)...else...</foreach></otherwise>]
     *        [</otherwise>]
     *     </choose>
     * </foreach>
     *
     * @return SqlNode
     */
    protected SqlNode getFilterSqlNode(MappedStatement ms) {
        // Renders the list bound as _filters into conditions: a single " and ", then for each
        // filter its left side, the operator's optString and a right side chosen by operator name.
        List<SqlNode> filtersContentNodes = new ArrayList<SqlNode>();
        // ${filter.left} ${filter.operator}
        filtersContentNodes.add(new TextSqlNode(" ${filter.left} ${filter.operator.optString}"));
        // <when test="filter.operator == "IN" or filter.operator == "NOTIN">
        // (<foreach collection="filter.right" item="item" separator=",">#{item}</foreach>)
        List<SqlNode> filterChooseWhen = new ArrayList<SqlNode>();
        // IN and NOTIN iterate right into a parenthesised, comma-separated list of bound
        // parameters, so [1, 2, 3] gives (#{…},#{…},#{…}).
        ForEachSqlNode inForeachNode = new ForEachSqlNode(ms.getConfiguration(), new TextSqlNode("#{item}"),
                "filter.right", null, "item", "(", ")", ",");
        IfSqlNode filterChooseWhenIn = new IfSqlNode(inForeachNode, "filter.operator.name() == 'IN' or filter.operator.name() == 'NOTIN'");
        // <when test="filter.operator == "BT">
        // <choose>
        //   <when test="! filter.isSqlValue">#{filter.right[0]} and #{filter.right[1]}</when>
        //   <otherwise>${filter.right[0]} and ${filter.right[1]}</otherwise>
        // </choose>
        // </when>
        List<SqlNode> btChooseWhen = new ArrayList<SqlNode>();
        // BT renders the two endpoints right[0] and right[1] joined by and, bound as parameters
        // unless isSqlValue is set, in which case they are pasted in as raw SQL.
        btChooseWhen.add(new IfSqlNode(new TextSqlNode("#{filter.right[0]} and #{filter.right[1]}"), "! filter.isSqlValue"));
        IfSqlNode filterChooseWhenBt = new IfSqlNode(new ChooseSqlNode(
                btChooseWhen,
                new TextSqlNode("${filter.right[0]} and ${filter.right[1]}")), "filter.operator.name() == 'BT'");
        // 形成最上面的when
        filterChooseWhen.add(filterChooseWhenIn);
        filterChooseWhen.add(filterChooseWhenBt);
        // <otherwise>

        // <when test="! filter.isSqlValue">#{filter.right}</when>
        IfSqlNode nullChooseWhen = new IfSqlNode(new TextSqlNode("#{filter.right}"), "! filter.isSqlValue");
        // <otherwise>
        IfSqlNode sqlPartArg = new IfSqlNode(new TextSqlNode("#{part.sql}"), "part.arg");
        IfSqlNode sqlPartNotArg = new IfSqlNode(new TextSqlNode("${part.sql}"), "! part.arg");
        // With isSqlValue set, the value comes from the sqlValue.list parts instead of right, arg
        // parts bound and the others pasted; a null sqlValue renders no value.
        ForEachSqlNode sqlPartForeach = new ForEachSqlNode(ms.getConfiguration(), getMixSqlNode(sqlPartArg, sqlPartNotArg),
                "filter.sqlValue.list", null, "part", null, null, null);
        IfSqlNode nullChooseOtherwise = new IfSqlNode(sqlPartForeach, "filter.sqlValue != null");
        // <otherwise>
        //   <when test="! filter.isSqlValue">#{filter.right}</when>
        //   <otherwise> <foreach collection="filter.sqlValue.list" item="part"> if(part.arg)...else...</foreach></otherwise>
        // </otherwise>
        List<SqlNode> filterChooseOtherwiseContent = new ArrayList<SqlNode>();
        filterChooseOtherwiseContent.add(nullChooseWhen);
        // NULL and NOTNULL render no right side, so the condition ends with the operator text.
        IfSqlNode filterChooseOtherwise = new IfSqlNode(
                new ChooseSqlNode(filterChooseOtherwiseContent, nullChooseOtherwise), "filter.operator.name() != 'NULL' and filter.operator.name() != 'NOTNULL'");

        // 构造完整的when choose
        ChooseSqlNode filterChoose = new ChooseSqlNode(filterChooseWhen, filterChooseOtherwise);
        filtersContentNodes.add(filterChoose);
        // 构造foreach内容
        MixedSqlNode filtersContent = new MixedSqlNode(filtersContentNodes);

        // The foreach adds no separator between filters.
        ForEachSqlNode filters = new ForEachSqlNode(ms.getConfiguration(), filtersContent, "_filters",
                null, "filter", null, null, null);
        // <if test="_filters != null and _filters.size() > 0"> and <foreach>..</foreach></if>
        List<SqlNode> rootIfSubNodes = new ArrayList<SqlNode>();
        // The leading " and " lets the fragment follow other conditions; a WhereSqlNode strips it
        // when it comes first.
        rootIfSubNodes.add(new StaticTextSqlNode(" and "));
        rootIfSubNodes.add(filters);
        // Nothing renders when _filters is null or empty.
        return new IfSqlNode(new MixedSqlNode(rootIfSubNodes), "_filters != null and _filters.size() > 0");
    }

    /**
     * groupBy表达式
     *
     * @return group by子句表达式
     */
    protected SqlNode getGroupBySqlNode(MappedStatement ms) {
        // Emits " group by " and the groupBies items pasted in raw, comma separated, so [a, b]
        // gives "group by a,b"; nothing renders when the list is null or empty.
        List<SqlNode> nodes = new ArrayList<SqlNode>();
        // group by ${groupBies}
        nodes.add(new StaticTextSqlNode(" group by "));
        ForEachSqlNode groupBies = new ForEachSqlNode(ms.getConfiguration(), new TextSqlNode("${item}"),
                "groupBies", null, "item", null, null, ",");
        nodes.add(groupBies);
        return new IfSqlNode(new MixedSqlNode(nodes), "groupBies != null and groupBies.size() > 0");
    }

    /**
     * having表达式，用于对group by操作增加筛选条件
     *
     * @return having表达式
     */
    protected SqlNode getHavingSqlNode(MappedStatement ms) {
        List<SqlNode> nodes = new ArrayList<SqlNode>();
        // having ${havings}
        nodes.add(new StaticTextSqlNode(" having "));
        // Havings are pasted in raw and joined by and, so [count(*) > 1, sum(x) < 9] gives "having
        // count(*) > 1 and sum(x) < 9".
        ForEachSqlNode havings = new ForEachSqlNode(ms.getConfiguration(), new TextSqlNode("${item}"),
                "havings", null, "item", null, null, "and");
        nodes.add(havings);
        return new IfSqlNode(new MixedSqlNode(nodes), "havings != null and havings.size() > 0");
    }

    protected SqlNode getSortSqlNode(MappedStatement ms) {
        List<SqlNode> nodes = new ArrayList<SqlNode>();
        // orderBy is pasted in raw after order by; nothing is emitted when it is null.
        nodes.add(new TextSqlNode(" order by ${orderBy}"));
        return new IfSqlNode(new MixedSqlNode(nodes), "orderBy != null");
    }

    // @ClassName@getSelectColumns('namespace', #root._parameter)
    protected SqlNode getSelectColumnsVarNode(String namespace) {
        // Builds an OGNL static call on the runtime class, such as
        // @com.calvatro.db.mybatis.BaseMapperProvider@getSelectColumns('ns', #root._parameter),
        // with the namespace quoted as a string literal; the result is bound as selectColumns for
        // ${selectColumns}.
        StringBuilder buff = new StringBuilder();
        buff.append("@").append(getClass().getName()).append("@getSelectColumns(");
        buff.append("'").append(namespace).append("'");
        buff.append(", #root._parameter");
        buff.append(")");
        return new VarDeclSqlNode("selectColumns", buff.toString());
    }

    protected SqlNode getColumnVarNode(String namespace) {
        // getColumn receives the namespace, the entity class that configEntityClass set on the
        // parameter, and the current value of field. The bind must therefore sit inside the loop
        // that binds field, and after the _entityClass bind.
        StringBuilder buff = new StringBuilder();
        buff.append("@").append(getClass().getName()).append("@getColumn(");
        buff.append("'").append(namespace).append("'");
        buff.append(", #root._parameter.entityClass");
        buff.append(", field");
        buff.append(")");
        return new VarDeclSqlNode("column", buff.toString());
    }

    /**
     * @ClassName@configEntityClass('entityClassName', #root._parameter)
     */
    private SqlNode getConfigEntityVarNode() {
        // One bind node per entity class, cached in sqlNodeMap under the bare class name. Its
        // expression calls configEntityClass with that name, and the call's effect of setting the
        // parameter's entity class is what the column lookups rely on.
        SqlNode node = sqlNodeMap.get(getEntityClass().getName());
        if (node == null) {
            StringBuilder buff = new StringBuilder();
            buff.append("@").append(getClass().getName()).append("@configEntityClass(");
            buff.append("'").append(getEntityClass().getName()).append("'");
            buff.append(", #root._parameter");
            buff.append(")");
            node = new VarDeclSqlNode("_entityClass", buff.toString());
            sqlNodeMap.put(getEntityClass().getName(), node);
        }
        return node;
    }

    /**
     * Wraps the nodes in a MixedSqlNode that applies them in argument order.
     */
    private SqlNode getMixSqlNode(SqlNode... nodes) {
        return new MixedSqlNode(Arrays.asList(nodes));
    }

    private String getNamespace(MappedStatement ms) {
        // The namespace comes from the configuration variable named namespace, shared by every
        // statement of that configuration, and is spliced into the OGNL strings.
        return ms.getConfiguration().getVariables().getProperty("namespace");
    }

    /**
     * Ignores the statement and returns the ${table} placeholder, so the table is resolved at
     * render time from the context: the parameter, or a rebinding in union items and sub-queries.
     */
    private String getTable(MappedStatement ms) {
        return "${table}";
    }

    private String getSqlNodeCacheKey(MappedStatement ms, String sqlNodeKey) {
        // Operation name followed by the configuration's hash code in decimal, for example
        // add12345 for a hash of 12345.
        return sqlNodeKey + ms.getConfiguration().hashCode();
    }
}
