/*
 * Represents one piece of a SQL where clause: either a column condition made of column, operator
 * and value, or a logic token such as and, or, or a bracket. The static factories build
 * conditions, and the three-argument constructor splits an optional "alias." prefix off the column
 * name. getSql renders a condition with ? placeholders, or with the parts of an attached SqlValue,
 * while toString puts the values in directly. The nested DataType and Operator enums map
 * case-insensitive strings to value classes and to SQL operator text.
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.ArrayUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import org.springframework.util.Assert;

public class Filter {
    /**
     * Unprefixed column name, set equal to left in the constructor; setLeft does not update it.
     */
    private String field;
    private String prefix;
    /**
     * Column name without its prefix; null for logic filters, which getLeft reports as "".
     */
    private String left;
    private Operator operator;
    /**
     * Comparison value: a two-element Object[] for BT, an Object[] for IN and NOTIN, and null for
     * NULL, NOTNULL and logic filters.
     */
    private Object right;
    /**
     * Set only by the string-operator constructors; setType does nothing while it is null.
     */
    private String opt;//operator string
    private DataType dataType;
    private String type;
    /**
     * True only for filters made by the operator-and-flags constructor, that is and, or and the
     * brackets.
     */
    private boolean logic;

    /**
     * <pre>与查询条件</pre>
     */
    public static Filter and() {
        // Connectors set both join flags to false, while the brackets set exactly one of them.
        return new Filter(Operator.AND, false, false);
    }

    /**
     * <pre>或查询条件</pre>
     */
    public static Filter or() {
        return new Filter(Operator.OR, false, false);
    }

    /**
     * <pre>左括号</pre>
     */
    public static Filter leftBracket() {
        return new Filter(Operator.LEFTBRACKET, true, false);
    }

    /**
     * <pre>右括号</pre>
     */
    public static Filter rightBracket() {
        return new Filter(Operator.RIGHTBRACKET, false, true);
    }

    /**
     * <pre>要查询的列
     * val 等于该值的过滤条件</pre>
     */
    public static Filter eq(String left, Object value) {
        return new Filter(left, Operator.EQ, value);
    }

    /**
     * <pre>要查询的列
     * val 不等于该值的过滤条件</pre>
     */
    public static Filter neq(String left, Object value) {
        return new Filter(left, Operator.NEQ, value);
    }

    /**
     * <pre>要查询的列
     * val 大于该值的过滤条件</pre>
     */
    public static Filter gt(String left, Object value) {
        return new Filter(left, Operator.GT, value);
    }

    /**
     * <pre>要查询的列
     * val 小于该值的过滤条件</pre>
     */
    public static Filter lt(String left, Object value) {
        return new Filter(left, Operator.LT, value);
    }

    /**
     * <pre>要查询的列
     * val 大于等于该值的过滤条件</pre>
     */
    public static Filter gte(String left, Object value) {
        return new Filter(left, Operator.GTE, value);
    }

    /**
     * <pre>要查询的列
     * val 小于等于该值的过滤条件</pre>
     */
    public static Filter lte(String left, Object value) {
        return new Filter(left, Operator.LTE, value);
    }

    /**
     * <pre>要查询的列
     * val1 最小值
     * val2 最大值
     * 表示值介于val1与val2之间的过滤条件</pre>
     */
    public static Filter bt(String left, Object value1, Object value2) {
        // getSql and toString read the pair from indexes 0 and 1.
        return new Filter(left, Operator.BT, new Object[] { value1, value2 });
    }

    /**
     * <pre>要查询的列
     * 值为空的过滤条件</pre>
     */
    public static Filter nvl(String left) {
        return new Filter(left, Operator.NULL);
    }

    /**
     * <pre>要查询的列
     * 值不为空的过滤条件</pre>
     */
    public static Filter notNvl(String left) {
        return new Filter(left, Operator.NOTNULL);
    }

    /**
     * <pre>要查询的列
     * vals 等于vals中任意一个值的过滤条件，与IN查询类似</pre>
     */
    public static Filter in(String left, Collection<?> values) {
        Assert.notEmpty(values, "Parameter values cannot be null or empty");
        return in(left, values.toArray());
    }

    /**
     * <pre>要查询的列
     * vals 等于vals中任意一个值的过滤条件，与IN查询类似</pre>
     */
    public static Filter in(String left, Object[] values) {
        Assert.notEmpty(values, "Parameter values cannot be null or empty");
        // A single value becomes an equality, so in("id", new Object[]{5}) builds an EQ filter and
        // renders as "id = ?" style SQL, not "in (?)".
        if (values.length == 1) {
            return new Filter(left, Operator.EQ, values[0]);
        }
        return new Filter(left, Operator.IN, values);
    }

    /**
     * <pre>要查询的列
     * vals 不等于vals中的任意一个值的过滤条件，与NOT IN 查询类似</pre>
     */
    public static Filter notIn(String left, Collection<?> values) {
        Assert.notEmpty(values, "Parameter values cannot be null or empty");
        return notIn(left, values.toArray());
    }

    /**
     * <pre>要查询的列
     * vals 不等于vals中的任意一个值的过滤条件，与NOT IN 查询类似</pre>
     */
    public static Filter notIn(String left, Object[] values) {
        // As in in(), the values must not be empty, but a single value stays NOT IN instead of
        // becoming NEQ.
        Assert.notEmpty(values, "Parameter values cannot be null or empty");
        return new Filter(left, Operator.NOTIN, values);
    }

    /**
     * <pre>要查询的列
     * val 按原样作为like的匹配值</pre>
     */
    public static Filter like(String left, String value) {
        // A null value yields null instead of a filter, and every like variant below does the
        // same, so callers must handle a null result.
        if(value == null) {
            return null;
        }
        return new Filter(left, Operator.LIKE, value);
    }

    /**
     * <pre>要查询的列
     * 包含val的模糊匹配</pre>
     */
    public static Filter likeAll(String left, Object value) {
        if(value == null) {
            return null;
        }
        // The string form of the value is passed through QueryHelper.likeLR before it is stored as
        // right.
        return new Filter(left, Operator.LIKE, QueryHelper.likeLR(value.toString()));
    }

    /**
     * <pre>要查询的列
     * 前缀模糊匹配</pre>
     */
    public static Filter likePrefix(String left, Object value) {
        if(value == null) {
            return null;
        }
        return new Filter(left, Operator.LIKE, QueryHelper.likeR(value.toString()));
    }

    /**
     * <pre>要查询的列
     * 后缀模糊匹配</pre>
     */
    public static Filter likeSuffix(String left, Object value) {
        if(value == null) {
            return null;
        }
        return new Filter(left, Operator.LIKE, QueryHelper.likeL(value.toString()));
    }

    /**
     * <pre>要查询的列
     * val 按原样作为not like的匹配值</pre>
     */
    public static Filter notLike(String left, Object value) {
        if(value == null) {
            return null;
        }
        return new Filter(left, Operator.NOTLIKE, value);
    }

    /**
     * <pre>要查询的列
     * 包含val的模糊匹配的取反</pre>
     */
    public static Filter notLikeAll(String left, Object value) {
        if(value == null) {
            return null;
        }
        return new Filter(left, Operator.NOTLIKE, QueryHelper.likeLR(value.toString()));
    }

    /**
     * <pre>要查询的列
     * 前缀模糊匹配的取反</pre>
     */
    public static Filter notLikePrefix(String left, Object value) {
        if(value == null) {
            return null;
        }
        return new Filter(left, Operator.NOTLIKE, QueryHelper.likeR(value.toString()));
    }

    /**
     * <pre>要查询的列
     * 后缀模糊匹配的取反</pre>
     */
    public static Filter notLikeSuffix(String left, Object value) {
        if(value == null) {
            return null;
        }
        return new Filter(left, Operator.NOTLIKE, QueryHelper.likeL(value.toString()));
    }

    /**
     * 复制Filter对象
     * 
     * @return 复制出的实例
     */
    public static Filter clone(Filter filterToCloned) {
        // Copies each field one to one; right and sqlValue are copied by reference, so an array
        // value or SqlValue is shared with the source.
        Filter newFilter = new Filter();
        newFilter.dataType = filterToCloned.dataType;
        newFilter.field = filterToCloned.field;
        newFilter.left = filterToCloned.left;
        newFilter.logic = filterToCloned.logic;
        newFilter.operator = filterToCloned.operator;
        newFilter.opt = filterToCloned.opt;
        newFilter.prefix = filterToCloned.prefix;
        newFilter.requirePostJoinOpt = filterToCloned.requirePostJoinOpt;
        newFilter.requirePreJoinOpt = filterToCloned.requirePreJoinOpt;
        newFilter.right = filterToCloned.right;
        newFilter.type = filterToCloned.type;
        newFilter.sqlValue = filterToCloned.sqlValue;
        newFilter.isSqlValue = filterToCloned.isSqlValue;
        newFilter.rightAsField = filterToCloned.rightAsField;
        return newFilter;

    }

    public Filter() {
    }

    /**
     * Both default to true, and only the logic constructor changes them.
     */
    private boolean requirePreJoinOpt = true;
    private boolean requirePostJoinOpt = true;
    private boolean isSqlValue;
    private SqlValue sqlValue;
    private boolean rightAsField;

    public Filter(String left, Operator operator) {
        this(left, operator, null);
    }

    public Filter(String left, Operator operator, Object right) {
        // Splits at the first dot and keeps the dot in the prefix: "u.name" gives prefix "u." and
        // left "name", while "a.b.c" gives prefix "a." and left "b.c". left must not be null.
        int idx = left.indexOf(".");
        if (idx != -1) {
            prefix = left.substring(0, idx + 1);
            this.left = left.substring(idx + 1);
        } else {
            this.left = left;
        }
        this.field = this.left;
        this.operator = operator;
        this.right = right;
    }

    /**
     * <pre>逻辑连接符或括号</pre>
     */
    public Filter(Operator operator, boolean requirePreJoinOpt, boolean requirePostJoinOpt) {
        this.operator = operator;
        // Marks the filter as a logic token, which also makes getIsSqlValue return true.
        logic = true;
        this.requirePreJoinOpt = requirePreJoinOpt;
        this.requirePostJoinOpt = requirePostJoinOpt;
    }

    /**
     * <pre>使用字符式的操作符</pre>
     */
    protected Filter(String left, String opt, Object object) {
        // Operator.fromString throws on an unknown string, so opt is stored only after the text
        // has parsed.
        this(left, Operator.fromString(opt), object);
        this.opt = opt;
    }

    /**
     * <pre>使用字符式的操作符</pre>
     * <pre>当不需要使用right时，使用此构造函数</pre>
     */
    protected Filter(String left, String opt) {
        this(left, Operator.fromString(opt));
        this.opt = opt;

    }

    public Filter withSqlValue() {
        // Wraps the current right as one literal part, so getSql writes it as SQL text instead of
        // as a ? placeholder.
        return withSqlValue(SqlPart.sql(right));
    }

    public Filter withSqlValue(SqlValue.Part... sqlParts) {
        // Cancels an earlier withRightAsField; each call replaces any SqlValue built before.
        this.rightAsField = false;
        isSqlValue = true;
        sqlValue = new SqlValue();
        for (SqlValue.Part part : sqlParts) {
        	sqlValue.add(part);
        }
        return this;
    }

    public SqlValue getSqlValue() {
        return sqlValue;
    }

    public boolean getIsSqlValue() {
        // Logic filters count as SQL values too, even though isSqlValue stays false for them.
        return isSqlValue || isLogic();
    }

    public String getLeft() {
        return left == null ? "" : left;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getRight() {
        return right;
    }

    public void setRight(Object right) {
        this.right = right;
    }

    public String getOpt() {
        return opt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // Has no effect on filters built without a string operator; an unknown type string leaves
        // dataType null.
        if (opt != null) {
            this.type = type;
            this.dataType = DataType.fromString(type);
        }
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isLogic() {
        return logic;
    }

    public boolean isRequirePreJoinOpt() {
        return requirePreJoinOpt;
    }

    public boolean isRequirePostJoinOpt() {
        return requirePostJoinOpt;
    }

    public String getPrefix() {
        return (prefix != null) ? prefix : "";
    }

    public Filter withRightAsField() {
        this.rightAsField = true;
        return this;
    }

    public boolean isRightAsField() {
        return rightAsField;
    }

    public final String getField() {
        return field;
    }

    public String getSql() {
        // The prefix is not added here, so the rendered SQL uses the bare column name.
        Object left = getLeft();
        Object right = getRight();
        if (left == null) {
            left = "";
        }
        if (isSqlValue) {
        	// Arg parts become ?, other parts are written as their SQL; for EQ on "age" with parts
        	// sql("x+"), arg(1) the result is "age  = x+?", because a space is added before the
        	// operator text, which has its own spaces.
        	StringBuilder buff = new StringBuilder(left.toString()).append(" ").append(getOperator().getOptString());
        	for(SqlValue.Part part : sqlValue.getList()) {
        		if(part.isArg()) {
        			buff.append("?");
        		} else {
        			buff.append(part.getSql());
        		}
        	}
            return buff.toString();
        }else if(getOperator() == Operator.BT) {
            return getString(left, " between ? and ?");
        }else if(getOperator() == Operator.IN || getOperator() == Operator.NOTIN) {
            // right must be an Object[] here; with three values the output is "col  in  (?,?,?)".
            int length = ((Object[]) right).length;
            String[] params = new String[length];
            Arrays.fill(params, "?");
            return getString(left, " ", getOperator().getOptString(), " (",ArrayUtils.join(params, ","),")");
        } else {
            // A null right adds no placeholder, so nvl("col") renders as "col  is null".
            return getString(left, " ", getOperator().getOptString(), (right == null ? "" : "?"));
        }
    }

    protected void setLeft(String left) {
        this.left = left;
    }

    protected void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        Object left = getLeft();
        Object right = getRight();
        if (getOperator() == Operator.BT) {
            Object[] vals = (Object[]) right;
            // BT output leaves out the prefix, e.g. "age between 1 and 5".
            return getString(getLeft(), " between ", vals[0], " and ", vals[1]);
        } else {
            // Values are put in directly, with the prefix added: eq("u.name", "bob") gives "u.name
            // = bob".
            return getString((left == null ? "" : getPrefix() + left), getOperator().getOptString(), (right == null ? "" : right));
        }
    }

    private String getString(Object... objects) {
        StringBuilder buff = new StringBuilder();
        for (Object obj : objects) {
            buff.append(obj);
        }
        return buff.toString();
    }
    
    @Deprecated
    public static class SqlPart {
        /**
         * sql parts are rendered as text, and arg parts as ? placeholders in getSql.
         */
        public static SqlValue.Part sql(Object sql) { return new SqlValue.Part(sql, false); }
        public static SqlValue.Part arg(Object sql) { return new SqlValue.Part(sql, true); }
    }

    public enum DataType {
        STRING(String.class, "string"),
        BYTE(Byte.class, "byte"),
        LONG(Long.class, "long"),
        SHORT(Short.class, "short"),
        INTEGER(Integer.class, "int", "integer"),
        DOUBLE(Double.class, "double"),
        FLOAT(Float.class, "float"),
        BOOLEAN(Boolean.class, "boolean"),
        BYTE_ARRAY(Byte[].class, "byte[]"),
        LONG_ARRAY(Long[].class, "long[]"),
        SHORT_ARRAY(Short[].class, "short[]"),
        INTEGER_ARRAY(Integer[].class, "int[]", "integer[]"),
        DOUBLE_ARRAY(Double[].class, "double[]"),
        FLOAT_ARRAY(Float[].class, "float[]"),
        BOOLEAN_ARRAY(Boolean[].class, "boolean[]"),
        _BYTE(byte.class, "_byte"),
        _LONG(long.class, "_long"),
        _SHORT(short.class, "_short"),
        _INT(int.class, "_int", "_integer"),
        _DOUBLE(double.class, "_double"),
        _FLOAT(float.class, "_float"),
        _BOOLEAN(boolean.class, "_boolean"),
        _BYTE_ARRAY(byte[].class, "_byte[]"),
        _LONG_ARRAY(long[].class, "_long[]"),
        _SHORT_ARRAY(short[].class, "_short[]"),
        _INT_ARRAY(int[].class, "_int[]", "_integer[]"),
        _DOUBLE_ARRAY(double[].class, "_double[]"),
        _FLOAT_ARRAY(float[].class, "_float[]"),
        _BOOLEAN_ARRAY(boolean[].class, "_boolean[]"),
        DATE(Date.class, "date"),
        _DATE(java.sql.Date.class, "_date"),
        _TIME(Time.class, "_time"),
        DECIMAL(BigDecimal.class, "decimal", "bigdecimal", "bigDecimal"),
        BIG_INTEGER(BigInteger.class, "biginteger", "bigInteger");

        private String[] alias;
        private Class<?> typeClass;

        DataType(Class<?> typeClass, String... alias) {
            this.typeClass = typeClass;
            this.alias = alias;
        }

        public Class<?> getTypeClass() {
            return typeClass;
        }

        /**
         * Compares each constant's name, then its aliases, in declaration order and ignoring case,
         * so "int" and "INTEGER" give INTEGER and "_int" gives _INT; an unknown or null type
         * returns null.
         */
        public static DataType fromString(String type) {
            for (DataType dataType : DataType.values()) {
                if (dataType.name().equalsIgnoreCase(type)) {
                    return dataType;
                }
                for (String alias : dataType.alias) {
                    if (alias.equalsIgnoreCase(type)) {
                        return dataType;
                    }
                }
            }
            return null;
        }

    }

    public enum Operator {
        EQ(" = "),
        NEQ(" <> "),
        GT(" > "),
        LT(" < "),
        GTE(" >= "),
        LTE(" <= "),
        BT(" between "),
        NULL(" is null"),
        NOTNULL(" is not null"),
        IN(" in "),
        NOTIN(" not in "),
        LIKE(" like "),
        NOTLIKE(" not like "),
        OR(" or ", true),
        AND(" and ", true),
        LEFTBRACKET(" ( ", true),
        RIGHTBRACKET(" ) ", true)
        ;
        private String optString;
        /**
         * True only for OR, AND and the two brackets, which join or group conditions rather than
         * compare values.
         */
        private boolean combinator = false;

        Operator(String optString) {
            this.optString = optString;
        }

        Operator(String optString, boolean combinator) {
            this.optString = optString;
            this.combinator = combinator;
        }

        public String getOptString() {
            return optString;
        }

        public boolean isCombinator() {
            return combinator;
        }

        /**
         * Matching ignores case; any other string, including null, throws a RuntimeException.
         */
        public static Operator fromString(String opt) {
            if ("eq".equalsIgnoreCase(opt)) {
                return EQ;
            } else if ("neq".equalsIgnoreCase(opt)) {
                return NEQ;
            } else if ("gt".equalsIgnoreCase(opt)) {
                return GT;
            } else if ("lt".equalsIgnoreCase(opt)) {
                return LT;
            } else if ("gte".equalsIgnoreCase(opt)) {
                return GTE;
            } else if ("lte".equalsIgnoreCase(opt)) {
                return LTE;
            } else if ("bt".equalsIgnoreCase(opt)) {
                return BT;
            } else if ("null".equalsIgnoreCase(opt)) {
                return NULL;
            } else if ("notnull".equalsIgnoreCase(opt)) {
                return NOTNULL;
            } else if ("in".equalsIgnoreCase(opt)) {
                return IN;
            } else if ("notin".equalsIgnoreCase(opt)) {
                return NOTIN;
            } else if ("like".equalsIgnoreCase(opt)) {
                return LIKE;
            } else if ("notlike".equalsIgnoreCase(opt)) {
                return NOTLIKE;
            } else if ("or".equalsIgnoreCase(opt)) {
                return OR;
            } else if ("and".equalsIgnoreCase(opt)) {
                return AND;
            } else if ("leftbracket".equalsIgnoreCase(opt)) {
                return LEFTBRACKET;
            } else if ("rightbracket".equalsIgnoreCase(opt)) {
                return RIGHTBRACKET;
            }
            throw new RuntimeException("Unknown operator : " + opt);
        }
    }
}
