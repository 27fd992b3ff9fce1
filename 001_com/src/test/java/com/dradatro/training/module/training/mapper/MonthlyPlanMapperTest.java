/*
 * Checks by reflection alone, with no Spring context or database, that the monthly plan mapper
 * interface is assignable to MyBatis-Plus BaseMapper and that getAnnotation finds the MyBatis
 * Mapper annotation on it.
 */
package com.dradatro.training.module.training.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

@DisplayName("MonthlyPlanMapper 接口测试")
class MonthlyPlanMapperTest {

    @Test
    @DisplayName("应继承 BaseMapper<MonthlyPlan>")
    void inheritance_ShouldExtendBaseMapper() {
        assertThat(BaseMapper.class).isAssignableFrom(MonthlyPlanMapper.class);
    }

    @Test
    @DisplayName("应有 @Mapper 注解")
    void annotation_ShouldHaveMapper() {
        assertThat(MonthlyPlanMapper.class.getAnnotation(Mapper.class)).isNotNull();
    }
}
