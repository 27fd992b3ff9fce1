/*
 * Manages knowledge-resource materials inside folders: paged listing, upload to file storage with
 * type and size checks, renaming, deleting, status changes, batch moves between folders, and
 * preview or access URLs. Every operation reads the caller from UserContextHolder. A caller whose
 * role is "LECTURER" is confined to records of their own department, and any other role skips that
 * check. Upload resolves the type from the extension, checks that type's size limit, stores the
 * file through FileService and only then inserts a KrMaterial row, so a rejected file never
 * reaches storage. Single-record operations load and authorize through getAndCheckPermission, and
 * results are shaped by toVO.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 素材 Service 实现
 *
 * <p>文件上传流程：接收 multipart 文件 → 根据扩展名确定类型 → 校验大小 → 生成 COS 目录 → 上传 → 写库。</p>
 * <p>COS 目录规范：knowledge-resource/{departmentId}/{folderId}</p>
 * <p>文件大小限制：文档 100MB / 图片 50MB / 视频音频 2GB</p>
 *
 * @see KrMaterialService
 * @see FileService
 */
@Service
@RequiredArgsConstructor
public class KrMaterialServiceImpl implements KrMaterialService {

    private static final Logger log = LoggerFactory.getLogger(KrMaterialServiceImpl.class);

    // ===== 文件大小上限（字节）=====
    /** 文档类型上限：100MB */
    private static final long MAX_DOCUMENT_SIZE = 100L * 1024 * 1024;
    /** 图片类型上限：50MB */
    private static final long MAX_IMAGE_SIZE = 50L * 1024 * 1024;
    /** 视频/音频上限：2GB */
    private static final long MAX_VIDEO_AUDIO_SIZE = 2L * 1024 * 1024 * 1024;

    /** 视频文件扩展名白名单 */
    private static final Set<String> VIDEO_EXTS = Set.of("mp4", "avi", "mov", "flv");
    /** 音频文件扩展名白名单 */
    private static final Set<String> AUDIO_EXTS = Set.of("mp3", "wav", "aac", "flac");
    /** 图片文件扩展名白名单 */
    private static final Set<String> IMAGE_EXTS = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp");
    /** 文档文件扩展名白名单 */
    private static final Set<String> DOC_EXTS = Set.of("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx");

    /**
     * The two mappers read and write material and folder rows, and fileService does the storage
     * upload and builds URLs; all three are injected through the Lombok-generated constructor.
     */
    private final KrMaterialMapper materialMapper;
    private final KrFolderMapper folderMapper;
    private final FileService fileService;

    /**
     * 分页查询文件夹下的素材。
     *
     * <p>讲师身份自动加部门过滤，结果按上传时间倒序返回。</p>
     *
     * @param folderId 所属文件夹 ID
     * @param pageNum  页码
     * @param pageSize 每页条数
     * @return 分页素材列表
     */
    @Override
    public PageResult<MaterialVO> list(Long folderId, Integer pageNum, Integer pageSize) {
        // The folder ID is not checked for existence here; an unknown ID simply matches no rows
        // and yields an empty page.
        UserContext ctx = UserContextHolder.getContext();

        // 构建查询条件：按文件夹过滤 + 按上传时间倒序
        LambdaQueryWrapper<KrMaterial> wrapper = new LambdaQueryWrapper<KrMaterial>()
                .eq(KrMaterial::getFolderId, folderId)
                .orderByDesc(KrMaterial::getUploadTime);

        // 讲师身份：仅查看本部门素材
        if ("LECTURER".equals(ctx.getRole())) {
            // For a lecturer this department condition is ANDed with the folder condition, so
            // listing another department's folder returns an empty page instead of an error; other
            // roles see every material in the folder.
            wrapper.eq(KrMaterial::getDepartmentId, ctx.getDepartmentId());
        }

        // MyBatis-Plus fetches the requested page and counts the total under the same conditions;
        // the PageResult echoes the requested pageNum and pageSize rather than values read back
        // from the Page.
        Page<KrMaterial> page = materialMapper.selectPage(new Page<>(pageNum, pageSize), wrapper);
        List<MaterialVO> list = page.getRecords().stream().map(this::toVO).collect(Collectors.toList());
        return new PageResult<>(pageNum, pageSize, page.getTotal(), list);
    }

