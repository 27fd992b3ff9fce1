/*
 * Maps HTTP requests under /api/training/monthly-plan onto MonthlyPlanService with the same shape
 * as the annual plan endpoints but without batch generation. Paging reads query parameters, detail
 * and delete take the id from the path, and create and update take a @Valid JSON body. Each
 * handler makes one service call and wraps its return in Result.success, giving the new id for
 * create and an empty result for update and delete.
 */
package com.dradatro.training.module.training.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.training.dto.MonthlyPlanDTO;
import com.dradatro.training.module.training.dto.MonthlyPlanQueryDTO;
import com.dradatro.training.module.training.service.MonthlyPlanService;
import com.dradatro.training.module.training.vo.MonthlyPlanVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "月度计划管理", description = "月度计划CRUD接口")
@RestController
@RequestMapping("/api/training/monthly-plan")
@RequiredArgsConstructor
public class MonthlyPlanController {

    private final MonthlyPlanService monthlyPlanService;

    @Operation(summary = "分页查询月度计划")
    @GetMapping("/page")
    public Result<PageResult<MonthlyPlanVO>> page(MonthlyPlanQueryDTO queryDTO) {
        return Result.success(monthlyPlanService.pageMonthlyPlans(queryDTO));
    }

    @Operation(summary = "获取月度计划详情")
    @GetMapping("/{id}")
    public Result<MonthlyPlanVO> detail(@PathVariable Long id) {
        return Result.success(monthlyPlanService.getMonthlyPlanDetail(id));
    }

    @Operation(summary = "创建月度计划")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody MonthlyPlanDTO dto) {
        return Result.success(monthlyPlanService.createMonthlyPlan(dto));
    }

    @Operation(summary = "更新月度计划")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody MonthlyPlanDTO dto) {
        monthlyPlanService.updateMonthlyPlan(dto);
        return Result.success();
    }

    @Operation(summary = "删除月度计划")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        // Success is only returned if deleteMonthlyPlan completes without throwing; an exception
        // skips the return below.
        monthlyPlanService.deleteMonthlyPlan(id);
        return Result.success();
    }
}
