/*
 * Exposes knowledge-category operations over HTTP under /api/knowledge/category. Each handler
 * delegates straight to CategoryService and wraps the return value in Result.success. Reads offer
 * the categories as a tree, a flat list, or the set selectable when adding knowledge; writes
 * create, update and delete. No handler holds state or checks input beyond bean validation, so any
 * filtering by department or role is left to the service.
 */
package com.dradatro.training.module.knowledge.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.knowledge.dto.CategoryDTO;
import com.dradatro.training.module.knowledge.service.CategoryService;
import com.dradatro.training.module.knowledge.vo.CategoryVO;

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
 * 知识分类Controller
 */
@Tag(name = "知识分类", description = "知识分类CRUD接口")
@RestController
@RequestMapping("/api/knowledge/category")
@RequiredArgsConstructor
public class CategoryController {

    /**
     * Injected through the Lombok-generated constructor; it is the only collaborator.
     */
    private final CategoryService categoryService;

    /**
     * departmentId is optional; when it is omitted, null is passed to the service unchanged.
     */
    @Operation(summary = "获取分类树")
    @GetMapping("/tree")
    public Result<List<CategoryVO>> tree(
            @Parameter(description = "部门ID（可选）") @RequestParam(required = false) Long departmentId) {
        return Result.success(categoryService.getCategoryTree(departmentId));
    }

    /**
     * Takes the same optional filter as /tree, passed on as null when absent; the flat shape comes
     * from listCategories.
     */
    @Operation(summary = "获取分类列表（平铺）")
    @GetMapping("/list")
    public Result<List<CategoryVO>> list(
            @Parameter(description = "部门ID（可选）") @RequestParam(required = false) Long departmentId) {
        return Result.success(categoryService.listCategories(departmentId));
    }

    /**
     * Takes no parameters, so it sends the service no department filter at all.
     */
    @Operation(summary = "获取可选分类列表（新增知识时使用，非ADMIN仅返回本部门分类）")
    @GetMapping("/selectable")
    public Result<List<CategoryVO>> selectable() {
        return Result.success(categoryService.listSelectableCategories());
    }

    /**
     * Spring prefers literal paths over this template, so /tree, /list and /selectable are never
     * read as an id.
     */
    @Operation(summary = "获取分类详情")
    @GetMapping("/{id}")
    public Result<CategoryVO> detail(@PathVariable Long id) {
        return Result.success(categoryService.getCategoryDetail(id));
    }

    @Operation(summary = "创建分类")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody CategoryDTO dto) {
        return Result.success(categoryService.createCategory(dto));
    }

    /**
     * The path carries no id, so the service gets everything it needs from the validated DTO body.
     */
    @Operation(summary = "更新分类")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody CategoryDTO dto) {
        categoryService.updateCategory(dto);
        return Result.success();
    }

    /**
     * The response carries no data. An exception from deleteCategory ends the request before
     * Result.success is reached.
     */
    @Operation(summary = "删除分类")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        categoryService.deleteCategory(id);
        return Result.success();
    }
}
