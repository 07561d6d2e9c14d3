/*
 * Builds a parameterized SQL fragment as an ordered list of parts, each either literal SQL text or
 * a bound argument. getSql joins the parts, emitting "?" for every argument, and getArgs collects
 * the argument values in the same order, so placeholders and values line up. The list is created
 * on first append.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.util.value.ValueUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlValue {
    /**
     * Null until the first part is added; the getters treat null as empty.
     */
    private List<Part> list;

    /**
     * Builds a detached part for later use with add or replace.
     */
    public static Part sqlPart(Object sql) {
        return new Part(sql, false);
    }

    public static Part argPart(Object sql) {
        return new Part(sql, true);
    }

    /**
     * 将完整sql返回
     *
     * @return
     */
    public String getSql() {
        // With no parts the SQL is "". Example: sql("a = ").arg(5).sql(" and b = ").arg("x") gives
        // "a = ? and b = ?" with args [5, "x"].
        if (list == null) {
            return "";
        }
        StringBuilder sql = new StringBuilder();
        for (Part part : list) {
            sql.append(part.isArg ? "?" : part.getSql());
        }
        return sql.toString();
    }

    /**
     * 返回参数值（包含在出现在sql中以?代表)
     *
     * @return
     */
    public List<Object> getArgs() {
        List<Object> args = Lists.newArrayList();
        // Goes through getList so a never-filled value yields an empty list.
        for (Part part : getList()) {
            if (part.isArg) {
                args.add(part.getSql());
            }
        }
        return args;
    }

    public SqlValue sql(Object sql) {
        prepareList();
        list.add(new Part(sql, false));
        return this;
    }

    public SqlValue arg(Object sql) {
        prepareList();
        list.add(new Part(sql, true));
        return this;
    }

    SqlValue add(Part part) {
        prepareList();
        list.add(part);
        return this;
    }

    SqlValue replace(Part oldOne, Part newOne) {
        // oldOne must be in the list; Part does not override equals, so it is found by identity,
        // and an absent part gives index -1, which makes set throw.
        list.set(list.indexOf(oldOne), newOne);
        return this;
    }

    private void prepareList() {
        if (list == null) {
            list = new ArrayList<SqlValue.Part>(2);
        }
    }

    public List<Part> getList() {
        // When parts exist, the list itself is returned, so callers see later additions.
        return ValueUtils.ifNull(list, Collections.<SqlValue.Part>emptyList());
    }

    public static class Part {
        private Object sql;
        /**
         * True: the value is bound as a "?" argument; false: it is written into the SQL text.
         */
        private boolean isArg;

        protected Part(Object sql, boolean isArg) {
            this.sql = sql;
            this.isArg = isArg;
        }

        void setSql(Object sql) {
            this.sql = sql;
        }

        public Object getSql() {
            return sql;
        }

        public boolean isArg() {
            return isArg;
        }
    }
}
