/*
 * Exposes the material endpoints under /api/knowledge-resource/material: listing, upload, rename,
 * delete, status change, moving between folders, and URL lookup. Each handler passes its path,
 * query or body values straight to KrMaterialService and wraps the return value in Result.success.
 * Permission and validation errors come from the service as exceptions.
 */
package com.dradatro.training.module.knowledge_resource.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.knowledge_resource.dto.request.MaterialBatchMoveDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.MaterialRenameDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.MaterialVO;
import com.dradatro.training.module.knowledge_resource.dto.response.PreviewUrlVO;
import com.dradatro.training.module.knowledge_resource.service.KrMaterialService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.Map;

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
import org.springframework.web.multipart.MultipartFile;

@Tag(name = "知识资源-素材管理")
@RestController
@RequestMapping("/api/knowledge-resource/material")
@RequiredArgsConstructor
public class KrMaterialController {

    private final KrMaterialService materialService;

    /**
     * pageNum defaults to 1 and pageSize to 20. fileType, when given, must exactly match a
     * KrMaterialType constant name, because the service looks it up with valueOf.
     */
    @Operation(summary = "查询素材列表")
    @GetMapping
    public Result<PageResult<MaterialVO>> list(
            @RequestParam(required = false) Long folderId,
            @RequestParam(required = false) String fileType,
            @RequestParam(defaultValue = "1") Integer pageNum,
            @RequestParam(defaultValue = "20") Integer pageSize) {
        return Result.success(materialService.list(folderId, fileType, pageNum, pageSize));
    }

    /**
     * folderId is required. The service uses the file's original name to find its type and size
     * limit, and the stored material takes the folder's department.
     */
    @Operation(summary = "上传素材")
    @PostMapping("/upload")
    public Result<MaterialVO> upload(
            @RequestParam Long folderId,
            @RequestParam("file") MultipartFile file) {
        return Result.success(materialService.upload(folderId, file));
    }

    @Operation(summary = "重命名素材")
    @PutMapping("/{id}/name")
    public Result<Void> rename(@PathVariable Long id, @Valid @RequestBody MaterialRenameDTO dto) {
        materialService.rename(id, dto);
        return Result.success();
    }

    /**
     * Deletion goes through the same department check as rename and status change, so a lecturer
     * can delete only materials of their own department.
     */
    @Operation(summary = "删除素材")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        materialService.delete(id);
        return Result.success();
    }

    /**
     * Expects a JSON body such as {"status": 0}. A missing key passes null, which the service refuses.
     */
    @Operation(summary = "下架/上架素材")
    @PutMapping("/{id}/status")
    public Result<Void> changeStatus(@PathVariable Long id, @RequestBody Map<String, Integer> body) {
        // The value is passed through as given, so any integer is accepted. The service's view
        // treats 1 as normal and any other value as taken down.
        materialService.changeStatus(id, body.get("status"));
        return Result.success();
    }

    /**
     * The body is validated before the service runs. The whole move is one transaction, so a
     * permission failure on any material moves none of them.
     */
    @Operation(summary = "批量转移素材")
    @PutMapping("/batch-move")
    public Result<Void> batchMove(@Valid @RequestBody MaterialBatchMoveDTO dto) {
        materialService.batchMove(dto);
        return Result.success();
    }

    /**
     * Documents get the file service's preview URL and other types get the plain access URL.
     * Taken-down materials are refused.
     */
    @Operation(summary = "获取素材预览URL")
    @GetMapping("/{id}/preview-url")
    public Result<PreviewUrlVO> getPreviewUrl(@PathVariable Long id) {
        return Result.success(materialService.getPreviewUrl(id));
    }

    /**
     * Returns the plain access URL for any type and does not look at the material's status.
     */
    @Operation(summary = "获取素材访问URL")
    @GetMapping("/{id}/access-url")
    public Result<PreviewUrlVO> getAccessUrl(@PathVariable Long id) {
        return Result.success(materialService.getAccessUrl(id));
    }
}
