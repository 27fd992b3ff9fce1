/*
 * Maps material endpoints under /api/knowledge-resource/material onto the material service, with
 * one call per handler and every return wrapped in a Result. Listing is paged by folder, and
 * upload takes a multipart file plus a target folder id. The two URL endpoints return the
 * service's PreviewUrlVO unchanged. Rename, delete, status change and batch move return an empty
 * success only when the service call completes without an exception. Bean validation rejects
 * bodies annotated @Valid before they reach the service.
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

    @Operation(summary = "查询素材列表")
    @GetMapping
    public Result<PageResult<MaterialVO>> list(@RequestParam Long folderId,
                                                @RequestParam(defaultValue = "1") Integer pageNum,
                                                @RequestParam(defaultValue = "20") Integer pageSize) {
        // Paging falls back to page 1 with 20 items when pageNum or pageSize is omitted. folderId
        // is required, so a request lacking it fails binding before the service runs.
        return Result.success(materialService.list(folderId, pageNum, pageSize));
    }

    @Operation(summary = "上传素材")
    @PostMapping("/upload")
    public Result<MaterialVO> upload(@RequestParam Long folderId, @RequestParam("file") MultipartFile file) {
        // The multipart part must be named file. The upload is passed to the service as received,
        // and the resulting MaterialVO is returned to the caller.
        return Result.success(materialService.upload(folderId, file));
    }

    @Operation(summary = "重命名素材")
    @PutMapping("/{id}/name")
    public Result<Void> rename(@PathVariable Long id, @Valid @RequestBody MaterialRenameDTO dto) {
        materialService.rename(id, dto);
        return Result.success();
    }

    @Operation(summary = "删除素材")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        materialService.delete(id);
        return Result.success();
    }

    @Operation(summary = "下架/上架素材")
    @PutMapping("/{id}/status")
    public Result<Void> changeStatus(@PathVariable Long id, @RequestBody Map<String, Integer> body) {
        // The body is read as a plain map, so only the integer under the key status is used and no
        // bean validation applies to it.
        materialService.changeStatus(id, body.get("status"));
        return Result.success();
    }

    @Operation(summary = "批量转移素材")
    @PutMapping("/batch-move")
    public Result<Void> batchMove(@Valid @RequestBody MaterialBatchMoveDTO dto) {
        // Validation has already ensured at least one material id and a non-null target folder
        // before this call.
        materialService.batchMove(dto);
        return Result.success();
    }

    @Operation(summary = "获取素材预览URL")
    @GetMapping("/{id}/preview-url")
    public Result<PreviewUrlVO> getPreviewUrl(@PathVariable Long id) {
        // The preview and access endpoints share the PreviewUrlVO response type but call separate
        // service methods.
        return Result.success(materialService.getPreviewUrl(id));
    }

    @Operation(summary = "获取素材访问URL")
    @GetMapping("/{id}/access-url")
    public Result<PreviewUrlVO> getAccessUrl(@PathVariable Long id) {
        return Result.success(materialService.getAccessUrl(id));
    }
}
