/*
 * Maps paper management under /api/exam/paper onto PaperService and wraps each result in Result.
 * Papers are created either manually from a PaperDTO or automatically from an AutoPaperDTO, and
 * both paths return the new id. Publish and offline move an existing paper between states through
 * PUT. Two read endpoints return only published papers: one with no parameters and one for a
 * department id given in the path.
 */
package com.dradatro.training.module.exam.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.exam.dto.AutoPaperDTO;
import com.dradatro.training.module.exam.dto.PaperDTO;
import com.dradatro.training.module.exam.dto.PaperQueryDTO;
import com.dradatro.training.module.exam.service.PaperService;
import com.dradatro.training.module.exam.vo.PaperVO;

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
 * 试卷控制器
 */
@Tag(name = "试卷管理", description = "试卷CRUD接口")
@RestController
@RequestMapping("/api/exam/paper")
@RequiredArgsConstructor
public class PaperController {

    private final PaperService paperService;

    @Operation(summary = "分页查询试卷列表")
    @GetMapping("/page")
    public Result<PageResult<PaperVO>> page(PaperQueryDTO queryDTO) {
        // Query fields bind from request parameters, since the DTO has no @RequestBody.
        return Result.success(paperService.pagePapers(queryDTO));
    }

    @Operation(summary = "获取已发布试卷列表（当前用户部门）")
    @GetMapping("/list")
    public Result<List<PaperVO>> list() {
        // No department id is passed from here, so any scoping to the caller's department happens
        // inside the service.
        return Result.success(paperService.listPublishedPapers());
    }

    @Operation(summary = "获取试卷详情（包含题目）")
    @GetMapping("/{id}")
    public Result<PaperVO> detail(@PathVariable Long id) {
        // The literal /page and /list routes take precedence over /{id}, so they never reach
        // detail.
        return Result.success(paperService.getPaperDetail(id));
    }

    @Operation(summary = "创建试卷（手动组卷）")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody PaperDTO dto) {
        return Result.success(paperService.createPaper(dto));
    }

    @Operation(summary = "创建试卷（自动组卷）")
    @PostMapping("/auto")
    public Result<Long> createAuto(@Valid @RequestBody AutoPaperDTO dto) {
        // Auto creation is validated the same way as manual creation and likewise returns only the
        // new paper's id.
        return Result.success(paperService.createAutoPaper(dto));
    }

    @Operation(summary = "更新试卷")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody PaperDTO dto) {
        paperService.updatePaper(dto);
        return Result.success();
    }

    @Operation(summary = "删除试卷")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        paperService.deletePaper(id);
        return Result.success();
    }

    @Operation(summary = "发布试卷")
    @PutMapping("/{id}/publish")
    public Result<Void> publish(@PathVariable Long id) {
        // Publish and offline take only the id and return no body, so the new state is visible
        // only by reading the paper again.
        paperService.publishPaper(id);
        return Result.success();
    }

    @Operation(summary = "下架试卷")
    @PutMapping("/{id}/offline")
    public Result<Void> offline(@PathVariable Long id) {
        paperService.offlinePaper(id);
        return Result.success();
    }

    @Operation(summary = "根据部门获取已发布试卷")
    @GetMapping("/published/department/{departmentId}")
    public Result<List<PaperVO>> listByDepartment(@PathVariable Long departmentId) {
        return Result.success(paperService.listPublishedByDepartment(departmentId));
    }
}
