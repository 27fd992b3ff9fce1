/*
 * Exposes the training-demand HTTP endpoints under /api/training/demand and hands each one
 * straight to TrainingDemandService, wrapping the outcome in a Result envelope. Queries take
 * either an id path variable or a query DTO bound from request parameters. Create and update take
 * a validated JSON body. The lifecycle actions (publish, submit for review, approve, reject) are
 * POSTs on /{id}/..., and the controller itself enforces no order among them. Its only state is
 * the injected service.
 */
package com.dradatro.training.module.training.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.training.dto.TrainingDemandDTO;
import com.dradatro.training.module.training.dto.TrainingDemandQueryDTO;
import com.dradatro.training.module.training.service.TrainingDemandService;
import com.dradatro.training.module.training.vo.TrainingDemandVO;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "培训需求管理", description = "培训需求CRUD和审批接口")
@RestController
@RequestMapping("/api/training/demand")
@RequiredArgsConstructor
public class TrainingDemandController {

    private final TrainingDemandService trainingDemandService;

    @Operation(summary = "分页查询培训需求")
    @GetMapping("/page")
    public Result<PageResult<TrainingDemandVO>> page(TrainingDemandQueryDTO queryDTO) {
        return Result.success(trainingDemandService.pageDemands(queryDTO));
    }

    @Operation(summary = "获取培训需求详情")
    @GetMapping("/{id}")
    public Result<TrainingDemandVO> detail(@PathVariable Long id) {
        return Result.success(trainingDemandService.getDemandDetail(id));
    }

    @Operation(summary = "创建培训需求")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody TrainingDemandDTO dto) {
        return Result.success(trainingDemandService.createDemand(dto));
    }

    @Operation(summary = "更新培训需求")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody TrainingDemandDTO dto) {
        trainingDemandService.updateDemand(dto);
        return Result.success();
    }

    @Operation(summary = "删除培训需求")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        trainingDemandService.deleteDemand(id);
        return Result.success();
    }

    @Operation(summary = "发布培训需求")
    @PostMapping("/{id}/publish")
    public Result<Void> publish(@PathVariable Long id) {
        trainingDemandService.publishDemand(id);
        return Result.success();
    }

    @Operation(summary = "提交审批")
    @PostMapping("/{id}/submit-review")
    public Result<Void> submitReview(@PathVariable Long id) {
        trainingDemandService.submitReview(id);
        return Result.success();
    }

    @Operation(summary = "审批通过")
    @PostMapping("/{id}/approve")
    public Result<Void> approve(@PathVariable Long id) {
        trainingDemandService.approveDemand(id);
        return Result.success();
    }

    @Operation(summary = "审批驳回")
    @PostMapping("/{id}/reject")
    public Result<Void> reject(@PathVariable Long id, @RequestParam String remark) {
        trainingDemandService.rejectDemand(id, remark);
        return Result.success();
    }
}