    /**
     * 上传素材文件。
     *
     * <p>完整流程：</p>
     * <ol>
     *   <li>校验文件夹存在 + 部门权限</li>
     *   <li>根据扩展名识别文件类型（视频/音频/图片/文档）</li>
     *   <li>校验文件大小是否超限</li>
     *   <li>生成 COS 目录并上传文件</li>
     *   <li>保存素材记录</li>
     * </ol>
     *
     * @param folderId 文件夹 ID
     * @param file     前端上传的文件
     * @return 新上传的素材 VO
     */
    @Override
    public MaterialVO upload(Long folderId, MultipartFile file) {
        UserContext ctx = UserContextHolder.getContext();

        // 1. 校验文件夹存在 + 部门权限
        KrFolder folder = folderMapper.selectById(folderId);
        // The folder must exist before anything else happens, because its department decides both
        // permission and the department stored on the new record.
        if (folder == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "文件夹不存在");
        }
        // This check runs before the file is read, so a lecturer aiming at another department's
        // folder is rejected without touching storage.
        if ("LECTURER".equals(ctx.getRole()) && !folder.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }

        // 2. 识别文件类型
        String originalName = file.getOriginalFilename();
        // A name without any dot has no extension and is rejected here, which also keeps the
        // lastIndexOf calls below from returning -1.
        if (originalName == null || !originalName.contains(".")) {
            throw new BusinessException(ResultCode.FILE_TYPE_NOT_ALLOWED, "无法识别的文件类型");
        }
        // The extension is everything after the last dot, lowercased: "Report.v2.PDF" gives "pdf",
        // which resolveFileType maps to the document type, and the record name later becomes
        // "Report.v2". A name ending in a dot gives an empty extension that matches no whitelist
        // and is rejected.
        String ext = originalName.substring(originalName.lastIndexOf('.') + 1).toLowerCase();
        int fileType = resolveFileType(ext);

        // 3. 校验文件大小
        validateFileSize(file.getSize(), fileType, ext);

        // 4. 上传到文件存储（目录：knowledge-resource/{deptId}/{folderId}）
        String storageFolder = "knowledge-resource/" + ctx.getDepartmentId() + "/" + folderId;
        // The storage path uses the caller's department, while the record below takes the folder's
        // department; for a lecturer the two match because of the earlier check, but for other
        // roles they can differ.
        FileDTO fileDTO = fileService.upload(file, storageFolder);

        // 5. 保存素材记录
        KrMaterial material = new KrMaterial();
        // 去掉扩展名作为素材名称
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
        // The upload time is set in code, and list orders by it; status 1 marks the material as
        // active, which toVO shows as "正常".
        material.setUploadTime(LocalDateTime.now());
        material.setStatus(1);

