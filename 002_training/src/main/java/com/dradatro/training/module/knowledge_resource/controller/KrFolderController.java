/*
 * Exposes folder operations under /api/knowledge-resource/folder as a thin REST layer. Each
 * handler hands its path id and validated body straight to the folder service and wraps the
 * outcome in a Result. The tree and create handlers return the service's value. Rename, visibility
 * change and delete return an empty success once the service call returns without throwing. Bean
 * validation checks request bodies before any service call, so a body that fails its constraints
 * never reaches the service.
 */
package com.dradatro.training.module.knowledge_resource.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.knowledge_resource.dto.request.FolderCreateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.FolderUpdateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.FolderVisibilityDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.FolderTreeVO;
import com.dradatro.training.module.knowledge_resource.service.KrFolderService;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "知识资源-文件夹管理")
@RestController
@RequestMapping("/api/knowledge-resource/folder")
@RequiredArgsConstructor
public class KrFolderController {

    /**
     * Injected through the Lombok-generated constructor. The controller keeps no other state, so
     * all handlers share this one service.
     */
    private final KrFolderService folderService;

    @Operation(summary = "查询文件夹树")
    @GetMapping("/tree")
    public Result<List<FolderTreeVO>> tree(@RequestParam(required = false) Long departmentId) {
        // departmentId is optional, so a request without it passes null and leaves any default
        // scoping to the service.
        return Result.success(folderService.getTree(departmentId));
    }

    @Operation(summary = "创建文件夹")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody FolderCreateDTO dto) {
        // The Long returned by the service is sent back as the response payload.
        return Result.success(folderService.create(dto));
    }

    @Operation(summary = "重命名文件夹")
    @PutMapping("/{id}/name")
    public Result<Void> rename(@PathVariable Long id, @Valid @RequestBody FolderUpdateDTO dto) {
        // The path id and the validated body are passed separately, so the id in the URL decides
        // which folder the service renames.
        folderService.rename(id, dto);
        return Result.success();
    }

    @Operation(summary = "修改文件夹可见范围")
    @PutMapping("/{id}/visibility")
    public Result<Void> updateVisibility(@PathVariable Long id, @Valid @RequestBody FolderVisibilityDTO dto) {
        // The body must carry a non-null visibility value; the user id list may be absent and is
        // passed along as the client sent it.
        folderService.updateVisibility(id, dto);
        return Result.success();
    }

    @Operation(summary = "删除文件夹")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        folderService.delete(id);
        return Result.success();
    }
}
