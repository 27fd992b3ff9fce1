/*
 * Unit tests for the monthly plan service, run with Mockito mocks in place of the plan, department
 * and user mappers, so no database is touched. Each test starts from an admin user context with
 * user id 1 and department 10, set before the test and cleared after it. Creation is checked for
 * the status and creator it fills in. Update and delete are checked to refuse plans that have left
 * the not-started state.
 */
package com.dradatro.training.module.training.service;

import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.training.dto.MonthlyPlanDTO;
import com.dradatro.training.module.training.entity.MonthlyPlan;
import com.dradatro.training.module.training.mapper.MonthlyPlanMapper;
import com.dradatro.training.module.training.service.impl.MonthlyPlanServiceImpl;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
@DisplayName("MonthlyPlanServiceImpl 测试")
class MonthlyPlanServiceImplTest {

    /**
     * Only the plan mapper is stubbed; the department and user mappers are injected so the service
     * can be built, and here they return Mockito defaults.
     */
    @Mock
    private MonthlyPlanMapper monthlyPlanMapper;
    @Mock
    private DepartmentMapper departmentMapper;
    @Mock
    private UserMapper userMapper;

    @InjectMocks
    private MonthlyPlanServiceImpl monthlyPlanService;

    @BeforeEach
    void setUp() {
        // Points the service's baseMapper field at the same mock, so that calls made through
        // baseMapper hit the stubs below rather than a null field.
        ReflectionTestUtils.setField(monthlyPlanService, "baseMapper", monthlyPlanMapper);
        // Admin user 1 in department 10; createMonthlyPlan_ShouldSetDefaults relies on user id 1
        // to check the creator.
        UserContext context = new UserContext();
        context.setUserId(1L);
        context.setRole("ADMIN");
        context.setDepartmentId(10L);
        UserContextHolder.setContext(context);
    }

    @AfterEach
    void tearDown() {
        // Clears the holder so one test's context cannot carry over into the next test.
        UserContextHolder.clearContext();
    }

    @Test
    @DisplayName("创建月度计划：应设置默认状态")
    void createMonthlyPlan_ShouldSetDefaults() {
        MonthlyPlanDTO dto = new MonthlyPlanDTO();
        dto.setPlanName("6月Java培训");
        dto.setPlanMonth("2026-06");
        dto.setTrainingTheme("Java进阶");
        dto.setTrainingForm(0);
        dto.setPurpose("提升能力");
        dto.setTrainingYearMonth("2026-06");
        dto.setTraineeCount(20);
        dto.setSessionCount(3);
        dto.setExecuteDepartmentId(1L);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L));

        // Stands in for the database assigning a key: the stub writes id 400 onto the entity
        // passed in, and the test expects createMonthlyPlan to return that same id.
        when(monthlyPlanMapper.insert(any(MonthlyPlan.class))).thenAnswer(inv -> {
            MonthlyPlan p = inv.getArgument(0);
            p.setId(400L);
            return 1;
        });

        Long id = monthlyPlanService.createMonthlyPlan(dto);

        assertThat(id).isEqualTo(400L);
        // The DTO sets neither status nor creator, so NOT_STARTED and creator 1 must come from the
        // service itself, the creator being taken from the context user.
        verify(monthlyPlanMapper).insert(argThat(plan ->
                plan.getStatus() == PlanStatus.NOT_STARTED &&
                plan.getCreatorId().equals(1L)
        ));
    }

    @Test
    @DisplayName("更新月度计划：非未开始状态应抛异常")
    void updateMonthlyPlan_NotNotStarted_ShouldThrow() {
        // IN_PROGRESS is used as one example of a plan that is no longer not started.
        MonthlyPlan plan = new MonthlyPlan();
        plan.setId(1L);
        plan.setStatus(PlanStatus.IN_PROGRESS);
        when(monthlyPlanMapper.selectById(1L)).thenReturn(plan);

        // Only the id is set, so the status check has to reject the update before any other DTO
        // field matters.
        MonthlyPlanDTO dto = new MonthlyPlanDTO();
        dto.setId(1L);

        assertThatThrownBy(() -> monthlyPlanService.updateMonthlyPlan(dto))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("仅未开始状态的月度计划可编辑");
    }

    @Test
    @DisplayName("删除月度计划：非未开始状态应抛异常")
    void deleteMonthlyPlan_NotNotStarted_ShouldThrow() {
        // ENDED is used as a second example of a not-started check, this time on delete.
        MonthlyPlan plan = new MonthlyPlan();
        plan.setId(1L);
        plan.setStatus(PlanStatus.ENDED);
        when(monthlyPlanMapper.selectById(1L)).thenReturn(plan);

        assertThatThrownBy(() -> monthlyPlanService.deleteMonthlyPlan(1L))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("仅未开始状态的月度计划可删除");
    }
}
