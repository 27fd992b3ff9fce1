/*
 * Maps HTTP requests under /api/training/annual-plan onto AnnualPlanService, one service call per
 * endpoint, and wraps what comes back in Result.success. Paging reads its filters from query
 * parameters, while create, update and batch-generate take a JSON body checked by @Valid, so a
 * body that breaks a constraint is rejected before the service runs. Create returns the new id,
 * batch-generate a list of ids, and update and delete an empty success result. The injected
 * service is the only state the controller holds.
 */
package com.dradatro.training.module.training.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.training.dto.AnnualPlanDTO;
import com.dradatro.training.module.training.dto.AnnualPlanQueryDTO;
import com.dradatro.training.module.training.dto.BatchGenerateAnnualPlanDTO;
import com.dradatro.training.module.training.service.AnnualPlanService;
import com.dradatro.training.module.training.vo.AnnualPlanVO;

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

@Tag(name = "年度计划管理", description = "年度计划CRUD和批量生成接口")
@RestController
@RequestMapping("/api/training/annual-plan")
@RequiredArgsConstructor
public class AnnualPlanController {

    /**
     * Set once through the constructor Lombok generates for final fields, so the controller keeps
     * nothing else between requests.
     */
    private final AnnualPlanService annualPlanService;

    @Operation(summary = "分页查询年度计划")
    @GetMapping("/page")
    public Result<PageResult<AnnualPlanVO>> page(AnnualPlanQueryDTO queryDTO) {
        return Result.success(annualPlanService.pageAnnualPlans(queryDTO));
    }

    @Operation(summary = "获取年度计划详情")
    @GetMapping("/{id}")
    public Result<AnnualPlanVO> detail(@PathVariable Long id) {
        return Result.success(annualPlanService.getAnnualPlanDetail(id));
    }

    @Operation(summary = "创建年度计划")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody AnnualPlanDTO dto) {
        return Result.success(annualPlanService.createAnnualPlan(dto));
    }

    @Operation(summary = "更新年度计划")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody AnnualPlanDTO dto) {
        annualPlanService.updateAnnualPlan(dto);
        return Result.success();
    }

    @Operation(summary = "删除年度计划")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        annualPlanService.deleteAnnualPlan(id);
        return Result.success();
    }

    @Operation(summary = "批量从需求生成年度计划")
    @PostMapping("/batch-generate")
    public Result<List<Long>> batchGenerate(@Valid @RequestBody BatchGenerateAnnualPlanDTO dto) {
        // Returns the ids the service reports for the plans it generated from the given demands.
        return Result.success(annualPlanService.batchGenerateFromDemands(dto));
    }
}
