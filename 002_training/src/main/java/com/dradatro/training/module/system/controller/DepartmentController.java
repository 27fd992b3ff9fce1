/*
 * Exposes REST endpoints under /api/system/department to list, read, create, update and delete
 * departments. Every handler makes a single DepartmentService call and wraps the outcome in a
 * Result. Listing can be narrowed to one center through an optional query parameter. The
 * controller holds only the injected service, so no state carries over between requests.
 */
package com.dradatro.training.module.system.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.system.dto.DepartmentDTO;
import com.dradatro.training.module.system.service.DepartmentService;
import com.dradatro.training.module.system.vo.DepartmentVO;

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

@Tag(name = "部门管理", description = "部门CRUD接口")
@RestController
@RequestMapping("/api/system/department")
@RequiredArgsConstructor
public class DepartmentController {

    /**
     * Supplied through the constructor that Lombok generates for final fields.
     */
    private final DepartmentService departmentService;

    @Operation(summary = "获取部门列表")
    @GetMapping("/list")
    public Result<List<DepartmentVO>> list(
            @Parameter(description = "中心ID（可选，不传则获取全部）")
            @RequestParam(required = false) Long centerId) {
        return Result.success(departmentService.listDepartments(centerId));
    }

    @Operation(summary = "获取部门详情")
    @GetMapping("/{id}")
    public Result<DepartmentVO> detail(@PathVariable Long id) {
        return Result.success(departmentService.getDepartmentDetail(id));
    }

    @Operation(summary = "创建部门")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody DepartmentDTO dto) {
        return Result.success(departmentService.createDepartment(dto));
    }

    @Operation(summary = "更新部门")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody DepartmentDTO dto) {
        departmentService.updateDepartment(dto);
        return Result.success();
    }

    @Operation(summary = "删除部门")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        departmentService.deleteDepartment(id);
        // The no-argument success call answers with an empty payload, which matches the Void
        // result type.
        return Result.success();
    }
}
