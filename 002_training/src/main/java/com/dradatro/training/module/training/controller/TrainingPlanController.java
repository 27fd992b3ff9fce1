/*
 * Serves the training plan HTTP API, with admin plan management and learner endpoints under /my.
 * Admin handlers pass path ids and request bodies straight to TrainingPlanService and wrap
 * whatever it returns in Result.success, so a failure can only surface as an exception thrown by
 * the service. Learner handlers read the user id from UserContextHolder for the current request,
 * never from the request itself. Knowledge completion and the progress percentage go to
 * PlanProgressService, while plan lists and details go to TrainingPlanService.
 */
package com.dradatro.training.module.training.controller;

import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.training.dto.TrainingPlanDTO;
import com.dradatro.training.module.training.dto.TrainingPlanQueryDTO;
import com.dradatro.training.module.training.service.PlanProgressService;
import com.dradatro.training.module.training.service.TrainingPlanService;
import com.dradatro.training.module.training.vo.MyPlanVO;
import com.dradatro.training.module.training.vo.TrainingPlanVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 培训计划控制器
 * 培训计划CRUD和学员学习接口
 */
@Tag(name = "培训计划管理", description = "培训计划CRUD和学员学习接口")
@RestController
@RequestMapping("/api/training/plan")
@RequiredArgsConstructor
public class TrainingPlanController {

    /**
     * Handles plan records and their lifecycle (create, update, delete, publish, end), plus the
     * learner's own plan views.
     */
    private final TrainingPlanService trainingPlanService;
    private final PlanProgressService planProgressService;

    @Operation(summary = "分页查询培训计划")
    @GetMapping("/page")
    public Result<PageResult<TrainingPlanVO>> page(TrainingPlanQueryDTO queryDTO) {
        // The query object has no @RequestBody, so Spring fills its fields from query-string
        // parameters.
        return Result.success(trainingPlanService.pagePlans(queryDTO));
    }

    @Operation(summary = "获取培训计划详情")
    @GetMapping("/{id}")
    public Result<TrainingPlanVO> detail(@PathVariable Long id) {
        return Result.success(trainingPlanService.getPlanDetail(id));
    }

    @Operation(summary = "创建培训计划")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody TrainingPlanDTO dto) {
        // @Valid runs bean validation on the body first, and a violation stops the request before
        // the service is called. The response carries the id of the new plan.
        return Result.success(trainingPlanService.createPlan(dto));
    }

    @Operation(summary = "更新培训计划")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody TrainingPlanDTO dto) {
        // The path holds no id, so which plan is changed is decided by the service from the DTO
        // alone.
        trainingPlanService.updatePlan(dto);
        return Result.success();
    }

    @Operation(summary = "删除培训计划")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        trainingPlanService.deletePlan(id);
        return Result.success();
    }

    @Operation(summary = "发布培训计划")
    @PostMapping("/{id}/publish")
    public Result<Void> publish(@PathVariable Long id) {
        // Any state rule for publishing is applied inside the service. This handler reports
        // success whenever the call returns without throwing.
        trainingPlanService.publishPlan(id);
        return Result.success();
    }

    @Operation(summary = "结束培训计划")
    @PostMapping("/{id}/end")
    public Result<Void> end(@PathVariable Long id) {
        trainingPlanService.endPlan(id);
        return Result.success();
    }

    // ========== 学员端接口 ==========

    @Operation(summary = "获取我的培训计划列表（学员）")
    @GetMapping("/my")
    public Result<List<MyPlanVO>> myPlans() {
        // The learner comes from the current user context, so changing a request parameter cannot
        // list another learner's plans.
        Long userId = UserContextHolder.getContext().getUserId();
        return Result.success(trainingPlanService.listMyPlans(userId));
    }

    @Operation(summary = "获取我的培训计划详情（学员）")
    @GetMapping("/my/{planId}")
    public Result<MyPlanVO> myPlanDetail(@PathVariable Long planId) {
        Long userId = UserContextHolder.getContext().getUserId();
        return Result.success(trainingPlanService.getMyPlanDetail(planId, userId));
    }

    @Operation(summary = "标记知识学习完成（学员）")
    @PostMapping("/my/{planId}/knowledge/{knowledgeId}/complete")
    public Result<Void> completeKnowledge(@PathVariable Long planId, @PathVariable Long knowledgeId) {
        Long userId = UserContextHolder.getContext().getUserId();
        // The shown implementation ignores an item that is not linked to the plan, yet this
        // handler still answers success.
        planProgressService.completeKnowledge(planId, knowledgeId, userId);
        return Result.success();
    }

    @Operation(summary = "获取学习进度百分比（学员）")
    @GetMapping("/my/{planId}/progress")
    public Result<Integer> getProgress(@PathVariable Long planId) {
        Long userId = UserContextHolder.getContext().getUserId();
        // The value is a whole-number percentage. A plan with no linked knowledge items yields 0.
        return Result.success(planProgressService.getProgressPercent(planId, userId));
    }
}
