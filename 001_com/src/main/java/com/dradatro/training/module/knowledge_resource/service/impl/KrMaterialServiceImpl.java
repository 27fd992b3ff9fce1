/*
 * Manages uploaded learning materials, each stored as a file in a folder that belongs to a
 * department. Every operation reads the current user from UserContextHolder. A user with role
 * LECTURER is confined to their own department's folders and materials, and other roles are not
 * restricted here. Upload takes the file extension, maps it to a type through resolveFileType,
 * applies that type's size limit, stores the file through FileService, and saves a record whose
 * department is taken from the folder. The single-material operations all start with
 * getAndCheckPermission, which loads the record and applies the department rule.
 */
package com.dradatro.training.module.knowledge_resource.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.dto.FileDTO;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.service.FileService;
import com.dradatro.training.module.knowledge_resource.dto.request.MaterialBatchMoveDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.MaterialRenameDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.MaterialVO;
import com.dradatro.training.module.knowledge_resource.dto.response.PreviewUrlVO;
import com.dradatro.training.module.knowledge_resource.entity.KrFolder;
import com.dradatro.training.module.knowledge_resource.entity.KrMaterial;
import com.dradatro.training.module.knowledge_resource.enums.KrMaterialType;
import com.dradatro.training.module.knowledge_resource.mapper.KrFolderMapper;
import com.dradatro.training.module.knowledge_resource.mapper.KrMaterialMapper;
import com.dradatro.training.module.knowledge_resource.service.KrMaterialService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class KrMaterialServiceImpl implements KrMaterialService {

    /**
     * Size limits in bytes. For example, 100L * 1024 * 1024 is 104857600. The long literals keep
     * the 2GB product from overflowing int.
     */
    private static final long MAX_DOCUMENT_SIZE = 100L * 1024 * 1024;        // 100MB
    private static final long MAX_IMAGE_SIZE = 50L * 1024 * 1024;            // 50MB
    private static final long MAX_VIDEO_AUDIO_SIZE = 2L * 1024 * 1024 * 1024; // 2GB

    /**
     * Extensions are compared in lower case, and none appears in two sets, so the order in which
     * resolveFileType checks them does not change the result.
     */
    private static final Set<String> VIDEO_EXTS = Set.of("mp4", "avi", "mov", "flv");
    private static final Set<String> AUDIO_EXTS = Set.of("mp3", "wav", "aac", "flac");
    private static final Set<String> IMAGE_EXTS = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final Set<String> DOC_EXTS = Set.of("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx");

    private final KrMaterialMapper materialMapper;
    private final KrFolderMapper folderMapper;
    private final FileService fileService;

    @Override
    public PageResult<MaterialVO> list(Long folderId, String fileType, Integer pageNum, Integer pageSize) {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name. An
        // empty string is treated like no filter.
        Integer fileTypeCode = null;
        if (fileType != null && !fileType.isEmpty()) {
            fileTypeCode = KrMaterialType.valueOf(fileType).getCode();
        }

        UserContext ctx = UserContextHolder.getContext();
        LambdaQueryWrapper<KrMaterial> wrapper = new LambdaQueryWrapper<KrMaterial>()
                .eq(folderId != null, KrMaterial::getFolderId, folderId)
                .eq(fileTypeCode != null, KrMaterial::getFileType, fileTypeCode)
                .orderByDesc(KrMaterial::getUploadTime);

        // Lecturers see only their department's materials, even when folderId points at another
        // department's folder.
        if ("LECTURER".equals(ctx.getRole())) {
            wrapper.eq(KrMaterial::getDepartmentId, ctx.getDepartmentId());
        }

        Page<KrMaterial> page = materialMapper.selectPage(new Page<>(pageNum, pageSize), wrapper);
        List<MaterialVO> list = page.getRecords().stream().map(this::toVO).collect(Collectors.toList());
        // The total comes from the paged query, while pageNum and pageSize are the caller's values
        // rather than any values the pager may have adjusted.
        return new PageResult<>(pageNum, pageSize, page.getTotal(), list);
    }

    @Override
    public MaterialVO upload(Long folderId, MultipartFile file) {
        UserContext ctx = UserContextHolder.getContext();

        // 校验文件夹存在且部门匹配
        KrFolder folder = folderMapper.selectById(folderId);
        if (folder == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "文件夹不存在");
        }
        // The lecturer check compares the folder's department, so an upload into another
        // department's folder is refused before any file is stored.
        if ("LECTURER".equals(ctx.getRole()) && !folder.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }

        // 识别文件类型
        String originalName = file.getOriginalFilename();
        if (originalName == null || !originalName.contains(".")) {
            throw new BusinessException(ResultCode.FILE_TYPE_NOT_ALLOWED, "无法识别的文件类型");
        }
        // Takes the text after the last dot in lower case. For "a.b.MP4" the result is "mp4". For
        // "report." the result is "", which resolveFileType rejects.
        String ext = originalName.substring(originalName.lastIndexOf('.') + 1).toLowerCase();
        int fileType = resolveFileType(ext);

        // 文件大小校验
        validateFileSize(file.getSize(), fileType, ext);

        // 上传文件
        String storageFolder = "knowledge-resource/" + ctx.getDepartmentId() + "/" + folderId;
        FileDTO fileDTO = fileService.upload(file, storageFolder);

        // 保存记录
        KrMaterial material = new KrMaterial();
        // The display name drops only the last extension, so "a.b.mp4" becomes "a.b".
        material.setName(originalName.substring(0, originalName.lastIndexOf('.')));
        material.setFolderId(folderId);
        // 素材归属文件夹所在部门
        material.setDepartmentId(folder.getDepartmentId());
        material.setFileType(fileType);
        material.setFileName(originalName);
        material.setFileUrl(fileDTO.getUrl());
        material.setFileSize(file.getSize());
        material.setFileExt(ext);
        material.setUploaderId(ctx.getUserId());
        material.setUploadTime(LocalDateTime.now());
        // New materials start with status 1, which toVO shows as normal.
        material.setStatus(1);
        materialMapper.insert(material);

        return toVO(material);
    }

    @Override
    public void rename(Long id, MaterialRenameDTO dto) {
        KrMaterial m = getAndCheckPermission(id);
        m.setName(dto.getName());
        materialMapper.updateById(m);
    }

    @Override
    public void delete(Long id) {
        getAndCheckPermission(id);
        materialMapper.deleteById(id);
    }

    @Override
    public void changeStatus(Long id, Integer status) {
        getAndCheckPermission(id);
        // The existence and permission check runs first, so an unknown id is reported even when
        // status is also missing.
        if (status == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "状态不能为空");
        }
        // Only the status column is written. Passing null as the entity means nothing else on the
        // row is touched.
        materialMapper.update(null, new LambdaUpdateWrapper<KrMaterial>()
                .eq(KrMaterial::getId, id)
                .set(KrMaterial::getStatus, status));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchMove(MaterialBatchMoveDTO dto) {
        UserContext ctx = UserContextHolder.getContext();
        KrFolder target = folderMapper.selectById(dto.getTargetFolderId());
        if (target == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "目标文件夹不存在");
        }
        // The target folder must be in the lecturer's department. Each listed material must be
        // too, so a lecturer cannot pull another department's material into their own folder.
        if ("LECTURER".equals(ctx.getRole()) && !target.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }
        if ("LECTURER".equals(ctx.getRole())) {
            for (Long materialId : dto.getMaterialIds()) {
                KrMaterial m = materialMapper.selectById(materialId);
                // Ids that match no row are skipped here rather than rejected.
                if (m != null && !m.getDepartmentId().equals(ctx.getDepartmentId())) {
                    throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
                }
            }
        }
        // The ids are joined into one string, so [1, 2, 3] becomes "1,2,3". The mapper updates the
        // folder and department of those rows together.
        String ids = dto.getMaterialIds().stream().map(String::valueOf).collect(Collectors.joining(","));
        materialMapper.batchUpdateFolder(ids, target.getId(), target.getDepartmentId());
    }

    @Override
    public PreviewUrlVO getPreviewUrl(Long id) {
        KrMaterial m = getAndCheckPermission(id);
        // Taken-down materials, with status 0, cannot be previewed. getAccessUrl has no such
        // check.
        if (m.getStatus() == 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "素材已下架");
        }
        String url;
        // Documents get the file service's preview URL. Video, audio and image files get their
        // plain access URL.
        if (m.getFileType() == KrMaterialType.DOCUMENT.getCode()) {
            url = fileService.getPreviewUrl(m.getFileUrl());
        } else {
            url = fileService.getAccessUrl(m.getFileUrl());
        }
        return new PreviewUrlVO(url, m.getFileExt());
    }

    @Override
    public PreviewUrlVO getAccessUrl(Long id) {
        KrMaterial m = getAndCheckPermission(id);
        return new PreviewUrlVO(fileService.getAccessUrl(m.getFileUrl()), m.getFileExt());
    }

    /**
     * Maps an extension to a type code, checking video, audio, image and document in turn. Any
     * extension outside the four sets is rejected with its name in the message.
     */
    private int resolveFileType(String ext) {
        if (VIDEO_EXTS.contains(ext)) {
            return KrMaterialType.VIDEO.getCode();
        }
        if (AUDIO_EXTS.contains(ext)) {
            return KrMaterialType.AUDIO.getCode();
        }
        if (IMAGE_EXTS.contains(ext)) {
            return KrMaterialType.IMAGE.getCode();
        }
        if (DOC_EXTS.contains(ext)) {
            return KrMaterialType.DOCUMENT.getCode();
        }
        throw new BusinessException(ResultCode.FILE_TYPE_NOT_ALLOWED,
                "不支持的文件格式：" + ext + "，请上传视频/音频/图片/文档类文件");
    }

    /**
     * Documents are limited to 100MB and images to 50MB. Every other type, meaning video or audio,
     * falls to the 2GB branch.
     */
    private void validateFileSize(long size, int fileType, String ext) {
        long limit;
        String limitDesc;
        if (fileType == KrMaterialType.DOCUMENT.getCode()) {
            limit = MAX_DOCUMENT_SIZE;
            limitDesc = "100MB";
        } else if (fileType == KrMaterialType.IMAGE.getCode()) {
            limit = MAX_IMAGE_SIZE;
            limitDesc = "50MB";
        } else {
            limit = MAX_VIDEO_AUDIO_SIZE;
            limitDesc = "2GB";
        }
        // A file exactly at the limit passes. For example, a 60MB jpg is 62914560 bytes, which is
        // above 52428800, so it is rejected.
        if (size > limit) {
            throw new BusinessException(ResultCode.FILE_SIZE_EXCEEDED,
                    "文件大小超出限制（" + ext + " 类型上限 " + limitDesc + "）");
        }
    }

    /**
     * Loads the material or fails with not found, and then refuses a lecturer whose department
     * differs from the material's. Other roles pass unchecked.
     */
    private KrMaterial getAndCheckPermission(Long id) {
        KrMaterial m = materialMapper.selectById(id);
        if (m == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "素材不存在");
        }
        UserContext ctx = UserContextHolder.getContext();
        if ("LECTURER".equals(ctx.getRole()) && !m.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }
        return m;
    }

    /**
     * The type description comes from KrMaterialType.of on the stored code. The status label is
     * normal only for status 1, and every other value is shown as taken down.
     */
    private MaterialVO toVO(KrMaterial m) {
        MaterialVO vo = new MaterialVO();
        vo.setId(m.getId());
        vo.setName(m.getName());
        vo.setFolderId(m.getFolderId());
        vo.setDepartmentId(m.getDepartmentId());
        vo.setFileType(m.getFileType());
        vo.setFileTypeName(KrMaterialType.of(m.getFileType()).getDesc());
        vo.setFileName(m.getFileName());
        vo.setFileSize(m.getFileSize());
        vo.setFileUrl(m.getFileUrl());
        vo.setFileExt(m.getFileExt());
        vo.setUploaderId(m.getUploaderId());
        vo.setUploadTime(m.getUploadTime());
        vo.setStatus(m.getStatus());
        vo.setStatusName(m.getStatus() == 1 ? "正常" : "已下架");
        return vo;
    }
}
