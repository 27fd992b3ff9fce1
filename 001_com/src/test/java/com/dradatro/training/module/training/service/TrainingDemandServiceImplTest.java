/*
 * Unit tests for the training demand service, using Mockito mocks in place of the demand,
 * department and user mappers. Each test begins as admin user 1 in department 10; some tests swap
 * in a lecturer context. The tests check how the creating user's role decides the stored
 * department. They also walk the status flow (draft to published, under review to approved or
 * rejected, rejected back to under review) and check that edits, deletes, out-of-order
 * transitions, non-admin approval and blank rejection reasons are refused with a
 * BusinessException.
 */
package com.dradatro.training.module.training.service;

import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.DemandStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.training.dto.TrainingDemandDTO;
import com.dradatro.training.module.training.entity.TrainingDemand;
import com.dradatro.training.module.training.mapper.TrainingDemandMapper;
import com.dradatro.training.module.training.service.impl.TrainingDemandServiceImpl;

import java.time.LocalDate;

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
@DisplayName("TrainingDemandServiceImpl 测试")
class TrainingDemandServiceImplTest {

    /**
     * Only the demand mapper is stubbed; the department and user mappers are present so the
     * service can be built.
     */
    @Mock
    private TrainingDemandMapper trainingDemandMapper;
    @Mock
    private DepartmentMapper departmentMapper;
    @Mock
    private UserMapper userMapper;

    @InjectMocks
    private TrainingDemandServiceImpl trainingDemandService;

    @BeforeEach
    void setUp() {
        // Routes calls made through the service's baseMapper field to the same mock, so the
        // selectById and updateById stubs take effect.
        ReflectionTestUtils.setField(trainingDemandService, "baseMapper", trainingDemandMapper);
        // Default admin context; the approve and reject tests expect reviewerId 1, which is this
        // user id.
        UserContext context = new UserContext();
        context.setUserId(1L);
        context.setRole("ADMIN");
        context.setDepartmentId(10L);
        UserContextHolder.setContext(context);
    }

    @AfterEach
    void tearDown() {
        // Resets the holder so contexts swapped in by lecturer tests don't reach later tests.
        UserContextHolder.clearContext();
    }

    @Test
    @DisplayName("创建需求：ADMIN 应使用传入的部门ID")
    void createDemand_Admin_ShouldUsePassedDepartmentId() {
        TrainingDemandDTO dto = new TrainingDemandDTO();
        dto.setTitle("测试需求");
        dto.setTrainingForm(0);
        dto.setPurpose("测试");
        dto.setEstimatedTime(LocalDate.of(2026, 6, 15));
        dto.setTraineeCount(10);
        dto.setSessionCount(1);
        // An admin's own department is 10, so passing 20 shows whether the service keeps the DTO
        // value.
        dto.setDepartmentId(20L);

        // Simulates key generation by writing id 100 onto the inserted entity; the returned id
        // must come from that entity.
        when(trainingDemandMapper.insert(any(TrainingDemand.class))).thenAnswer(inv -> {
            TrainingDemand d = inv.getArgument(0);
            d.setId(100L);
            return 1;
        });

        Long id = trainingDemandService.createDemand(dto);

        assertThat(id).isEqualTo(100L);
        verify(trainingDemandMapper).insert(argThat(demand ->
                demand.getDepartmentId().equals(20L)
        ));
    }

    @Test
    @DisplayName("创建需求：非 ADMIN 应使用当前用户部门ID")
    void createDemand_Lecturer_ShouldUseCurrentDepartmentId() {
        // Lecturer user 2 in department 30, replacing the admin context for this test only.
        UserContext context = new UserContext();
        context.setUserId(2L);
        context.setRole("LECTURER");
        context.setDepartmentId(30L);
        UserContextHolder.setContext(context);

        // No departmentId is set on this DTO, so the 30 checked below can only come from the
        // context.
        TrainingDemandDTO dto = new TrainingDemandDTO();
        dto.setTitle("测试需求");
        dto.setTrainingForm(0);
        dto.setPurpose("测试");
        dto.setEstimatedTime(LocalDate.of(2026, 6, 15));
        dto.setTraineeCount(10);
        dto.setSessionCount(1);

        when(trainingDemandMapper.insert(any(TrainingDemand.class))).thenAnswer(inv -> {
            TrainingDemand d = inv.getArgument(0);
            d.setId(101L);
            return 1;
        });

        Long id = trainingDemandService.createDemand(dto);

        assertThat(id).isEqualTo(101L);
        verify(trainingDemandMapper).insert(argThat(demand ->
                demand.getDepartmentId().equals(30L)
        ));
    }

    @Test
    @DisplayName("更新需求：非草稿/已驳回状态应抛异常")
    void updateDemand_NotDraftOrRejected_ShouldThrow() {
        // PUBLISHED is neither draft nor rejected, so the update must be refused.
        TrainingDemand demand = new TrainingDemand();
        demand.setId(1L);
        demand.setStatus(DemandStatus.PUBLISHED);
        when(trainingDemandMapper.selectById(1L)).thenReturn(demand);

        TrainingDemandDTO dto = new TrainingDemandDTO();
        dto.setId(1L);

        // No updateById stub is needed here; under MockitoExtension's strict stubbing, an unused
        // stub would fail the test, so throwing tests stub only the lookup.
        assertThatThrownBy(() -> trainingDemandService.updateDemand(dto))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("仅草稿或已驳回状态的需求可编辑");
    }

