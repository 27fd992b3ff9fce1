/*
 * Unit-tests the annual plan service with Mockito mocks for all four mappers and a user context
 * set for each test, so no database or Spring context is involved. Each test stubs only the mapper
 * calls its path needs. It then checks the returned value, the entity passed to insert, or the
 * message of the business exception. The context is set before every test and cleared after it, so
 * a role or user id never carries over between tests.
 */
package com.dradatro.training.module.training.service;

import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.DemandStatus;
import com.dradatro.training.common.enums.PlanSourceType;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.enums.TrainingForm;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.training.dto.AnnualPlanDTO;
import com.dradatro.training.module.training.dto.BatchGenerateAnnualPlanDTO;
import com.dradatro.training.module.training.entity.AnnualPlan;
import com.dradatro.training.module.training.entity.TrainingDemand;
import com.dradatro.training.module.training.mapper.AnnualPlanMapper;
import com.dradatro.training.module.training.mapper.TrainingDemandMapper;
import com.dradatro.training.module.training.service.impl.AnnualPlanServiceImpl;
import com.dradatro.training.module.training.vo.AnnualPlanVO;

import java.time.LocalDate;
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
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

@ExtendWith(MockitoExtension.class)
@DisplayName("AnnualPlanServiceImpl 测试")
class AnnualPlanServiceImplTest {

    @Mock
    private AnnualPlanMapper annualPlanMapper;

    @Mock
    private TrainingDemandMapper trainingDemandMapper;

    /**
     * The department and user mappers are never stubbed here. They exist so the service can be
     * built, and any call on them returns Mockito defaults.
     */
    @Mock
    private DepartmentMapper departmentMapper;

    @Mock
    private UserMapper userMapper;

    /**
     * Mockito builds this from the mocks above, and setUp also writes the annualPlanMapper mock
     * into its baseMapper field.
     */
    @InjectMocks
    private AnnualPlanServiceImpl annualPlanService;

    @BeforeEach
    void setUp() {
        // Points the service's field named baseMapper at the same mock, so stubs on
        // annualPlanMapper apply whether the service calls through that field or through its
        // injected mapper.
        ReflectionTestUtils.setField(annualPlanService, "baseMapper", annualPlanMapper);
        // The default caller is user 1 with role ADMIN in department 10.
        // createAnnualPlan_ShouldSetDefaults expects creatorId 1 from this context, and the batch
        // tests need the ADMIN role to get past the role check.
        UserContext context = new UserContext();
        context.setUserId(1L);
        context.setRole("ADMIN");
        context.setDepartmentId(10L);
        UserContextHolder.setContext(context);
    }

    @AfterEach
    void tearDown() {
        // Clearing after each test keeps one test's user, such as the LECTURER in the forbidden
        // test, from reaching the next test.
        UserContextHolder.clearContext();
    }