        // MyBatis-Plus insert writes the generated ID back into the entity, so the VO returned
        // below carries it.
        materialMapper.insert(material);
        return toVO(material);
    }

    /**
     * 重命名素材（仅修改素材名称，不改文件）。
     *
     * @param id  素材 ID
     * @param dto 重命名请求体
     */
    @Override
    public void rename(Long id, MaterialRenameDTO dto) {
        // Only the display name changes; fileName, fileUrl and the stored file keep their values.
        KrMaterial m = getAndCheckPermission(id);
        m.setName(dto.getName());
        materialMapper.updateById(m);
    }

    /**
     * 删除素材。
     *
     * @param id 素材 ID
     */
    @Override
    public void delete(Long id) {
        // The lookup serves only existence and permission; the row is then deleted by ID, and this
        // method makes no call to fileService for the stored file.
        getAndCheckPermission(id);
        materialMapper.deleteById(id);
    }

    /**
     * 上下架素材。
     *
     * @param id     素材 ID
     * @param status 目标状态（1=正常 / 0=已下架）
     */
    @Override
    public void changeStatus(Long id, Integer status) {
        getAndCheckPermission(id);
        // Permission runs before the null check, so an unknown material reports not-found even
        // when status is null; any non-null value is written as given.
        if (status == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "状态不能为空");
        }
        // The update wrapper sets only the status column, leaving every other column of the row
        // unchanged.
        materialMapper.update(null,
                new LambdaUpdateWrapper<KrMaterial>()
                        .eq(KrMaterial::getId, id)
                        .set(KrMaterial::getStatus, status));
    }

    /**
     * 批量移动素材到目标文件夹。
     *
     * <p>批量更新素材所属文件夹及部门。</p>
     *
     * @param dto 批量移动请求体
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchMove(MaterialBatchMoveDTO dto) {
        // The method runs in one transaction that rolls back on any exception, so the folder
        // update below either completes or leaves no change.
        UserContext ctx = UserContextHolder.getContext();

        KrFolder target = folderMapper.selectById(dto.getTargetFolderId());
        if (target == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "目标文件夹不存在");
        }
        // The target folder must exist, and for a lecturer it must belong to their own department.
        if ("LECTURER".equals(ctx.getRole()) && !target.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }

        // 讲师身份：待移动素材须均属本部门
        if ("LECTURER".equals(ctx.getRole()) && dto.getMaterialIds() != null && !dto.getMaterialIds().isEmpty()) {
            // selectBatchIds returns only rows that exist, so IDs with no matching material are
            // not checked here. One found material from another department fails the whole
            // request; non-lecturers skip this loop.
            List<KrMaterial> materials = materialMapper.selectBatchIds(dto.getMaterialIds());
            for (KrMaterial m : materials) {
                if (!ctx.getDepartmentId().equals(m.getDepartmentId())) {
                    throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
                }
            }
        }

        // 素材 ID 列表拼接为逗号分隔字符串
        String ids = dto.getMaterialIds().stream()
                .map(String::valueOf)
                .collect(Collectors.joining(","));

        // The IDs are joined into one string, e.g. [3, 7, 12] becomes "3,7,12", and passed with
        // the target folder's ID and department, so moved materials take on the target folder's
        // department.
        materialMapper.batchUpdateFolder(ids, target.getId(), target.getDepartmentId());
    }

    /**
     * 获取预览 URL。
     *
     * <p>文档类型返回预览地址，其他类型返回访问地址；已下架素材不可预览。</p>
     *
     * @param id 素材 ID
     * @return 预览 URL + 文件扩展名
     */
    @Override
    public PreviewUrlVO getPreviewUrl(Long id) {
        KrMaterial m = getAndCheckPermission(id);
        // Status 0 blocks preview; any other status value passes.
        if (m.getStatus() == 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "素材已下架");
        }

        String url;
        // Only the document type goes through fileService.getPreviewUrl; video, audio and image
        // materials get the plain access URL from getAccessUrl.
        if (m.getFileType() == KrMaterialType.DOCUMENT.getCode()) {
            // 文档类型：预览地址
            url = fileService.getPreviewUrl(m.getFileUrl());
        } else {
            // 视频/音频/图片：返回 COS 访问 URL
            url = fileService.getAccessUrl(m.getFileUrl());
        }
        return new PreviewUrlVO(url, m.getFileExt());
    }

    /**
     * 获取素材的访问 URL。
     *
     * @param id 素材 ID
     * @return 访问 URL + 文件扩展名
     */
    @Override
    public PreviewUrlVO getAccessUrl(Long id) {
        // Unlike getPreviewUrl there is no status check here, so a material with status 0 still
        // gets an access URL.
        KrMaterial m = getAndCheckPermission(id);
        return new PreviewUrlVO(fileService.getAccessUrl(m.getFileUrl()), m.getFileExt());
    }

    // ===== 内部工具方法 =====

    /**
     * 根据文件扩展名识别文件类型。
     *
     * @param ext 文件扩展名（小写）
     * @return 文件类型枚举 code
     */
    private int resolveFileType(String ext) {
        // The four whitelists share no extension, so the checking order does not change the
        // result; an extension in none of them throws FILE_TYPE_NOT_ALLOWED with the extension in
        // the message.
        if (VIDEO_EXTS.contains(ext)) return KrMaterialType.VIDEO.getCode();
        if (AUDIO_EXTS.contains(ext)) return KrMaterialType.AUDIO.getCode();
        if (IMAGE_EXTS.contains(ext)) return KrMaterialType.IMAGE.getCode();
        if (DOC_EXTS.contains(ext)) return KrMaterialType.DOCUMENT.getCode();
        throw new BusinessException(ResultCode.FILE_TYPE_NOT_ALLOWED,
                "不支持的文件格式：" + ext + "，请上传视频/音频/图片/文档类文件");
    }

    /**
     * 校验文件大小是否超限。
     *
     * @param size     文件大小（字节）
     * @param fileType 文件类型
     * @param ext      文件扩展名
     */
    private void validateFileSize(long size, int fileType, String ext) {
        long limit;
        String limitDesc;
        // Documents get 100MB, images 50MB, and everything else, meaning video and audio, falls
        // through to 2GB; that limit, 2147483648 bytes, is computed in long arithmetic because it
        // exceeds the int range.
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
        // The limit is inclusive: a document of exactly 104857600 bytes passes, while 104857601
        // bytes fails with FILE_SIZE_EXCEEDED.
        if (size > limit) {
            throw new BusinessException(ResultCode.FILE_SIZE_EXCEEDED,
                    "文件大小超出限制（" + ext + " 类型上限 " + limitDesc + "）");
        }
    }

    /**
     * 获取素材并校验权限（讲师仅可操作本部门）。
     *
     * @param id 素材 ID
     * @return 素材实体
     */
    private KrMaterial getAndCheckPermission(Long id) {
        // Shared loader for rename, delete, changeStatus, getPreviewUrl and getAccessUrl; a
        // missing row fails with DATA_NOT_FOUND before any permission check.
        KrMaterial m = materialMapper.selectById(id);
        if (m == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "素材不存在");
        }
        UserContext ctx = UserContextHolder.getContext();
        // Only the "LECTURER" role is compared by department; every other role passes unchecked.
        if ("LECTURER".equals(ctx.getRole()) && !m.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }
        return m;
    }

    /**
     * 实体转 VO，填充类型名称和状态名称。
     *
     * @param m 素材实体
     * @return 素材 VO
     */
    private MaterialVO toVO(KrMaterial m) {
        MaterialVO vo = new MaterialVO();
        vo.setId(m.getId());
        vo.setName(m.getName());
        vo.setFolderId(m.getFolderId());
        vo.setDepartmentId(m.getDepartmentId());
        vo.setFileType(m.getFileType());
        // The display name comes from looking up the stored type code in KrMaterialType.
        vo.setFileTypeName(KrMaterialType.of(m.getFileType()).getDesc());
        vo.setFileName(m.getFileName());
        vo.setFileSize(m.getFileSize());
        vo.setFileExt(m.getFileExt());
        vo.setUploaderId(m.getUploaderId());
        vo.setUploadTime(m.getUploadTime());
        vo.setStatus(m.getStatus());
        // Status 1 shows as "正常"; any other value, including 0, shows as "已下架".
        vo.setStatusName(m.getStatus() == 1 ? "正常" : "已下架");
        return vo;
    }
}
