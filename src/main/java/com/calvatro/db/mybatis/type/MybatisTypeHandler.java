/*
 * Binds a TypeValue parameter by resolving its type string through the alias registry and passing
 * its value to the handler registered for that class. Reading a column always yields null.
 */
package com.calvatro.db.mybatis.type;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

public class MybatisTypeHandler extends BaseTypeHandler<TypeValue> {

    public void setNonNullParameter(PreparedStatement preparedStatement, int i, TypeValue t, JdbcType jdbcType) throws SQLException {
        // A null TypeValue or a null inner value is written as SQL NULL instead of being passed to
        // another handler.
        if (t != null && t.getValue() != null) {
            Class innerType = super.configuration.getTypeAliasRegistry().resolveAlias(t.getType());
            TypeHandler handler = super.configuration.getTypeHandlerRegistry().getTypeHandler(innerType);
            handler.setParameter(preparedStatement, i, t.getValue(), jdbcType);
        } else {
            // With no JDBC type on the mapping, the configuration's type for null is used.
            preparedStatement.setNull(i, (jdbcType != null ? jdbcType : super.configuration.getJdbcTypeForNull()).TYPE_CODE);
        }

    }

    /**
     * All three result getters return null, so reading columns through this handler never produces
     * a TypeValue.
     */
    public TypeValue getNullableResult(ResultSet resultSet, String s) throws SQLException {
        return null;
    }

    public TypeValue getNullableResult(ResultSet resultSet, int i) throws SQLException {
        return null;
    }

    public TypeValue getNullableResult(CallableStatement callableStatement, int i) throws SQLException {
        return null;
    }
}
