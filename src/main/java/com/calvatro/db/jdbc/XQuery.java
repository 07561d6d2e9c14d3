/*
 * Extends Query with SQL fragments built from a database dialect and from Column values that carry
 * raw SQL text. Methods taking a String field register it with addField and embed
 * toPlaceHolder(field); Column overloads embed the column's text unchanged, so expressions nest,
 * as in countx(distinctx("id")). Methods returning XQuery append to the query and allow chaining,
 * while those returning Column only build text to pass into them. Each bound value is added to
 * values next to the "?" it fills.
 */
package com.calvatro.db.jdbc;

import com.calvatro.db.jdbc.dialect.IDBDialect;
import com.calvatro.util.ArrayUtils;

import java.util.Arrays;

public class XQuery extends Query {

    /**
     * Supplies the database-specific text for ifnull, for date and character conversions, and for
     * ORDER BY terms.
     */
    protected IDBDialect dbDialect;

    public XQuery(IDBDialect dbDialect) {
        super();
        this.dbDialect = dbDialect;
    }

    /**
     * An Object[] of two or more elements becomes a list of placeholders: {1, 2, 3} with "in"
     * gives col in (?, ?, ?) and binds 1, 2, 3 in order. value must be non-null, and an array must
     * be a non-empty Object[]; otherwise getClass, the cast or array[0] throws.
     */
    public XQuery filter(Column col, String operator, Object value) {
        if (value.getClass().isArray()) {
            Object[] array = (Object[])value;
            if (array.length>1) {
                String[] paramPlaceHolders = new String[array.length];
                Arrays.fill(paramPlaceHolders, 0, paramPlaceHolders.length, "?");
                appendFilter(col+" "+operator+" ("+ ArrayUtils.join(paramPlaceHolders, ", ")+")");
                for (Object obj: array) {
                    values.add(obj);
                }
                return this;
            }
            // A one-element array is unwrapped into a single plain comparison such as col = ?.
            value = array[0];
        }
        appendFilter(col+" "+operator+" ?");
        values.add(value);
        return this;
    }

    public XQuery selectColumn(Column col, String alias) {
        return (XQuery)super.selectCustom(col+getColAlias(alias));
    }

    public XQuery havingColumn(Column col, String operator, Object value) {
        // The placeholder follows the operator with no space, as in sum(x) >?, and its value is
        // added to values just as a filter's is.
        super.havingCustom(col+" "+operator+"?");
        values.add(value);
        return this;
    }

    /**
     * Both fields are registered before their placeholders are embedded; the alias follows
     * getColAlias rules.
     */
    public XQuery ifnull(String field1, String field2, String alias) {
        addField(field1);
        addField(field2);
        return (XQuery)selectCustom(dbDialect.getIfnull(toPlaceHolder(field1), toPlaceHolder(field2))+getColAlias(alias));
    }

    public XQuery toDateYYMMDD(String field, String alias) {
        addField(field);
        return (XQuery) selectCustom(dbDialect.toDateYYMMDD(toPlaceHolder(field))+getColAlias(alias));
    }

    public XQuery toDateYYMMDDHHMISS(String field, String alias) {
        addField(field);
        return (XQuery) selectCustom(dbDialect.toDateYYMMDDHHMISS(toPlaceHolder(field))+getColAlias(alias));
    }

    public XQuery toCharYYMMDD(String field, String alias) {
        addField(field);
        return (XQuery) selectCustom(dbDialect.toCharYYMMDD(toPlaceHolder(field))+getColAlias(alias));
    }

    public XQuery toCharYYMMDDHHMISS(String field, String alias) {
        addField(field);
        return (XQuery) selectCustom(dbDialect.toCharYYMMDDHHMISS(toPlaceHolder(field))+getColAlias(alias));
    }

    /**
     * distinctx yields distinct(...) text through functionx, so it can nest inside another
     * function such as count.
     */
    public Column distinctx(String fieldName) {
        return functionx("distinct", fieldName);
    }

    public Column distinctx(Column col) {
        return functionx("distinct", col);
    }

    public Column countx(String fieldName) {
        return functionx("count", fieldName);
    }

    public Column countx(Column col) {
        return functionx("count", col);
    }

    public Column sumx(String fieldName) {
        return functionx("sum", fieldName);
    }

    public Column sumx(Column col) {
        return functionx("sum", col);
    }

    public Column maxx(String fieldName) {
        return functionx("max", fieldName);
    }

    public Column maxx(Column col) {
        return functionx("max", col);
    }

