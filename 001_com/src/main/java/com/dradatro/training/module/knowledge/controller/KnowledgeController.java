/*
 * Maps the /api/knowledge endpoints for knowledge items onto three services. KnowledgeService
 * handles listing, detail, CRUD, publishing, view counting and category moves.
 * KnowledgeVisibilityService handles the visible scope, and CoursewareService handles the
 * courseware attached to a knowledge item. Each handler does at most light input shaping, such as
 * copying the path id into the DTO, dispatching on an action string or converting scope targets
 * into the service's own type, and then wraps the service result in Result. None of the handlers
 * here declares a role annotation.
 */
package com.dradatro.training.module.knowledge.controller;

import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.result.WarningResult;
import com.dradatro.training.module.knowledge.dto.CoursewareDTO;
import com.dradatro.training.module.knowledge.dto.CoursewareSortDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeQueryDTO;
import com.dradatro.training.module.knowledge.dto.VisibleScopeDTO;
import com.dradatro.training.module.knowledge.service.CoursewareService;
import com.dradatro.training.module.knowledge.service.KnowledgeService;
import com.dradatro.training.module.knowledge.service.KnowledgeVisibilityService;
import com.dradatro.training.module.knowledge.vo.KnowledgeVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.stream.Collectors;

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

/**
 * 知识管理接口。
 */
@Tag(name = "知识管理", description = "知识CRUD接口")
@RestController
@RequestMapping("/api/knowledge")
@RequiredArgsConstructor
public class KnowledgeController {

    /**
     * Constructor-injected via Lombok; the controller keeps no mutable state of its own.
     */
    private final KnowledgeService knowledgeService;
    private final CoursewareService coursewareService;
    private final KnowledgeVisibilityService knowledgeVisibilityService;

    @Operation(summary = "分页查询知识列表")
    @GetMapping("/page")
    public Result<PageResult<KnowledgeVO>> page(KnowledgeQueryDTO queryDTO) {
        return Result.success(knowledgeService.pageKnowledge(queryDTO));
    }

    @Operation(summary = "获取知识详情")
    @GetMapping("/{id}")
    public Result<KnowledgeVO> detail(@PathVariable Long id) {
        return Result.success(knowledgeService.getKnowledgeDetail(id));
    }

    @Operation(summary = "创建知识")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody KnowledgeDTO dto) {
        return Result.success(knowledgeService.createKnowledge(dto));
    }

    @Operation(summary = "更新知识（仅 DRAFT 状态）")
    @PutMapping("/{id}")
    public Result<Void> update(@PathVariable Long id, @Valid @RequestBody KnowledgeDTO dto) {
        // The path id replaces any id in the body so the update targets the record in the URL; the
        // draft-only rule named in the summary is not checked in this method.
        dto.setId(id);
        knowledgeService.updateKnowledge(dto);
        return Result.success();
    }

    @Operation(summary = "删除知识（有引用时拒绝）")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        knowledgeService.deleteKnowledge(id);
        return Result.success();
    }

    @Operation(summary = "发布/下架知识", description = "action=PUBLISH|OFFLINE；下架时 force=true 强制执行")
    @PutMapping("/{id}/status")
    public Result<WarningResult> updateStatus(@PathVariable Long id,
                                              @RequestParam String action,
                                              @RequestParam(defaultValue = "false") boolean force) {
        // Action matching ignores case, so "publish" and "Publish" both select this branch.
        if ("PUBLISH".equalsIgnoreCase(action)) {
            knowledgeService.publishKnowledge(id);
            // Publishing yields no warning object, so the data field is null while the response
            // still reports success.
            return Result.success(null);
        }
        if ("OFFLINE".equalsIgnoreCase(action)) {
            // Offlining forwards force, which is false unless the request sets it, and returns the
            // service's WarningResult as the response data.
            return Result.success(knowledgeService.offlineKnowledge(id, force));
        }
        // Any other action value, including an empty one, is rejected by throwing rather than by
        // returning an error Result; a request with no action parameter at all is refused by
        // Spring before this method runs.
        throw new BusinessException(ResultCode.BAD_REQUEST, "action 仅支持 PUBLISH/OFFLINE");
    }

    @Operation(summary = "查看知识（增加浏览次数）")
    @PutMapping("/{id}/view")
    public Result<KnowledgeVO> view(@PathVariable Long id) {
        // The count is increased before the detail is loaded, so the returned detail is read after
        // the increment; the endpoint is a PUT because it changes state.
        knowledgeService.increaseViewCount(id);
        return Result.success(knowledgeService.getKnowledgeDetail(id));
    }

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
        // The request body carries no Valid annotation, so a null ids list or a null categoryId
        // reaches the service unchanged.
        knowledgeService.batchMoveCategory(request.getIds(), request.getCategoryId());
        return Result.success();
    }

    // ========== 可见范围 ==========

    @Operation(summary = "修改可见范围（任意状态均可）")
    @PutMapping("/{id}/visible-scope")
    public Result<Void> updateVisibleScope(@PathVariable Long id,
                                           @Valid @RequestBody VisibleScopeDTO dto) {
        // Stays null when the body has no targets, so the service receives null rather than an
        // empty list, while an empty list in the body maps to an empty list.
        List<KnowledgeVisibilityService.VisibilityTarget> targets = null;
        if (dto.getTargets() != null) {
            // Each DTO target is copied into the service's VisibilityTarget type, keeping the DTO
            // type out of the service signature.
            targets = dto.getTargets().stream()
                    .map(t -> new KnowledgeVisibilityService.VisibilityTarget(t.getTargetType(), t.getTargetId()))
                    .collect(Collectors.toList());
        }
        knowledgeVisibilityService.updateVisibleScope(id, dto.getVisibleScope(), targets);
        return Result.success();
    }

    // ========== 课件管理 ==========

    @Operation(summary = "添加课件（追加到末尾）")
    @PostMapping("/{id}/courseware")
    public Result<Long> addCourseware(@PathVariable Long id,
                                      @Valid @RequestBody CoursewareDTO dto) {
        // Returns the new courseware id produced by the service.
        return Result.success(coursewareService.addCourseware(id, dto));
    }

    @Operation(summary = "课件拖拽排序")
    @PutMapping("/{id}/courseware/sort")
    public Result<Void> sortCourseware(@PathVariable Long id,
                                       @Valid @RequestBody CoursewareSortDTO dto) {
        // The ids are forwarded in the order the client sent them, together with the knowledge id
        // from the path.
        coursewareService.sortCourseware(id, dto.getCoursewareIds());
        return Result.success();
    }

    @Operation(summary = "删除课件")
    @DeleteMapping("/{id}/courseware/{cwId}")
    public Result<Void> deleteCourseware(@PathVariable Long id, @PathVariable Long cwId) {
        // Both the knowledge id and the courseware id are passed, so the service receives the
        // parent as well as the item to remove.
        coursewareService.deleteCourseware(id, cwId);
        return Result.success();
    }

    /**
     * Lombok Data supplies the getters and setters that Jackson needs to bind the batch-move JSON
     * body.
     */
    @lombok.Data
    static class BatchMoveCategoryRequest {
        private java.util.List<Long> ids;
        private Long categoryId;
    }
}
