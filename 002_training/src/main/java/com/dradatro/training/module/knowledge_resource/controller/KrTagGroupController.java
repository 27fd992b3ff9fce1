/*
 * Publishes tag group endpoints under /api/knowledge-resource/tag-group, forwarding each request
 * to the tag group service and wrapping the result in a Result. Listing can be narrowed by
 * department, and creation returns the service's Long. Update, delete and status change return an
 * empty success once the service call completes. Bodies annotated @Valid fail validation before
 * the service is invoked.
 */
package com.dradatro.training.module.knowledge_resource.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.knowledge_resource.dto.request.TagGroupCreateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.TagGroupUpdateDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.TagGroupVO;
import com.dradatro.training.module.knowledge_resource.service.KrTagGroupService;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "知识资源-标签组管理")
@RestController
@RequestMapping("/api/knowledge-resource/tag-group")
@RequiredArgsConstructor
public class KrTagGroupController {

    private final KrTagGroupService tagGroupService;

    @Operation(summary = "查询标签组列表")
    @GetMapping
    public Result<List<TagGroupVO>> list(@RequestParam(required = false) Long departmentId) {
        // departmentId is optional. When it is left out, the service receives null and decides the
        // scope.
        return Result.success(tagGroupService.list(departmentId));
    }

    @Operation(summary = "创建标签组")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody TagGroupCreateDTO dto) {
        // The create DTO must pass bean validation, and the Long the service returns becomes the
        // payload.
        return Result.success(tagGroupService.create(dto));
    }

    @Operation(summary = "编辑标签组")
    @PutMapping("/{id}")
    public Result<Void> update(@PathVariable Long id, @Valid @RequestBody TagGroupUpdateDTO dto) {
        tagGroupService.update(id, dto);
        return Result.success();
    }

    @Operation(summary = "删除标签组")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        tagGroupService.delete(id);
        return Result.success();
    }

    @Operation(summary = "启用/停用标签组")
    @PutMapping("/{id}/status")
    public Result<Void> changeStatus(@PathVariable Long id, @RequestBody Map<String, Integer> body) {
        // As with the material status endpoint, the raw map body is not validated, and only the
        // integer under the key status reaches the service.
        tagGroupService.changeStatus(id, body.get("status"));
        return Result.success();
    }
}
