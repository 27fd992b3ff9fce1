/*
 * Exposes REST endpoints under /api/system/group to list, read, create, update and delete groups.
 * Each handler forwards to GroupService and wraps the outcome in a Result. Listing can be narrowed
 * to a single department through an optional query parameter. No state is kept here besides the
 * injected service.
 */
package com.dradatro.training.module.system.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.system.dto.GroupDTO;
import com.dradatro.training.module.system.service.GroupService;
import com.dradatro.training.module.system.vo.GroupVO;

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

@Tag(name = "小组管理", description = "小组CRUD接口")
@RestController
@RequestMapping("/api/system/group")
@RequiredArgsConstructor
public class GroupController {

    /**
     * Supplied through the constructor that Lombok generates for final fields.
     */
    private final GroupService groupService;

    @Operation(summary = "获取小组列表")
    @GetMapping("/list")
    public Result<List<GroupVO>> list(
            @Parameter(description = "部门ID（可选，不传则获取全部）")
            @RequestParam(required = false) Long departmentId) {
        return Result.success(groupService.listGroups(departmentId));
    }

    @Operation(summary = "获取小组详情")
    @GetMapping("/{id}")
    public Result<GroupVO> detail(@PathVariable Long id) {
        return Result.success(groupService.getGroupDetail(id));
    }

    @Operation(summary = "创建小组")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody GroupDTO dto) {
        return Result.success(groupService.createGroup(dto));
    }

    @Operation(summary = "更新小组")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody GroupDTO dto) {
        groupService.updateGroup(dto);
        return Result.success();
    }

    @Operation(summary = "删除小组")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        groupService.deleteGroup(id);
        // The no-argument success call answers with an empty payload, which matches the Void
        // result type.
        return Result.success();
    }
}