    @Test
    @DisplayName("创建年度计划：应设置默认状态和来源")
    void createAnnualPlan_ShouldSetDefaults() {
        AnnualPlanDTO dto = new AnnualPlanDTO();
        dto.setPlanName("2026年度Java培训");
        dto.setPlanYear(2026);
        dto.setTrainingTheme("Java生态");
        dto.setTrainingForm(0);
        dto.setPurpose("提升能力");
        dto.setTrainingYearMonth("2026-06");
        dto.setTraineeCount(50);
        dto.setSessionCount(10);
        dto.setExecuteDepartmentId(1L);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L, 4L));

        // Mimics a database-generated key by writing 200 onto the entity passed to insert. The
        // service returning 200 shows it reads the id back from that entity after inserting.
        when(annualPlanMapper.insert(any(AnnualPlan.class))).thenAnswer(inv -> {
            AnnualPlan p = inv.getArgument(0);
            p.setId(200L);
            return 1;
        });

        Long id = annualPlanService.createAnnualPlan(dto);

        assertThat(id).isEqualTo(200L);

        // The DTO sets no status, source or creator, so the service must fill in all three:
        // NOT_STARTED, MANUAL and the context's user id 1.
        verify(annualPlanMapper).insert(argThat(p -> p.getStatus() == PlanStatus.NOT_STARTED
                && p.getSourceType() == PlanSourceType.MANUAL
                && p.getCreatorId().equals(1L)));
    }

    @Test
    @DisplayName("更新年度计划：非未开始状态应抛异常")
    void updateAnnualPlan_NotNotStarted_ShouldThrow() {
        AnnualPlan plan = new AnnualPlan();
        plan.setId(1L);
        plan.setStatus(PlanStatus.IN_PROGRESS);

        when(annualPlanMapper.selectById(1L)).thenReturn(plan);

        // The DTO carries only the id, so the rejection can only come from the stored plan's
        // IN_PROGRESS status.
        AnnualPlanDTO dto = new AnnualPlanDTO();
        dto.setId(1L);

        assertThatThrownBy(() -> annualPlanService.updateAnnualPlan(dto))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("仅未开始状态的年度计划可编辑");
    }

    @Test
    @DisplayName("删除年度计划：非未开始状态应抛异常")
    void deleteAnnualPlan_NotNotStarted_ShouldThrow() {
        AnnualPlan plan = new AnnualPlan();
        plan.setId(1L);
        // ENDED is another state past NOT_STARTED, and delete must refuse it just as update
        // refuses IN_PROGRESS.
        plan.setStatus(PlanStatus.ENDED);

        when(annualPlanMapper.selectById(1L)).thenReturn(plan);

        assertThatThrownBy(() -> annualPlanService.deleteAnnualPlan(1L))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("仅未开始状态的年度计划可删除");
    }

    @Test
    @DisplayName("批量生成：非 ADMIN 应抛 FORBIDDEN")
    void batchGenerate_NotAdmin_ShouldThrowForbidden() {
        // Replaces the ADMIN context from setUp with a LECTURER one. No mapper is stubbed, so the
        // expected message has to come from the role check.
        UserContext context = new UserContext();
        context.setUserId(2L);
        context.setRole("LECTURER");
        UserContextHolder.setContext(context);

        BatchGenerateAnnualPlanDTO dto = new BatchGenerateAnnualPlanDTO();
        dto.setDemandIds(List.of(1L));

        assertThatThrownBy(() -> annualPlanService.batchGenerateFromDemands(dto))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("仅管理员可批量生成年度计划");
    }

    @Test
    @DisplayName("批量生成：包含未审批通过的需求应抛异常")
    void batchGenerate_WithUnapprovedDemand_ShouldThrow() {
        TrainingDemand demand = new TrainingDemand();
        demand.setId(1L);
        demand.setStatus(DemandStatus.DRAFT);
        demand.setTitle("未发布需求");

        // The stub matches only an argument equal to List.of(1L), so the service must pass the
        // demand ids as given. A DRAFT demand in the result must stop generation.
        when(trainingDemandMapper.selectBatchIds(List.of(1L))).thenReturn(List.of(demand));

        BatchGenerateAnnualPlanDTO dto = new BatchGenerateAnnualPlanDTO();
        dto.setDemandIds(List.of(1L));
        dto.setPlanYear(2026);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L));

        assertThatThrownBy(() -> annualPlanService.batchGenerateFromDemands(dto))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("状态不是已通过");
    }

    @Test
    @DisplayName("批量生成：正常场景应返回生成的计划ID列表")
    void batchGenerate_Normal_ShouldReturnIds() {
        // Two APPROVED demands with different forms, dates, sizes and departments, so each one
        // passes the status check and yields one plan.
        TrainingDemand d1 = new TrainingDemand();
        d1.setId(10L);
        d1.setTitle("需求A");
        d1.setStatus(DemandStatus.APPROVED);
        d1.setTrainingForm(TrainingForm.ONLINE);
        d1.setPurpose("测试A");
        d1.setEstimatedTime(LocalDate.of(2026, 6, 15));
        d1.setTraineeCount(10);
        d1.setSessionCount(2);
        d1.setDepartmentId(1L);

        TrainingDemand d2 = new TrainingDemand();
        d2.setId(11L);
        d2.setTitle("需求B");
        d2.setStatus(DemandStatus.APPROVED);
        d2.setTrainingForm(TrainingForm.OFFLINE);
        d2.setPurpose("测试B");
        d2.setEstimatedTime(LocalDate.of(2026, 7, 20));
        d2.setTraineeCount(20);
        d2.setSessionCount(3);
        d2.setDepartmentId(2L);

        when(trainingDemandMapper.selectBatchIds(List.of(10L, 11L))).thenReturn(List.of(d1, d2));
        // An entity that arrives with a null id gets 300, and one that already has an id gets that
        // id plus 1. Fresh entities would therefore each get 300, and the test checks only how
        // many ids come back.
        when(annualPlanMapper.insert(any(AnnualPlan.class))).thenAnswer(inv -> {
            AnnualPlan p = inv.getArgument(0);
            p.setId(p.getId() == null ? 300L : p.getId() + 1L);
            return 1;
        });

        BatchGenerateAnnualPlanDTO dto = new BatchGenerateAnnualPlanDTO();
        dto.setDemandIds(List.of(10L, 11L));
        dto.setPlanNamePrefix("年度计划");
        dto.setPlanYear(2026);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L, 4L));

        List<Long> ids = annualPlanService.batchGenerateFromDemands(dto);

        // Two demands must give two ids and exactly two insert calls, one for each demand.
        assertThat(ids).hasSize(2);
        verify(annualPlanMapper, times(2)).insert(any(AnnualPlan.class));
    }

    @Test
    @DisplayName("详情查询：应包含来源需求标题")
    void getAnnualPlanDetail_WithSourceDemand_ShouldContainTitle() {
        AnnualPlan plan = new AnnualPlan();
        plan.setId(1L);
        // sourceDemandId 100 links the plan to the demand stubbed below, so the detail must carry
        // that demand's title.
        plan.setSourceDemandId(100L);
        plan.setStatus(PlanStatus.NOT_STARTED);

        when(annualPlanMapper.selectById(1L)).thenReturn(plan);
        TrainingDemand demand = new TrainingDemand();
        demand.setId(100L);
        demand.setTitle("原始需求标题");
        when(trainingDemandMapper.selectById(100L)).thenReturn(demand);

        AnnualPlanVO vo = annualPlanService.getAnnualPlanDetail(1L);

        assertThat(vo.getSourceDemandTitle()).isEqualTo("原始需求标题");
    }
}
