/*
 * Stores uploaded files in a Tencent Cloud COS bucket and turns object keys back into access and
 * preview URLs; the bean is only created when training.storage.type is set to cos. upload checks
 * the file against the configured extension list and byte limit, writes it under a dated key and
 * returns a URL built as baseUrl + "/" + key. delete accepts only URLs of that exact form and
 * strips the prefix to recover the key, so the two methods round-trip. getAccessUrl and
 * getPreviewUrl only build strings and never call the bucket.
 */
package com.dradatro.training.common.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.dradatro.training.common.config.CosConfig;
import com.dradatro.training.common.config.PreviewConfig;
import com.dradatro.training.common.dto.FileDTO;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.service.FileService;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 腾讯云 COS 文件服务实现
 */
@Slf4j
@Service
@ConditionalOnProperty(name = "training.storage.type", havingValue = "cos")
@RequiredArgsConstructor
public class CosFileServiceImpl implements FileService {

    private final COSClient cosClient;
    private final CosConfig cosConfig;
    private final PreviewConfig previewConfig;

    /**
     * Comma-separated extension list; entries are compared exactly as split, so each must be lower
     * case with no surrounding spaces to match the lowercased suffix.
     */
    @Value("${training.upload.allowed-types}")
    private String allowedTypes;

    /**
     * Upper bound in bytes, compared directly with MultipartFile.getSize().
     */
    @Value("${training.upload.max-size}")
    private Long maxSize;

    @Override
    public FileDTO upload(MultipartFile file, String folder) {
        if (file == null || file.isEmpty()) {
            throw new BusinessException(ResultCode.FILE_UPLOAD_FAILED, "文件不能为空");
        }

        String originalName = file.getOriginalFilename();
        if (StrUtil.isBlank(originalName)) {
            throw new BusinessException(ResultCode.FILE_UPLOAD_FAILED, "文件名不能为空");
        }

        // 校验文件扩展名
        String suffix = originalName.substring(originalName.lastIndexOf('.') + 1).toLowerCase();
        List<String> allowedTypeList = Arrays.asList(allowedTypes.split(","));
        // The suffix is everything after the last dot, lowercased: "Report.PDF" gives "pdf". A
        // name with no dot yields the whole name, which then has to appear in the list itself.
        if (!allowedTypeList.contains(suffix)) {
            throw new BusinessException(ResultCode.FILE_TYPE_NOT_ALLOWED,
                    "不支持的文件类型: " + suffix + "，支持的类型: " + allowedTypes);
        }

        // 校验文件大小
        if (file.getSize() > maxSize) {
            // The limit is shown through formatFileSize, so a maxSize of 10485760 reads as 10.00MB
            // in the message.
            throw new BusinessException(ResultCode.FILE_SIZE_EXCEEDED,
                    "文件大小超出限制，最大: " + formatFileSize(maxSize));
        }

        // 生成存储路径：folder/yyyy/MM/dd/uuid.ext
        String datePath = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
        // A dashless random UUID replaces the original name, so two uploads with the same name get
        // different keys; only the suffix is kept. With folder "course" and a PDF the key looks
        // like course/yyyy/MM/dd/<uuid>.pdf, and a blank folder drops the first segment.
        String storageName = IdUtil.fastSimpleUUID() + "." + suffix;
        String objectKey = (StrUtil.isNotBlank(folder) ? folder + "/" : "") + datePath + "/" + storageName;

        // 上传到COS
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(file.getSize());
            metadata.setContentType(file.getContentType());

            // getInputStream can throw IOException and putObject a CosClientException; both become
            // FILE_UPLOAD_FAILED below, so no FileDTO is built for a failed write.
            PutObjectRequest request = new PutObjectRequest(cosConfig.getBucket(), objectKey, file.getInputStream(), metadata);
            cosClient.putObject(request);
            log.info("文件上传至COS成功: {}", objectKey);
        } catch (IOException | CosClientException e) {
            log.error("文件上传至COS失败, key: {}, 原因: {}", objectKey, e.getMessage(), e);
            throw new BusinessException(ResultCode.FILE_UPLOAD_FAILED, "文件上传失败: " + e.getMessage());
        }

        // 返回结果
        FileDTO result = new FileDTO();
        result.setOriginalName(originalName);
        result.setStorageName(storageName);
        // This baseUrl + "/" + objectKey shape is the only one delete accepts, so a URL altered by
        // the caller can no longer remove the object.
        result.setUrl(cosConfig.getBaseUrl() + "/" + objectKey);
        result.setSize(file.getSize());
        result.setType(suffix);

        return result;
    }

    @Override
    public boolean delete(String fileUrl) {
        if (StrUtil.isBlank(fileUrl)) {
            return false;
        }

        // 从URL中提取objectKey：只认本存储返回的URL（baseUrl + "/" + objectKey）
        String prefix = cosConfig.getBaseUrl() + "/";
        // URLs from any other base, and relative paths, return false without contacting COS.
        if (!fileUrl.startsWith(prefix)) {
            return false;
        }
        String objectKey = fileUrl.substring(prefix.length());

        try {
            // Returns true once the call ends without a CosClientException; other runtime
            // exceptions are not caught here.
            cosClient.deleteObject(cosConfig.getBucket(), objectKey);
            log.info("COS文件删除成功: {}", objectKey);
            return true;
        } catch (CosClientException e) {
            log.error("COS文件删除失败, key: {}, 原因: {}", objectKey, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public String getAccessUrl(String relativePath) {
        if (StrUtil.isBlank(relativePath)) {
            return null;
        }
        // 如果已经是完整URL，直接返回
        if (relativePath.startsWith("http")) {
            return relativePath;
        }
        return cosConfig.getBaseUrl() + "/" + relativePath;
    }

    @Override
    public String getPreviewUrl(String fileUrl) {
        // With previews disabled, every call yields null, including images and PDFs.
        if (!previewConfig.isEnabled()) {
            return null;
        }

        String ext = fileUrl.substring(fileUrl.lastIndexOf('.') + 1).toLowerCase();

        // PDF和图片直接返回
        if (Arrays.asList("pdf", "jpg", "jpeg", "png", "gif", "webp").contains(ext)) {
            // Formats a browser can display natively go back unchanged.
            return fileUrl;
        }

        // Office文件使用预览服务预览
        if (Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx").contains(ext)) {
            // The whole file URL is Base64-encoded with the standard alphabet, then URL-encoded so
            // that '+', '/' and '=' survive as the url parameter of /onlinePreview.
            String encodedUrl = URLEncoder.encode(
                    Base64.getEncoder().encodeToString(fileUrl.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            return previewConfig.getServerUrl() + "/onlinePreview?url=" + encodedUrl;
        }

        // Any other extension falls back to the original URL rather than null.
        return fileUrl;
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long size) {
        // Thresholds are powers of 1024, with two decimals above bytes: 500 gives "500B" and 1536
        // gives "1.50KB". The int product 1024*1024*1024 is 1073741824, still below
        // Integer.MAX_VALUE.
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
