/*
 * Exposes REST endpoints under /api/knowledge/cover-template, each delegating to
 * CoverTemplateService and wrapping the service's return value in Result. The full listing,
 * create, edit, status toggle and delete handlers all carry RequireRole(ADMIN), while the active
 * listing carries no role annotation. Edit and status changes take the template id from the path.
 * The status endpoint checks its own input and answers with an error Result instead of calling the
 * service.
 */
package com.dradatro.training.module.knowledge.controller;

import com.dradatro.training.common.annotation.RequireRole;
import com.dradatro.training.common.enums.UserRole;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.dto.CoverTemplateDTO;
import com.dradatro.training.module.knowledge.service.CoverTemplateService;
import com.dradatro.training.module.knowledge.vo.CoverTemplateVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;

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
 * 封面底板管理接口。
 *
 * <p>ADMIN 可对底板做 CRUD 与启用/禁用；启用底板列表不限角色，用于选底板面板。</p>
 *
 * <ul>
 *   <li>{@code GET /list}：ADMIN 专属（底板管理页拉全量）</li>
 *   <li>{@code GET /active}：不限角色（选底板面板）</li>
 *   <li>{@code POST/PUT/DELETE}：ADMIN 专属</li>
 * </ul>
 */
@Tag(name = "封面底板管理", description = "封面底板 CRUD 接口")
@RestController
@RequestMapping("/api/knowledge/cover-template")
@RequiredArgsConstructor
public class CoverTemplateController {

    /**
     * Final and injected through the Lombok-generated constructor; the controller holds no other
     * state.
     */
    private final CoverTemplateService coverTemplateService;

    @Operation(summary = "全量底板列表（含禁用）", description = "仅 ADMIN 可访问，用于底板管理页")
    @RequireRole(UserRole.ADMIN)
    @GetMapping("/list")
    public Result<List<CoverTemplateVO>> list() {
        return Result.success(coverTemplateService.listAll());
    }

    /**
     * This is the only handler in the class with no RequireRole annotation, so it declares no
     * ADMIN restriction.
     */
    @Operation(summary = "启用底板列表", description = "ADMIN/LECTURER 可访问，用于选底板面板")
    @GetMapping("/active")
    public Result<List<CoverTemplateVO>> active() {
        return Result.success(coverTemplateService.listActive());
    }

    @Operation(summary = "新增底板")
    @RequireRole(UserRole.ADMIN)
    @PostMapping
    public Result<Long> create(@Valid @RequestBody CoverTemplateDTO dto) {
        return Result.success(coverTemplateService.create(dto));
    }

    @Operation(summary = "编辑底板")
    @RequireRole(UserRole.ADMIN)
    @PutMapping("/{id}")
    public Result<Void> update(@PathVariable Long id, @Valid @RequestBody CoverTemplateDTO dto) {
        // Overwrites any id sent in the body with the path id, so the service always updates the
        // record named in the URL.
        dto.setId(id);
        coverTemplateService.update(dto);
        return Result.success();
    }

    @Operation(summary = "启用/禁用底板")
    @RequireRole(UserRole.ADMIN)
    @PutMapping("/{id}/status")
    public Result<Void> updateStatus(@PathVariable Long id, @RequestBody Map<String, Integer> body) {
        // The body is a loose map rather than a DTO, so the key is read by name, and a body
        // without a "status" key yields null.
        Integer status = body.get("status");
        // The null check must come first because the comparisons unbox the Integer; for example
        // {"status": 2} or {} returns BAD_REQUEST here and the service is never called.
        if (status == null || (status != 0 && status != 1)) {
            return Result.error(ResultCode.BAD_REQUEST, "status 参数无效，必须为 0 或 1");
        }
        coverTemplateService.updateStatus(id, status);
        return Result.success();
    }

    @Operation(summary = "删除底板")
    @RequireRole(UserRole.ADMIN)
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        // Success is returned only once the service call returns normally; an exception from it
        // propagates out of this method.
        coverTemplateService.delete(id);
        return Result.success();
    }
}
