/*
 * MyBatis plugin that runs just before parameters are bound to a SELECT statement. It swaps each
 * parameter mapping's type handler for a wrapper that escapes String values with an ESAPI SQL
 * codec and then delegates to the original handler. The mapped statement and bound SQL are read
 * from private fields of the parameter handler by reflection, so the handler's concrete class must
 * declare fields named mappedStatement and boundSql, or getDeclaredField throws. Other command
 * types and non-String values pass through unchanged.
 */
package com.calvatro.db.mybatis.interceptor;

import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.MySQLCodec;

/**
 * Only setParameters(PreparedStatement) on ParameterHandler is intercepted; other methods on
 * wrapped objects go straight through.
 */
@Intercepts({@Signature(type = ParameterHandler.class, method = "setParameters", args = PreparedStatement.class)})
public class MybatisQueryFixInterceptor implements Interceptor {
    // The default codec uses ANSI mode, which turns a single quote into two, so O'Brien is bound
    // as O''Brien. setEsapiCodec replaces the codec for every later call.
    private Codec esapiCodec = new MySQLCodec(MySQLCodec.Mode.ANSI);

    public void setEsapiCodec(Codec esapiCodec) {
        this.esapiCodec = esapiCodec;
    }

    public Object intercept(Invocation invocation) throws Throwable {
        if (invocation.getTarget() instanceof ParameterHandler) {
            ParameterHandler handler = (ParameterHandler) invocation.getTarget();
            Field mappedStatementField = handler.getClass().getDeclaredField("mappedStatement");
            mappedStatementField.setAccessible(true);
            MappedStatement ms = (MappedStatement) mappedStatementField.get(handler);
            if (ms.getSqlCommandType() == SqlCommandType.SELECT) {
                Field boundSqlField = handler.getClass().getDeclaredField("boundSql");
                boundSqlField.setAccessible(true);
                BoundSql boundSql = (BoundSql) boundSqlField.get(handler);

                for (ParameterMapping mapping : boundSql.getParameterMappings()) {
                    TypeHandler typeHandler = mapping.getTypeHandler();
                    // Mappings come from the statement's bound SQL and may be met again on later
                    // calls. This check keeps an already wrapped handler from being wrapped a
                    // second time, which would escape each string twice.
                    if (typeHandler != null && typeHandler instanceof TypeHandlerWrapper) {
                        // already wrapped
                    } else {
                        Field typeHandlerField = mapping.getClass().getDeclaredField("typeHandler");
                        typeHandlerField.setAccessible(true);
                        // The typeHandler field is written by reflection, so the change stays on
                        // that mapping object after this call.
                        typeHandlerField.set(mapping, new TypeHandlerWrapper(mapping.getTypeHandler(), this.esapiCodec));
                    }
                }
            }
        }

        return invocation.proceed();
    }

    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    // No properties are read; the codec can only be changed through setEsapiCodec.
    public void setProperties(Properties properties) {
    }

    // Decorator around a type handler in which only setParameter changes behaviour; the three
    // getResult methods forward untouched, so reading results is unaffected.
    private static class TypeHandlerWrapper<T> implements TypeHandler<T> {
        private TypeHandler<T> target;
        private Codec codec;

        public TypeHandlerWrapper(TypeHandler<T> target, Codec codec) {
            this.target = target;
            this.codec = codec;
        }

        @Override
        public void setParameter(PreparedStatement ps, int i, T parameter, JdbcType jdbcType) throws SQLException {
            if (parameter instanceof String) {
                String value = (String) parameter;
                value = ESAPI.encoder().encodeForSQL(this.codec, value);
                this.target.setParameter(ps, i, (T) value, jdbcType);
            } else {
                this.target.setParameter(ps, i, parameter, jdbcType);
            }

        }

        @Override
        public T getResult(ResultSet rs, String columnName) throws SQLException {
            return this.target.getResult(rs, columnName);
        }

        @Override
        public T getResult(ResultSet rs, int columnIndex) throws SQLException {
            return this.target.getResult(rs, columnIndex);
        }

        @Override
        public T getResult(CallableStatement cs, int columnIndex) throws SQLException {
            return this.target.getResult(cs, columnIndex);
        }
    }
}
