/*
 * Serves question categories under /api/exam/question-category through QuestionCategoryService,
 * wrapping each result in Result. The tree and list endpoints take an optional departmentId, while
 * the selectable endpoint takes nothing and leaves any department scoping to the service. Create
 * and update share one validated DTO, and create returns the new id.
 */
package com.dradatro.training.module.exam.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.exam.dto.QuestionCategoryDTO;
import com.dradatro.training.module.exam.service.QuestionCategoryService;
import com.dradatro.training.module.exam.vo.QuestionCategoryVO;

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
 * 题目分类控制器
 */
@Tag(name = "题目分类", description = "题目分类CRUD接口")
@RestController
@RequestMapping("/api/exam/question-category")
@RequiredArgsConstructor
public class QuestionCategoryController {

    private final QuestionCategoryService questionCategoryService;

    @Operation(summary = "获取分类树")
    @GetMapping("/tree")
    public Result<List<QuestionCategoryVO>> tree(
            @Parameter(description = "部门ID") @RequestParam(required = false) Long departmentId) {
        // departmentId is optional, so a request without it passes null to getCategoryTree and the
        // service decides what null means.
        return Result.success(questionCategoryService.getCategoryTree(departmentId));
    }

    @Operation(summary = "获取分类列表")
    @GetMapping("/list")
    public Result<List<QuestionCategoryVO>> list(
            @Parameter(description = "部门ID") @RequestParam(required = false) Long departmentId) {
        // Same optional filter as the tree, but served by listCategories instead of
        // getCategoryTree.
        return Result.success(questionCategoryService.listCategories(departmentId));
    }

    @Operation(summary = "获取可选分类列表（新增题目时使用，非ADMIN仅返回本部门分类）")
    @GetMapping("/selectable")
    public Result<List<QuestionCategoryVO>> selectable() {
        // No parameters are passed: the caller's role and department are not read here.
        return Result.success(questionCategoryService.listSelectableCategories());
    }

    @Operation(summary = "获取分类详情")
    @GetMapping("/{id}")
    public Result<QuestionCategoryVO> detail(@PathVariable Long id) {
        // The literal /tree, /list and /selectable routes win over /{id}, so those requests never
        // reach detail.
        return Result.success(questionCategoryService.getCategoryDetail(id));
    }

    @Operation(summary = "创建分类")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody QuestionCategoryDTO dto) {
        return Result.success(questionCategoryService.createCategory(dto));
    }

    @Operation(summary = "更新分类")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody QuestionCategoryDTO dto) {
        questionCategoryService.updateCategory(dto);
        return Result.success();
    }

    @Operation(summary = "删除分类")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        // Returns an empty success once the service call completes without an exception.
        questionCategoryService.deleteCategory(id);
        return Result.success();
    }
}
