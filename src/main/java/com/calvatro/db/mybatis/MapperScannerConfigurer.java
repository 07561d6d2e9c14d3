/*
 * Extends the MyBatis-Spring mapper scanner so that mappers bound to this scanner's session
 * factory are built by this package's MapperFactoryBean and can be given a namespace. The two
 * setters pass the factory name or instance to the parent and also keep a local copy.
 * postProcessBeanDefinitionRegistry first lets the parent register the mapper definitions. It then
 * walks every definition in the registry and rewrites the ones that match.
 */
package com.calvatro.db.mybatis;

import com.calvatro.util.value.ValueUtils;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.util.StringUtils;

public class MapperScannerConfigurer extends org.mybatis.spring.mapper.MapperScannerConfigurer {
    /**
     * 分库名称<br>
     * 该值是选填代表在mapper scanner factory对应分库名空间
     */
    private String namespace;

    /**
     * 获取 namespace
     *
     * @return namespace
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * 设置 namespace
     *
     * @param namespace namespace
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Local copies, because the loop in postProcessBeanDefinitionRegistry compares each mapper's
     * sqlSessionFactory property against them.
     */
    private String sqlSessionFactoryBeanName;
    private SqlSessionFactory sqlSessionFactory;

    @Deprecated
    @Override
    public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
        super.setSqlSessionFactory(sqlSessionFactory);
        this.sqlSessionFactory = sqlSessionFactory;
    }

    @Override
    public void setSqlSessionFactoryBeanName(String sqlSessionFactoryName) {
        super.setSqlSessionFactoryBeanName(sqlSessionFactoryName);
        this.sqlSessionFactoryBeanName = sqlSessionFactoryName;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        // This must run first, because the parent's scan creates the MapperFactoryBean definitions
        // that the loop below looks for.
        super.postProcessBeanDefinitionRegistry(registry);
        String[] names = registry.getBeanDefinitionNames();
        for (String name : names) {
            BeanDefinition definition = registry.getBeanDefinition(name);
            // Only generic definitions that have a class name are examined, since the class is
            // later swapped through GenericBeanDefinition.setBeanClass.
            if (definition instanceof GenericBeanDefinition && StringUtils.hasText(definition.getBeanClassName())) {
                if (definition.getBeanClassName().equals("org.mybatis.spring.mapper.MapperFactoryBean")) {
                    Object sqlFactoryValue = definition.getPropertyValues().get("sqlSessionFactory");
                    if (sqlFactoryValue != null) {
                        if (sqlFactoryValue instanceof RuntimeBeanReference) {
                            // A bean reference is reduced to its bean name so it can be compared
                            // with sqlSessionFactoryBeanName; for example, a reference to factoryA
                            // matches when factoryA was set here.
                            sqlFactoryValue = ((RuntimeBeanReference) sqlFactoryValue).getBeanName();
                        }
                        // Only mappers wired to this scanner's factory are switched, so
                        // definitions made by other scanners in the same registry keep their
                        // class.
                        if (sqlFactoryValue.equals(sqlSessionFactoryBeanName)
                                || sqlFactoryValue.equals(sqlSessionFactory)) {
                            ((GenericBeanDefinition) definition).setBeanClass(MapperFactoryBean.class);
                            if (namespace != null) {
                                definition.getPropertyValues().addPropertyValue("namespace",
                                        ValueUtils.ifNull(namespace, ""));
                            }
                        }
                    }
                }
            }
        }
    }
}
