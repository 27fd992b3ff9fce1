/*
 * Exposes student-side REST endpoints under /api/student/knowledge for browsing courses, opening
 * one, starting it, reporting courseware progress and marking it complete. Every handler takes the
 * caller's identity from SecurityUtils rather than from the request, then passes it together with
 * the path and query values to KnowledgeLearningService. Results come back wrapped in Result, and
 * calls that return nothing reply with an empty success.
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

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学员知识学习控制器
 */
@Tag(name = "学员知识学习", description = "学员端知识学习接口")
@RestController
@RequestMapping("/api/student/knowledge")
public class StudentKnowledgeController {

    private final KnowledgeLearningService knowledgeLearningService;

    public StudentKnowledgeController(final KnowledgeLearningService knowledgeLearningService) {
        this.knowledgeLearningService = knowledgeLearningService;
    }

    @Operation(summary = "课程列表（含可见范围过滤）")
    @GetMapping
    public Result<PageResult<StudentKnowledgeVO>> page(
            @Parameter(description = "分类ID") @RequestParam(required = false) Long categoryId,
            @Parameter(description = "关键词") @RequestParam(required = false) String keyword,
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页数量") @RequestParam(defaultValue = "10") Integer pageSize) {

        // The department and group ids are passed so that the service can apply visibility
        // filtering. Because they come from the security context, a client cannot widen its own
        // visibility. The page number defaults to 1 and the page size to 10.
        Long userId = SecurityUtils.getCurrentUserId();
        Long departmentId = SecurityUtils.getCurrentDepartmentId();
        Long groupId = SecurityUtils.getCurrentGroupId();
        return Result.success(knowledgeLearningService.pageKnowledge(userId, departmentId, groupId,
                categoryId, keyword, pageNum, pageSize));
    }

    @Operation(summary = "课程详情（含课件列表+评价摘要+当前用户进度）")
    @GetMapping("/{id}")
    public Result<StudentKnowledgeVO> detail(@PathVariable Long id) {
        Long userId = SecurityUtils.getCurrentUserId();
        // Only the user id goes along with the course id, so that the service can attach this
        // user's own progress.
        return Result.success(knowledgeLearningService.getKnowledgeDetail(userId, id));
    }

    @Operation(summary = "开始学习（按课件粒度批量创建进度，幂等）")
    @PostMapping("/{id}/start")
    public Result<Void> start(@PathVariable Long id) {
        Long userId = SecurityUtils.getCurrentUserId();
        Long departmentId = SecurityUtils.getCurrentDepartmentId();
        // Unlike detail, starting also passes the caller's department id to the service.
        knowledgeLearningService.startLearning(userId, departmentId, id);
        return Result.success();
    }

    @Operation(summary = "更新课件进度（含完成规则+学分发放）", description = "请求体需包含 coursewareId 字段")
    @PutMapping("/{id}/courseware/{cwId}/progress")
    public Result<Void> updateProgress(
            @PathVariable Long id,
            @PathVariable Long cwId,
            @Valid @RequestBody ProgressUpdateRequest request) {
        // 路径优先：coursewareId 从路径取，覆盖请求体字段
        request.setCoursewareId(cwId);
        // Progress is recorded under the caller's id. The course id travels as an argument, while
        // the courseware id travels inside the request object.
        Long userId = SecurityUtils.getCurrentUserId();
        knowledgeLearningService.updateProgress(userId, id, request);
        return Result.success();
    }

    @Operation(summary = "完成学习（强制标记）")
    @PostMapping("/{id}/complete")
    public Result<Void> complete(@PathVariable Long id) {
        Long userId = SecurityUtils.getCurrentUserId();
        // Only the caller's id and the course id are passed; no progress data is sent.
        knowledgeLearningService.completeLearning(userId, id);
        return Result.success();
    }
}
