/*
 * Exposes lecturer level records over REST under /api/system/lecturer-level, with each handler
 * passing its input to LecturerLevelService and wrapping the outcome in Result. Listing can be
 * narrowed by an optional department, creation returns the new id, and update and delete return an
 * empty success Result. Any exception thrown by the service leaves the handler unchanged instead
 * of being turned into a Result here.
 */
package com.dradatro.training.module.system.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.system.dto.LecturerLevelDTO;
import com.dradatro.training.module.system.service.LecturerLevelService;
import com.dradatro.training.module.system.vo.LecturerLevelVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "讲师等级管理", description = "讲师等级CRUD接口（仅ADMIN）")
@RestController
@RequestMapping("/api/system/lecturer-level")
public class LecturerLevelController {

    /**
     * Set once through the constructor and the only state the controller holds, so concurrent
     * requests share just this reference and no per-request fields.
     */
    private final LecturerLevelService lecturerLevelService;

    public LecturerLevelController(LecturerLevelService lecturerLevelService) {
        this.lecturerLevelService = lecturerLevelService;
    }

    @Operation(summary = "获取讲师等级列表")
    @GetMapping("/list")
    public Result<List<LecturerLevelVO>> list(
            @Parameter(description = "部门ID（可选）") @RequestParam(required = false) Long departmentId) {
        // When departmentId is missing from the query string, Spring passes null, and the service
        // decides what a null department means for the listing.
        return Result.success(lecturerLevelService.listLevels(departmentId));
    }

    @Operation(summary = "获取讲师等级详情")
    @GetMapping("/{id}")
    public Result<LecturerLevelVO> detail(@PathVariable Long id) {
        return Result.success(lecturerLevelService.getLevelDetail(id));
    }

    @Operation(summary = "新增讲师等级")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody LecturerLevelDTO dto) {
        return Result.success(lecturerLevelService.createLevel(dto));
    }

    /**
     * The id comes from the path rather than the body and is passed to the service alongside the
     * validated DTO.
     */
    @Operation(summary = "编辑讲师等级")
    @PutMapping("/{id}")
    public Result<Void> update(@PathVariable Long id, @Valid @RequestBody LecturerLevelDTO dto) {
        lecturerLevelService.updateLevel(id, dto);
        return Result.success();
    }

    @Operation(summary = "删除讲师等级")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        lecturerLevelService.deleteLevel(id);
        return Result.success();
    }
}
