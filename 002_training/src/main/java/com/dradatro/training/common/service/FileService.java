package com.dradatro.training.common.service;

import com.dradatro.training.common.dto.FileDTO;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件服务接口
 */
public interface FileService {

    /**
     * 上传文件
     * @param file 文件
     * @param folder 文件夹路径
     * @return 文件信息
     */
    FileDTO upload(MultipartFile file, String folder);

    /**
     * 删除文件
     * @param fileUrl 文件URL
     * @return 是否成功
     */
    boolean delete(String fileUrl);

    /**
     * 获取文件访问URL
     * @param relativePath 相对路径
     * @return 完整URL
     */
    String getAccessUrl(String relativePath);

    /**
     * 获取在线预览URL
     * @param fileUrl 文件URL
     * @return 预览URL
     */
    String getPreviewUrl(String fileUrl);
}
