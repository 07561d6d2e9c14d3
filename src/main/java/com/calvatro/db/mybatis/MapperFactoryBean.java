/*
 * Makes MyBatis mapper methods that carry provider annotations run dynamic SQL built from SqlNode
 * trees instead of the provider's SQL. setSqlSessionFactory makes sure the configuration's
 * interceptor chain holds a BaseMapperInterceptor. checkDaoConfig registers the TypeValue alias
 * and a MybatisTypeHandler, then scans the mapper interface's mapped statements. For each
 * statement whose provider class extends AbstractMapperProvider, it calls the provider method once
 * with the MappedStatement and swaps the returned node in as a DynamicSqlSource. Before each
 * provider call, the namespace property is written into the configuration variables.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Maps;
import com.calvatro.db.mybatis.interceptor.BaseMapperInterceptor;
import com.calvatro.db.mybatis.type.MybatisTypeHandler;
import com.calvatro.db.mybatis.type.TypeValue;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.value.ValueUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.annotations.DeleteProvider;
import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;
import org.apache.ibatis.builder.annotation.ProviderSqlSource;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.scripting.xmltags.SqlNode;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;

/**
 * 1.重写父类某些方法增加扩展性<br/>
 * 2.把mybatis类型为@UpdateProvider,@InsertProvider,@DeleteProvider,@SelectProvider的方法换成动态的，
 * 要求这些方法都带一个参数--MappedStatement,且返回值必须是SqlNode的子类
 */
public class MapperFactoryBean<T> extends org.mybatis.spring.mapper.MapperFactoryBean<T> {
    /**
     * Written to the configuration variable "namespace" before each provider method runs; a null
     * value is written as the empty string.
     */
    private String namespace;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public MapperFactoryBean() {
        //intentionally empty
    }

    public MapperFactoryBean(Class<T> mapperInterface) {
        super(mapperInterface);
    }

