/*
 * Smoke-tests every MyBatis-Plus mapper bean against the database schema. It runs selectCount on
 * each mapper, then invokes each of the mapper's own methods with placeholder arguments. The test
 * is transactional, so anything those calls write is rolled back at the end.
 */
package com.dradatro.training.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradatro.training.support.ApiTestSupport;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;

@DisplayName("每个 Mapper 的查询与表结构一致")
class MapperSchemaTest extends ApiTestSupport {

    @Autowired
    private Map<String, BaseMapper<?>> mappers;

    @Test
    @Transactional
    @DisplayName("每个 Mapper 的 selectCount 与其自定义查询都能在 MariaDB 上执行")
    void everyMapperQueryRuns() throws Exception {
        // The map, keyed by bean name, collects every BaseMapper bean; the floor of 37 catches
        // mappers dropping out of the scan.
        assertThat(mappers).hasSizeGreaterThanOrEqualTo(37);
        for (BaseMapper<?> mapper : mappers.values()) {
            assertThat(mapper.selectCount(null)).isNotNull();
            // Only interfaces extending BaseMapper are scanned; their declared methods are the
            // mapper's custom queries.
            for (Class<?> type : AopUtils.getTargetClass(mapper).getInterfaces()) {
                if (!BaseMapper.class.isAssignableFrom(type)) {
                    continue;
                }
                for (Method method : type.getDeclaredMethods()) {
                    Object[] args = new Object[method.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> param = method.getParameterTypes()[i];
                        // Placeholders by parameter type: Long gets 0L, int gets 0, String gets
                        // "0", and any other type gets page 1 of size 10. For example, a method
                        // taking (Long, Page) runs as (0L, page 1 size 10).
                        args[i] = param == Long.class ? 0L : param == int.class ? 0 : param == String.class ? "0" : new Page<>(1, 10);
                    }
                    try {
                        method.invoke(mapper, args);
                    } catch (IllegalArgumentException e) {
                        throw new AssertionError(method.toString(), e);
                    }
                }
            }
        }
    }
}