    @Test
    @DisplayName("删除需求：非草稿状态应抛异常")
    void deleteDemand_NotDraft_ShouldThrow() {
        // Delete is narrower than edit: only DRAFT qualifies, so PUBLISHED fails.
        TrainingDemand demand = new TrainingDemand();
        demand.setId(1L);
        demand.setStatus(DemandStatus.PUBLISHED);
        when(trainingDemandMapper.selectById(1L)).thenReturn(demand);

        assertThatThrownBy(() -> trainingDemandService.deleteDemand(1L))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("仅草稿状态的需求可删除");
    }

    @Test
    @DisplayName("发布需求：草稿 → 已发布 应成功")
    void publishDemand_FromDraft_ShouldSucceed() {
        TrainingDemand demand = new TrainingDemand();
        demand.setId(1L);
        demand.setStatus(DemandStatus.DRAFT);
        when(trainingDemandMapper.selectById(1L)).thenReturn(demand);
        // The lookup returns this same demand instance, so the status change made by the service
        // can be read straight off it afterwards.
        when(trainingDemandMapper.updateById(any())).thenReturn(1);

        trainingDemandService.publishDemand(1L);

        assertThat(demand.getStatus()).isEqualTo(DemandStatus.PUBLISHED);
        // Confirms the changed entity is saved, not just modified in memory.
        verify(trainingDemandMapper).updateById(demand);
    }

    @Test
    @DisplayName("发布需求：已发布 → 已发布 应抛异常")
    void publishDemand_FromPublished_ShouldThrow() {
        // Publishing an already published demand is refused as an illegal transition, not treated
        // as a no-op.
        TrainingDemand demand = new TrainingDemand();
        demand.setId(1L);
        demand.setStatus(DemandStatus.PUBLISHED);
        when(trainingDemandMapper.selectById(1L)).thenReturn(demand);

        assertThatThrownBy(() -> trainingDemandService.publishDemand(1L))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("非法状态流转");
    }

    @Test
    @DisplayName("审批通过：非 ADMIN 应抛 FORBIDDEN")
    void approveDemand_NotAdmin_ShouldThrowForbidden() {
        // The lecturer context has no department id, and no selectById is stubbed, so the role
        // check must reject before any demand is loaded.
        UserContext context = new UserContext();
        context.setUserId(2L);
        context.setRole("LECTURER");
        UserContextHolder.setContext(context);

        assertThatThrownBy(() -> trainingDemandService.approveDemand(1L))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("仅管理员可审批需求");
    }

    @Test
    @DisplayName("审批通过：审批中 → 已通过 应成功")
    void approveDemand_FromUnderReview_ShouldSucceed() {
        // UNDER_REVIEW is the state from which approval is expected to succeed.
        TrainingDemand demand = new TrainingDemand();
        demand.setId(1L);
        demand.setStatus(DemandStatus.UNDER_REVIEW);
        when(trainingDemandMapper.selectById(1L)).thenReturn(demand);
        when(trainingDemandMapper.updateById(any())).thenReturn(1);

        trainingDemandService.approveDemand(1L);

        assertThat(demand.getStatus()).isEqualTo(DemandStatus.APPROVED);
        // The reviewer is taken from the context user 1, and a review time is stamped on approval.
        assertThat(demand.getReviewerId()).isEqualTo(1L);
        assertThat(demand.getReviewTime()).isNotNull();
    }

    @Test
    @DisplayName("审批驳回：空备注应抛异常")
    void rejectDemand_EmptyRemark_ShouldThrow() {
        // A reason of only spaces counts as blank, and no lookup is stubbed, so this check runs
        // before the demand is loaded.
        assertThatThrownBy(() -> trainingDemandService.rejectDemand(1L, "  "))
                .isInstanceOf(BusinessException.class)
                .hasMessageContaining("驳回原因不能为空");
    }

    @Test
    @DisplayName("审批驳回：审批中 → 已驳回 应成功")
    void rejectDemand_FromUnderReview_ShouldSucceed() {
        TrainingDemand demand = new TrainingDemand();
        demand.setId(1L);
        demand.setStatus(DemandStatus.UNDER_REVIEW);
        when(trainingDemandMapper.selectById(1L)).thenReturn(demand);
        when(trainingDemandMapper.updateById(any())).thenReturn(1);

        // The rejection reason is stored as the review remark, alongside the reviewer id.
        trainingDemandService.rejectDemand(1L, "预算不足");

        assertThat(demand.getStatus()).isEqualTo(DemandStatus.REJECTED);
        assertThat(demand.getReviewRemark()).isEqualTo("预算不足");
        assertThat(demand.getReviewerId()).isEqualTo(1L);
    }

    @Test
    @DisplayName("状态机：已驳回 → 审批中 应成功（重新提交）")
    void transitionStatus_RejectedToUnderReview_ShouldSucceed() {
        // Starting from REJECTED, submitReview is expected to move the demand back into review,
        // allowing resubmission after rejection.
        TrainingDemand demand = new TrainingDemand();
        demand.setId(1L);
        demand.setStatus(DemandStatus.REJECTED);
        when(trainingDemandMapper.selectById(1L)).thenReturn(demand);
        when(trainingDemandMapper.updateById(any())).thenReturn(1);

        trainingDemandService.submitReview(1L);

        assertThat(demand.getStatus()).isEqualTo(DemandStatus.UNDER_REVIEW);
    }
}
