/*
 * Extends PageHelper's PageInterceptor for Executor.query calls and adds bounds checking. The
 * constructors pass properties to the parent: when the big-data count limit is on, a custom
 * dialect class and a list of ignored tables; otherwise a default max table count. Each query
 * consults the thread-bound Page from PageHelper. Without one, the query proceeds untouched. With
 * one, page number and size are checked against maxPage and maxLimit before the parent does the
 * paging. The invocation is parked in OdyPageDialectHelper for the duration of the parent call and
 * removed in finally, so it never carries over to a later query on the same thread.
 */
package com.calvatro.db.mybatis.interceptor;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInterceptor;

import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Intercepts({@Signature(type = Executor.class, method = "query",
		args = {MappedStatement.class, Object.class, RowBounds.class,
		ResultHandler.class})})
public class MybatisPageInterceptor extends PageInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(MybatisPageInterceptor.class);

    private int maxPage = 100000;

	private int maxLimit = 100000000;

    public MybatisPageInterceptor() {
        // Defaults to the count limit switched on, with 200000 as the default max table count.
        this(true, 200000L);
    }

    public MybatisPageInterceptor(boolean openBigDataCountLimit, Long defaultMaxTableCount) {
        Properties properties = new Properties();
        if (openBigDataCountLimit) {
            // The dialect and ignoreTables are set only when the limit is on; how they are
            // interpreted is left to the parent and the dialect class.
            properties.setProperty("dialect", OdyPageDialectHelper.class.getName());
            properties.setProperty("ignoreTables", "code,page_info,area");
        }
        if (defaultMaxTableCount != null) {
            properties.setProperty("defaultMaxTableCount", defaultMaxTableCount.toString());
        }
        super.setProperties(properties);
    }

	/**
	 * 设置最大页数
	 */
	public void setMaxPage(int maxPage) {
		this.maxPage = maxPage;
	}
	
	/**
	 * 设置最大条数
	 */
	public void setMaxLimit(int maxLimit) {
		this.maxLimit = maxLimit;
	}
	
	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		// The stack dump is gated on trace but written at debug level, so it appears only when
		// trace is enabled.
		if(logger.isTraceEnabled()) {
			printThreadStackTrace();
		}

		Page<?> page = PageHelper.getLocalPage();
		if (page == null)
			return invocation.proceed();

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("page num-----" + page.getPageNum() + "--page size--" + page.getPageSize());
	        }

			OdyPageDialectHelper.setInvocation(invocation);

			// A page with pageSizeZero set to true skips both checks. The bounds are inclusive:
			// with the default, pageNum 100000 passes and 100001 is rejected.
			if (page.getPageSizeZero() == null || !page.getPageSizeZero()) {
				if (page.getPageNum() < 0 || page.getPageNum() > maxPage) {
					// The Page is cleared before throwing so the rejected paging does not stay
					// bound to the thread and apply to its next query.
					PageHelper.clearPage();
					logger.error("Page num {} is incorrect. Can only be greater than or equal to 0 or less than {}", page.getPageNum(), maxPage);
					throw new IllegalArgumentException("Page num " + page.getPageNum() + " is incorrect");
				}

				if (page.getPageSize() < 0 || page.getPageSize() > maxLimit) {
					PageHelper.clearPage();
					logger.error("Page szie {} is incorrect. Can only be greater than or equal to 0 or less than {}", page.getPageSize(), maxLimit);
					throw new IllegalArgumentException("Page size " + page.getPageSize() + " is incorrect");
				}
			}
				
			return super.intercept(invocation);
		} finally {
			OdyPageDialectHelper.removeInvocation();
		}
	}

	private void printThreadStackTrace() {
		StringBuilder buff = new StringBuilder();
		for(StackTraceElement ele : Thread.currentThread().getStackTrace()) {
			buff.append("at ").append(ele.toString()).append("\n");
		}
		logger.debug("<===>StackTrace\n" + buff.toString());
	}
}