    public Column minx(String fieldName) {
        return functionx("min", fieldName);
    }

    public Column minx(Column col) {
        return functionx("min", col);
    }

    public Column avgx(String fieldName) {
        return functionx("avg", fieldName);
    }

    public Column avgx(Column col) {
        return functionx("avg", col);
    }

    /**
     * Unlike the String overload, this registers no field; the Column's text is wrapped unchanged.
     */
    public Column functionx(String function, Column col) {
        return new Column(function+"("+col+")");
    }

    /**
     * Registers the field first, so functionx("sum", "price") gives sum( + the field's placeholder
     * + ).
     */
    public Column functionx(String function, String fieldName) {
        addField(fieldName);
        return new Column(function+"("+toPlaceHolder(fieldName)+")");
    }

    public Column ifnull(String field1, String field2) {
        addField(field1);
        addField(field2);
        return new Column(dbDialect.getIfnull(toPlaceHolder(field1), toPlaceHolder(field2)));
    }

    /**
     * Column overloads pass their text through without addField; the mixed overloads register only
     * their String side.
     */
    public Column ifnull(Column col1, Column col2) {
        return new Column(dbDialect.getIfnull(col1.toString(), col2.toString()));
    }

    public Column ifnull(String field1, Column col2) {
        addField(field1);
        return new Column(dbDialect.getIfnull(toPlaceHolder(field1), col2.toString()));
    }

    public Column ifnull(Column col1, String field2) {
        addField(field2);
        return new Column(dbDialect.getIfnull(col1.toString(), toPlaceHolder(field2)));
    }

    public Column toDateYYMMDD(String field) {
        addField(field);
        return new Column(dbDialect.toDateYYMMDD(toPlaceHolder(field)));
    }

    public Column toDateYYMMDD(Column col) {
        return new Column(dbDialect.toDateYYMMDD(col.toString()));
    }

    public Column toDateYYMMDDHHMISS(String field) {
        addField(field);
        return new Column(dbDialect.toDateYYMMDDHHMISS(toPlaceHolder(field)));
    }

    public Column toDateYYMMDDHHMISS(Column col) {
        return new Column(dbDialect.toDateYYMMDDHHMISS(col.toString()));
    }

    public Column toCharYYMMDD(String field) {
        addField(field);
        return new Column(dbDialect.toCharYYMMDD(toPlaceHolder(field)));
    }

    public Column toCharYYMMDD(Column col) {
        return new Column(dbDialect.toCharYYMMDD(col.toString()));
    }

    public Column toCharYYMMDDHHMISS(String field) {
        addField(field);
        return new Column(dbDialect.toCharYYMMDDHHMISS(toPlaceHolder(field)));
    }

    public Column toCharYYMMDDHHMISS(Column col) {
        return new Column(dbDialect.toCharYYMMDDHHMISS(col.toString()));
    }

    /**
     * The only way shown to build a Column from arbitrary SQL text, because Column's constructor
     * is private to XQuery.
     */
    public Column column(String val) {
        return new Column(val);
    }

    /**
     * Column sorts go through the inherited sortCustom with the column's text, while the field
     * sorts below use the dialect's orderBy.
     */
    public XQuery asc(Column col) {
        return (XQuery)super.sortCustom(col.toString(), true);
    }

    public XQuery desc(Column col) {
        return (XQuery)super.sortCustom(col.toString(), false);
    }

    /**
     * Overrides the base field sort so the dialect formats the ORDER BY term; appendSortHead runs
     * before the term is appended to sorts.
     */
    @Override
    public Query asc(String fieldName) {
        addField(fieldName);
        appendSortHead();
        sorts.append(dbDialect.orderBy(toPlaceHolder(fieldName), true));
        return this;
    }

    @Override
    public Query desc(String fieldName) {
        addField(fieldName);
        appendSortHead();
        sorts.append(dbDialect.orderBy(toPlaceHolder(fieldName), false));
        return this;
    }

    /**
     * Returns "" for a null or empty alias, and otherwise a leading space plus the alias, so
     * count(id) with alias total becomes count(id) total.
     */
    protected String getColAlias(String alias) {
        if (alias==null || "".equals(alias)) {
            return "";
        }
        return " "+alias;
    }


    /**
     * Wraps SQL text; toString returns it unchanged, which is how Column values are concatenated
     * into query strings.
     */
    public static class Column {
        private String s;
        private Column(String s) {
            this.s = s;
        }
        @Override
        public String toString() {
            return s;
        }
    }

}
