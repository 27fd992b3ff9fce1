/*
 * Exposes HTTP endpoints under /api/file that hand uploaded multipart files and delete requests to
 * the injected FileService and wrap its return value in Result.success. The three upload endpoints
 * differ only in the target folder: a caller-chosen one, or the fixed knowledge/document and
 * knowledge/video folders. Validation, storage and error codes all come from the service.
 */
package com.dradatro.training.common.controller;

import com.dradatro.training.common.dto.FileDTO;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.service.FileService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传控制器
 */
@Tag(name = "文件管理", description = "文件上传下载接口")
@RestController
@RequestMapping("/api/file")
@RequiredArgsConstructor
public class FileController {

    /**
     * Supplied through the Lombok-generated constructor, so whichever FileService bean the context
     * provides handles storage.
     */
    private final FileService fileService;

    @Operation(summary = "上传文件")
    @PostMapping("/upload")
    public Result<FileDTO> upload(
            @Parameter(description = "文件") @RequestParam("file") MultipartFile file,
            @Parameter(description = "子文件夹") @RequestParam(value = "folder", defaultValue = "common") String folder) {
        // The folder text is passed as given, defaulting to common when absent; keeping it inside
        // the storage root is left to the service.
        return Result.success(fileService.upload(file, folder));
    }

    @Operation(summary = "上传知识库文档")
    @PostMapping("/upload/document")
    public Result<FileDTO> uploadDocument(@RequestParam("file") MultipartFile file) {
        return Result.success(fileService.upload(file, "knowledge/document"));
    }

    @Operation(summary = "上传知识库视频")
    @PostMapping("/upload/video")
    public Result<FileDTO> uploadVideo(@RequestParam("file") MultipartFile file) {
        return Result.success(fileService.upload(file, "knowledge/video"));
    }

    @Operation(summary = "删除文件")
    @DeleteMapping("/delete")
    public Result<Boolean> delete(@Parameter(description = "文件URL") @RequestParam String fileUrl) {
        // A false result still arrives wrapped in success, so callers read the Boolean to learn
        // whether anything was removed.
        return Result.success(fileService.delete(fileUrl));
    }
}