    @Override
    public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
        super.setSqlSessionFactory(sqlSessionFactory);
        // The chain is only scanned when getInterceptors returns non-null. If any interceptor is a
        // BaseMapperInterceptor (or a subclass), nothing is added, so several mapper beans sharing
        // one factory do not stack copies.
        if (sqlSessionFactory.getConfiguration().getInterceptors() != null) {
            boolean baseMapperInterceptorSettled = false;
            for (Interceptor interceptor : sqlSessionFactory.getConfiguration().getInterceptors()) {
                if (interceptor instanceof BaseMapperInterceptor) {
                    baseMapperInterceptorSettled = true;
                    break;
                }
            }
            if (!baseMapperInterceptorSettled) {
                sqlSessionFactory.getConfiguration().addInterceptor(new BaseMapperInterceptor());
            }
        }
    }

    /**
     * Holds one provider instance per provider class, built with the mapper interface as its
     * constructor argument, so a provider serving many statements of this bean is constructed
     * once.
     */
    private Map<Class<?>, Object> providerClassCache = Maps.newHashMap();//key:provider类的Class,value:该provider类的实例

    //标识是否注册了MybatisTypeHandler
    private volatile boolean mybatisTypeHandlerRegistered;

    @Override
    protected void checkDaoConfig() {
        // The superclass check runs first so the SqlSession is available before its configuration
        // is read.
        super.checkDaoConfig();
        Configuration configuration = getSqlSession().getConfiguration();
        if (!mybatisTypeHandlerRegistered) {
            //添加别名TypeValue
            this.mybatisTypeHandlerRegistered = true;
            configuration.getTypeAliasRegistry().registerAlias(TypeValue.class);
            MybatisTypeHandler typeHandler = new MybatisTypeHandler();
            // The handler is given the configuration before it is registered.
            typeHandler.setConfiguration(configuration);
            configuration.getTypeHandlerRegistry().register(typeHandler);
        }
        Class<?> objectType = this.getObjectType();
        if (objectType != null) {
            // getMethods includes inherited public methods; keying by simple name keeps only the
            // last method of an overloaded name in array order.
            Method[] methods = objectType.getMethods();
            Map<String, Method> methodMap = Maps.newHashMap();
            for (Method m : methods) {
                methodMap.put(m.getName(), m);
            }
            String objectTypeName = objectType.getCanonicalName();
            //遍历mappedStatements的副本，避免遍历过程中集合被修改
            List<Object> copyList = new ArrayList<>(configuration.getMappedStatements());
            for (Object object : copyList) {
                // Entries are read as plain objects and filtered by type, so anything in the
                // collection that is not a MappedStatement is skipped.
                if (object instanceof MappedStatement) {
                    MappedStatement ms = (MappedStatement) object;
                    // The trailing dot keeps matches exact: for mapper com.x.UserMapper,
                    // "com.x.UserMapper.insert" matches but "com.x.UserMapperExt.insert" does not.
                    if (ms.getId().startsWith(objectTypeName + ".")) {
                        // Once rewritten, a statement holds a DynamicSqlSource, so a statement
                        // reached again is not rebuilt.
                        if (ms.getSqlSource() instanceof ProviderSqlSource) {
                            //此映射语句是ProviderSqlSource类型
                            String methodName = ms.getId().substring(ms.getId().lastIndexOf(".") + 1);
                            Method m = methodMap.get(methodName);
                            //(判断方法是否有注解,如果有注解,则返回type()类)
                            Class<?> providerClass = getProviderClass(m);
                            // Provider classes that do not extend AbstractMapperProvider keep
                            // their original ProviderSqlSource.
                            if (providerClass != null && AbstractMapperProvider.class.isAssignableFrom(providerClass)) {
                                //判断providerClass是否是AbstractMapperProvider的子类
                                try {
                                    // The provider needs a public method with the mapper method's
                                    // name taking one MappedStatement; if it is absent, the
                                    // resulting exception is rethrown below and the check fails.
                                    Method providerMethod = providerClass.getMethod(methodName, MappedStatement.class);
                                    Class<?> returnType = providerMethod.getReturnType();
                                    // A return type that is not a SqlNode leaves the statement
                                    // unchanged without error.
                                    if (SqlNode.class.isAssignableFrom(returnType)) {//判断返回值类型是不是SqlNode子类
                                        Object provideInst = providerClassCache.get(providerClass);
                                        if (provideInst == null) {
                                            // The provider class must have a public constructor
                                            // taking a Class; it receives the mapper interface.
                                            provideInst = providerClass.getConstructor(Class.class).newInstance(objectType);
                                            providerClassCache.put(providerClass, provideInst);
                                        }
                                        // The variables are created if absent so setProperty has a
                                        // target; they belong to the whole configuration, so each
                                        // bean overwrites "namespace" before its own providers
                                        // run.
                                        Properties variables = ms.getConfiguration().getVariables();
                                        if (variables == null) {
                                            variables = new Properties();
                                            ms.getConfiguration().setVariables(variables);
                                        }

                                        variables.setProperty("namespace", ValueUtils.ifNull(namespace, ""));
                                        // The provider runs only here, at startup; the returned
                                        // node is evaluated against the parameter on every
                                        // execution through the DynamicSqlSource.
                                        SqlNode sqlNode = (SqlNode) providerMethod.invoke(provideInst, ms);
                                        DynamicSqlSource dynamicSqlSource = new DynamicSqlSource(ms.getConfiguration(), sqlNode);
                                        setSqlSource(ms, dynamicSqlSource);
                                    }
                                } catch (Exception e) {
                                    // Any reflective or provider failure is passed to
                                    // ExceptionUtils.wrap2Runtime and thrown, aborting
                                    // configuration of this bean.
                                    throw ExceptionUtils.wrap2Runtime(e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the sqlSource field by reflection through MyBatis MetaObject; protected so subclasses
     * can change how the source is installed.
     */
    protected void setSqlSource(MappedStatement ms, SqlSource sqlSource) {
        MetaObject msObject = SystemMetaObject.forObject(ms);
        msObject.setValue("sqlSource", sqlSource);
    }

    /**
     * Checks Insert, Update, Select, then Delete annotations and returns the first type found;
     * null means the statement is left alone.
     */
    private Class<?> getProviderClass(Method m) {
        InsertProvider insertProvider = m.getAnnotation(InsertProvider.class);
        if (insertProvider != null) {
            return insertProvider.type();
        }
        UpdateProvider updateProvider = m.getAnnotation(UpdateProvider.class);
        if (updateProvider != null) {
            return updateProvider.type();
        }
        SelectProvider selectProvider = m.getAnnotation(SelectProvider.class);
        if (selectProvider != null) {
            return selectProvider.type();
        }
        DeleteProvider deleteProvider = m.getAnnotation(DeleteProvider.class);
        if (deleteProvider != null) {
            return deleteProvider.type();
        }
        return null;
    }
}
