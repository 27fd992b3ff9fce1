/*
 * Exposes the question CRUD and status endpoints under /api/exam/question, passing every call
 * straight to QuestionService and wrapping the result in Result.success. The read endpoints cover
 * a filtered page, detail by id, and published lists by category or by department. The write
 * endpoints take a validated JSON QuestionDTO for create and update. Publish and offline are
 * separate PUT sub-paths that change a question's state through the service. The controller keeps
 * no state besides the injected service.
 */
package com.dradatro.training.module.exam.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.exam.dto.QuestionDTO;
import com.dradatro.training.module.exam.dto.QuestionQueryDTO;
import com.dradatro.training.module.exam.service.QuestionService;
import com.dradatro.training.module.exam.vo.QuestionVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 题目管理控制器
 */
@Tag(name = "题目管理", description = "题目CRUD接口")
@RestController
@RequestMapping("/api/exam/question")
@RequiredArgsConstructor
public class QuestionController {

    /**
     * Final, so the Lombok-generated constructor requires it and Spring injects it there.
     */
    private final QuestionService questionService;

    /**
     * 分页查询题目列表
     */
    @Operation(summary = "分页查询题目列表")
    @GetMapping("/page")
    public Result<PageResult<QuestionVO>> page(QuestionQueryDTO queryDTO) {
        // With no @RequestBody, the query-string parameters are bound to queryDTO's fields by
        // name.
        return Result.success(questionService.pageQuestions(queryDTO));
    }

    /**
     * 获取题目详情
     */
    @Operation(summary = "获取题目详情")
    @GetMapping("/{id}")
    public Result<QuestionVO> detail(@PathVariable Long id) {
        // The path segment must convert to a Long, or the request fails before the service is
        // called.
        return Result.success(questionService.getQuestionDetail(id));
    }

    /**
     * 创建题目
     */
    @Operation(summary = "创建题目")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody QuestionDTO dto) {
        // Returns whatever id the service assigns to the new question.
        return Result.success(questionService.createQuestion(dto));
    }

    /**
     * 更新题目
     */
    @Operation(summary = "更新题目")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody QuestionDTO dto) {
        // @Valid runs on the body first, so a constraint violation rejects the request before the
        // service is reached.
        questionService.updateQuestion(dto);
        return Result.success();
    }

    /**
     * 删除题目
     */
    @Operation(summary = "删除题目")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        // Returns an empty success once the service returns without throwing.
        questionService.deleteQuestion(id);
        return Result.success();
    }

    /**
     * 发布题目
     */
    @Operation(summary = "发布题目")
    @PutMapping("/{id}/publish")
    public Result<Void> publish(@PathVariable Long id) {
        // Publish and offline return no data, so the client must re-fetch to see the new state.
        questionService.publishQuestion(id);
        return Result.success();
    }

    /**
     * 下架题目
     */
    @Operation(summary = "下架题目")
    @PutMapping("/{id}/offline")
    public Result<Void> offline(@PathVariable Long id) {
        questionService.offlineQuestion(id);
        return Result.success();
    }

    /**
     * 根据分类获取已发布题目
     */
    @Operation(summary = "根据分类获取已发布题目")
    @GetMapping("/published/category/{categoryId}")
    public Result<List<QuestionVO>> listByCategory(@PathVariable Long categoryId) {
        // Returns the service's list as is, which may be empty.
        return Result.success(questionService.listByCategory(categoryId));
    }

    /**
     * 根据部门获取已发布题目
     */
    @Operation(summary = "根据部门获取已发布题目")
    @GetMapping("/published/department/{departmentId}")
    public Result<List<QuestionVO>> listByDepartment(
            @PathVariable Long departmentId,
            @Parameter(description = "题目类型") @RequestParam(required = false) String type) {
        // Type is optional; when it is omitted, null is passed through to the service.
        return Result.success(questionService.listPublishedByDepartment(departmentId, type));
    }
}
