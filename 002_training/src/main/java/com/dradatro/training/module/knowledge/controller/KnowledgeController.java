/*
 * Serves knowledge-article operations under /api/knowledge, passing each request to
 * KnowledgeService and wrapping the outcome in Result. Besides paging, detail, create, update and
 * delete, it offers publish and offline state changes. It also has a view call that bumps the view
 * count before reading the article, lookups of published articles by category or department, and a
 * bulk move to another category. Handlers keep no state; the only logic here is the order of the
 * two calls in the view handler.
 */
package com.dradatro.training.module.knowledge.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.knowledge.dto.KnowledgeDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeQueryDTO;
import com.dradatro.training.module.knowledge.service.KnowledgeService;
import com.dradatro.training.module.knowledge.vo.KnowledgeVO;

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
 * 知识Controller
 */
@Tag(name = "知识管理", description = "知识CRUD接口")
@RestController
@RequestMapping("/api/knowledge")
@RequiredArgsConstructor
public class KnowledgeController {

    private final KnowledgeService knowledgeService;

    @Operation(summary = "分页查询知识列表")
    @GetMapping("/page")
    public Result<PageResult<KnowledgeVO>> page(KnowledgeQueryDTO queryDTO) {
        return Result.success(knowledgeService.pageKnowledge(queryDTO));
    }

    /**
     * /page is a literal path and wins over this template, so it is never parsed as an id.
     */
    @Operation(summary = "获取知识详情")
    @GetMapping("/{id}")
    public Result<KnowledgeVO> detail(@PathVariable Long id) {
        return Result.success(knowledgeService.getKnowledgeDetail(id));
    }

    /**
     * The validated DTO goes to the service, and the Long that createKnowledge returns is sent
     * back.
     */
    @Operation(summary = "创建知识")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody KnowledgeDTO dto) {
        return Result.success(knowledgeService.createKnowledge(dto));
    }

    @Operation(summary = "更新知识")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody KnowledgeDTO dto) {
        knowledgeService.updateKnowledge(dto);
        return Result.success();
    }

    @Operation(summary = "删除知识")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        knowledgeService.deleteKnowledge(id);
        return Result.success();
    }

    /**
     * Publish and offline use PUT on a sub-path with no body; the id alone tells the service which
     * article changes state.
     */
    @Operation(summary = "发布知识")
    @PutMapping("/{id}/publish")
    public Result<Void> publish(@PathVariable Long id) {
        knowledgeService.publishKnowledge(id);
        return Result.success();
    }

    @Operation(summary = "下架知识")
    @PutMapping("/{id}/offline")
    public Result<Void> offline(@PathVariable Long id) {
        knowledgeService.offlineKnowledge(id);
        return Result.success();
    }

    /**
     * The count is increased before the detail is read, so the returned detail is fetched after
     * this visit has been counted.
     */
    @Operation(summary = "查看知识（增加浏览次数）")
    @PutMapping("/{id}/view")
    public Result<KnowledgeVO> view(@PathVariable Long id) {
        knowledgeService.increaseViewCount(id);
        return Result.success(knowledgeService.getKnowledgeDetail(id));
    }

    /**
     * Both published lookups take their filter id from the path and return a plain list with no
     * paging.
     */
    @Operation(summary = "根据分类获取已发布知识")
    @GetMapping("/published/category/{categoryId}")
    public Result<List<KnowledgeVO>> listByCategory(@PathVariable Long categoryId) {
        return Result.success(knowledgeService.listPublishedByCategory(categoryId));
    }

    @Operation(summary = "根据部门获取已发布知识")
    @GetMapping("/published/department/{departmentId}")
    public Result<List<KnowledgeVO>> listByDepartment(@PathVariable Long departmentId) {
        return Result.success(knowledgeService.listPublishedByDepartment(departmentId));
    }

    @Operation(summary = "批量转移知识到指定分类")
    @PutMapping("/batch/category")
    public Result<Void> batchMoveCategory(@RequestBody BatchMoveCategoryRequest request) {
        knowledgeService.batchMoveCategory(request.getIds(), request.getCategoryId());
        return Result.success();
    }

    @lombok.Data
    static class BatchMoveCategoryRequest {
        /**
         * Ids of the knowledge items to move; their order and any duplicates are passed through
         * unchanged.
         */
        private java.util.List<Long> ids;
        private Long categoryId;
    }
}
