/*
 * Stores uploaded files on the local disk under a configured root and maps them to URLs beginning
 * with /uploads/. Spring creates this bean when training.storage.type is local or unset, and init
 * runs once to create the root before requests arrive. upload validates the file, writes it to
 * folder/yyyy/MM/dd/<uuid>.<suffix> and returns that path as the URL; delete and getAccessUrl
 * convert such a URL back to or from its relative path.
 */
package com.dradatro.training.common.service.impl;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.dradatro.training.common.dto.FileDTO;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.service.FileService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 本地文件存储服务实现
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "training.storage.type", havingValue = "local", matchIfMissing = true)
public class LocalFileServiceImpl implements FileService {

    @Value("${training.upload.path}")
    private String uploadPath;

    /**
     * Entries are compared as written after splitting on commas, with no trimming or lowercasing,
     * so they must be lowercase suffixes without spaces or dots, such as pdf,docx.
     */
    @Value("${training.upload.allowed-types}")
    private String allowedTypes;

    @Value("${training.upload.max-size}")
    private Long maxSize;

    @PostConstruct
    public void init() {
        // 启动时确保上传目录存在并检查写入权限
        File uploadDir = new File(uploadPath);
        if (!uploadDir.exists()) {
            boolean created = uploadDir.mkdirs();
            log.info("初始化上传目录: {}, 创建结果: {}", uploadPath, created);
        } else {
            log.info("上传目录已存在: {}", uploadPath);
        }
        // An unwritable or uncreated root only logs an error; start-up continues and the problem
        // surfaces later as a failed write in upload.
        if (!uploadDir.canWrite()) {
            log.error("上传目录无写入权限: {}", uploadPath);
        }
    }

    @Override
    public FileDTO upload(MultipartFile file, String folder) {
        if (file == null || file.isEmpty()) {
            throw new BusinessException(ResultCode.FILE_UPLOAD_FAILED, "文件不能为空");
        }

        // 获取原始文件名
        String originalName = file.getOriginalFilename();
        if (StrUtil.isBlank(originalName)) {
            throw new BusinessException(ResultCode.FILE_UPLOAD_FAILED, "文件名不能为空");
        }

        // 获取文件后缀
        String suffix = FileUtil.getSuffix(originalName).toLowerCase();

        // 检查文件类型
        List<String> allowedTypeList = Arrays.asList(allowedTypes.split(","));
        // The suffix is lowercased before this check, so Report.PDF is matched as pdf; the test is
        // exact membership in the split list.
        if (!allowedTypeList.contains(suffix)) {
            throw new BusinessException(ResultCode.FILE_TYPE_NOT_ALLOWED,
                    "不支持的文件类型: " + suffix + "，支持的类型: " + allowedTypes);
        }

        // 检查文件大小
        if (file.getSize() > maxSize) {
            // Example: with maxSize 10485760 an 11 MB file fails here and the message shows the
            // limit as 10.00MB via formatFileSize.
            throw new BusinessException(ResultCode.FILE_SIZE_EXCEEDED,
                    "文件大小超出限制，最大: " + formatFileSize(maxSize));
        }

        // 生成存储文件名
        String datePath = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        // A random UUID name avoids clashes between uploads with the same original name; only the
        // validated suffix is kept from the client's name.
        String storageName = IdUtil.fastSimpleUUID() + "." + suffix;
        // A blank folder drops its segment, giving yyyy/MM/dd/<uuid>.<suffix>; folder
        // knowledge/video gives knowledge/video/yyyy/MM/dd/<uuid>.<suffix>.
        String relativePath = (StrUtil.isNotBlank(folder) ? folder + "/" : "") + datePath + "/" + storageName;
        String fullPath = uploadPath + "/" + relativePath;

        // 创建目录
        File destFile = new File(fullPath);
        // 目标路径必须位于上传目录内
        if (!destFile.toPath().toAbsolutePath().normalize()
                .startsWith(new File(uploadPath).toPath().toAbsolutePath().normalize())) {
            // Both paths are made absolute and normalized before the prefix test, so a folder like
            // ../other that climbs out of uploadPath is rejected before any directory is created.
            throw new BusinessException(ResultCode.FILE_UPLOAD_FAILED, "非法的文件夹路径");
        }
        log.info("准备保存文件, 目标路径: {}", fullPath);
        try {
            FileUtil.mkParentDirs(destFile);
            log.info("父目录创建成功: {}", destFile.getParentFile().getAbsolutePath());
        } catch (Exception e) {
            log.error("创建父目录失败, 路径: {}", destFile.getParentFile().getAbsolutePath(), e);
            throw new BusinessException(ResultCode.FILE_UPLOAD_FAILED, "创建上传目录失败");
        }

        // 保存文件
        try {
            file.transferTo(destFile);
            log.info("文件上传成功: {}", fullPath);
        } catch (IOException e) {
            log.error("文件上传失败, 目标路径: {}, 原因: {}", fullPath, e.getMessage(), e);
            throw new BusinessException(ResultCode.FILE_UPLOAD_FAILED, "文件保存失败: " + e.getMessage());
        }

        // 构建返回结果
        FileDTO dto = new FileDTO();
        dto.setOriginalName(originalName);
        dto.setStorageName(storageName);
        // The /uploads/ prefix is the same one delete strips and getAccessUrl adds, so the
        // returned url round-trips through those methods.
        dto.setUrl("/uploads/" + relativePath);
        dto.setSize(file.getSize());
        dto.setType(suffix);

        return dto;
    }

    @Override
    public boolean delete(String fileUrl) {
        if (StrUtil.isBlank(fileUrl)) {
            return false;
        }

        // 从URL提取相对路径
        String relativePath = fileUrl.replace("/uploads/", "");
        // replace removes each occurrence of /uploads/, turning a URL from upload back into its
        // path relative to uploadPath.
        String fullPath = uploadPath + "/" + relativePath;

        File file = new File(fullPath);
        // 只允许删除上传目录内的文件
        if (!file.toPath().toAbsolutePath().normalize()
                .startsWith(new File(uploadPath).toPath().toAbsolutePath().normalize())) {
            // Paths that normalize outside uploadPath, such as ones containing ../, return false
            // without touching the disk, as do blank URLs and missing files.
            return false;
        }
        if (file.exists()) {
            boolean deleted = FileUtil.del(file);
            log.info("删除文件: {}, 结果: {}", fullPath, deleted);
            return deleted;
        }

        return false;
    }

    @Override
    public String getAccessUrl(String relativePath) {
        if (StrUtil.isBlank(relativePath)) {
            return null;
        }

        // Already-prefixed input is returned unchanged, so calling this twice does not double the
        // prefix.
        if (relativePath.startsWith("/uploads/")) {
            return relativePath;
        }

        return "/uploads/" + relativePath;
    }

    /**
     * 本地存储没有在线预览服务，返回文件访问URL
     */
    @Override
    public String getPreviewUrl(String fileUrl) {
        return getAccessUrl(fileUrl);
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long size) {
        // Picks the largest unit the size reaches: 512 gives 512B, 1536 gives 1.50KB, 10485760
        // gives 10.00MB.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2fMB", size / (1024.0 * 1024));
        } else {
            return String.format("%.2fGB", size / (1024.0 * 1024 * 1024));
        }
    }
}
