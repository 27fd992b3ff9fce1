/*
 * Exposes REST endpoints under /api/system/lecturer to manage lecturer profiles. Handlers cover
 * paged search, detail, create, update and delete, plus separate enable and disable actions. Each
 * handler makes one LecturerService call and wraps the outcome in a Result. Unlike the other
 * system controllers shown, update takes the lecturer id from the path and the changes from the
 * body.
 */
package com.dradatro.training.module.system.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.system.dto.LecturerDTO;
import com.dradatro.training.module.system.dto.LecturerQueryDTO;
import com.dradatro.training.module.system.service.LecturerService;
import com.dradatro.training.module.system.vo.LecturerVO;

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
import org.springframework.web.bind.annotation.RestController;

/**
 * 讲师档案管理Controller
 */
@Tag(name = "讲师档案管理", description = "讲师档案CRUD接口（仅ADMIN）")
@RestController
@RequestMapping("/api/system/lecturer")
@RequiredArgsConstructor
public class LecturerController {

    /**
     * Supplied through the constructor that Lombok generates for final fields.
     */
    private final LecturerService lecturerService;

    @Operation(summary = "分页查询讲师列表")
    @GetMapping("/page")
    public Result<PageResult<LecturerVO>> page(LecturerQueryDTO queryDTO) {
        return Result.success(lecturerService.pageLecturers(queryDTO));
    }

    @Operation(summary = "获取讲师详情")
    @GetMapping("/{id}")
    public Result<LecturerVO> detail(@PathVariable Long id) {
        return Result.success(lecturerService.getLecturerDetail(id));
    }

    @Operation(summary = "新增讲师档案")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody LecturerDTO dto) {
        return Result.success(lecturerService.createLecturer(dto));
    }

    @Operation(summary = "编辑讲师档案")
    @PutMapping("/{id}")
    public Result<Void> update(@PathVariable Long id, @RequestBody LecturerDTO dto) {
        lecturerService.updateLecturer(id, dto);
        return Result.success();
    }

    @Operation(summary = "删除讲师档案")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        lecturerService.deleteLecturer(id);
        return Result.success();
    }

    @Operation(summary = "启用讲师")
    @PutMapping("/{id}/enable")
    public Result<Void> enable(@PathVariable Long id) {
        lecturerService.enableLecturer(id);
        return Result.success();
    }

    @Operation(summary = "停用讲师")
    @PutMapping("/{id}/disable")
    public Result<Void> disable(@PathVariable Long id) {
        lecturerService.disableLecturer(id);
        // The no-argument success call answers with an empty payload, which matches the Void
        // result type.
        return Result.success();
    }
}
