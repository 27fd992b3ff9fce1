/*
 * Exposes the student knowledge learning flow: paged listing, detail, starting to learn, reporting
 * progress and marking an item complete. Every handler gets the caller's user id from
 * SecurityUtils; listing and starting also pass the department id. Each call is delegated to
 * KnowledgeLearningService and wrapped in Result, and the three write endpoints return no data.
 * All per-item calls are keyed by the knowledge id in the path.
 */
package com.dradatro.training.module.student.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.student.dto.request.ProgressUpdateRequest;
import com.dradatro.training.module.student.service.KnowledgeLearningService;
import com.dradatro.training.module.student.vo.StudentKnowledgeVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学员知识学习Controller
 */
@Tag(name = "学员知识学习", description = "学员端知识学习接口")
@RestController
@RequestMapping("/api/student/knowledge")
@RequiredArgsConstructor
public class StudentKnowledgeController {

    private final KnowledgeLearningService knowledgeLearningService;

    /**
     * 分页查询知识列表
     */
    @Operation(summary = "分页查询知识列表")
    @GetMapping
    public Result<PageResult<StudentKnowledgeVO>> page(
            @Parameter(description = "分类ID") @RequestParam(required = false) Long categoryId,
            @Parameter(description = "关键词") @RequestParam(required = false) String keyword,
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页数量") @RequestParam(defaultValue = "10") Integer pageSize) {
        // categoryId and keyword are optional and may reach the service as null. Paging defaults
        // to page 1 with 10 items, and the values are not checked here.
        Long userId = SecurityUtils.getCurrentUserId();
        Long departmentId = SecurityUtils.getCurrentDepartmentId();
        return Result.success(knowledgeLearningService.pageKnowledge(userId, departmentId, categoryId, keyword, pageNum, pageSize));
    }

    /**
     * 获取知识详情
     */
    @Operation(summary = "获取知识详情")
    @GetMapping("/{id}")
    public Result<StudentKnowledgeVO> detail(@PathVariable Long id) {
        // The detail lookup passes the user id with the knowledge id, so the service can add
        // per-user state to the same VO used in the list.
        Long userId = SecurityUtils.getCurrentUserId();
        return Result.success(knowledgeLearningService.getKnowledgeDetail(userId, id));
    }

    /**
     * 开始学习
     */
    @Operation(summary = "开始学习")
    @PostMapping("/{id}/start")
    public Result<Void> start(@PathVariable Long id) {
        // Like listing, starting passes the department id, which progress and completion calls do
        // not.
        Long userId = SecurityUtils.getCurrentUserId();
        Long departmentId = SecurityUtils.getCurrentDepartmentId();
        knowledgeLearningService.startLearning(userId, departmentId, id);
        return Result.success();
    }

    /**
     * 更新学习进度
     */
    @Operation(summary = "更新学习进度")
    @PostMapping("/{id}/progress")
    public Result<Void> updateProgress(
            @PathVariable Long id,
            @Valid @RequestBody ProgressUpdateRequest request) {
        // @Valid checks ProgressUpdateRequest before this runs; on failure, updateProgress is
        // never reached. The request goes to the service unchanged.
        Long userId = SecurityUtils.getCurrentUserId();
        knowledgeLearningService.updateProgress(userId, id, request);
        return Result.success();
    }

    /**
     * 完成学习
     */
    @Operation(summary = "完成学习")
    @PostMapping("/{id}/complete")
    public Result<Void> complete(@PathVariable Long id) {
        // Completion sends no body. Only the user id and knowledge id reach the service, which
        // handles whatever it requires before marking the item complete.
        Long userId = SecurityUtils.getCurrentUserId();
        knowledgeLearningService.completeLearning(userId, id);
        return Result.success();
    }
}
