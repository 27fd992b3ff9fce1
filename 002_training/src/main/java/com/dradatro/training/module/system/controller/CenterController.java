/*
 * Exposes REST endpoints under /api/system/center to list, read, create, update and delete
 * centers. Each handler calls CenterService once and wraps what it returns in a Result. The
 * controller keeps no state of its own beyond the injected service, so handlers do not depend on
 * one another or on call order.
 */
package com.dradatro.training.module.system.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.system.dto.CenterDTO;
import com.dradatro.training.module.system.service.CenterService;
import com.dradatro.training.module.system.vo.CenterVO;

import io.swagger.v3.oas.annotations.Operation;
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
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "中心管理", description = "中心CRUD接口")
@RestController
@RequestMapping("/api/system/center")
@RequiredArgsConstructor
public class CenterController {

    /**
     * Supplied through the constructor that Lombok generates for final fields.
     */
    private final CenterService centerService;

    @Operation(summary = "获取中心列表")
    @GetMapping("/list")
    public Result<List<CenterVO>> list() {
        return Result.success(centerService.listCenters());
    }

    @Operation(summary = "获取中心详情")
    @GetMapping("/{id}")
    public Result<CenterVO> detail(@PathVariable Long id) {
        return Result.success(centerService.getCenterDetail(id));
    }

    @Operation(summary = "创建中心")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody CenterDTO dto) {
        return Result.success(centerService.createCenter(dto));
    }

    @Operation(summary = "更新中心")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody CenterDTO dto) {
        centerService.updateCenter(dto);
        // The no-argument success call answers with an empty payload, which matches the Void
        // result type.
        return Result.success();
    }

    @Operation(summary = "删除中心")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        centerService.deleteCenter(id);
        return Result.success();
    }
}
