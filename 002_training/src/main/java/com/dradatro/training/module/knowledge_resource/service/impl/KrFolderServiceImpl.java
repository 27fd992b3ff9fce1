/*
 * Manages a folder tree of up to five levels per department, plus a user list for folders whose
 * visibility is 2. Each write passes getAndCheckPermission before touching data, and create
 * measures the parent's depth by walking parent ids upward. getTree loads all matching folders in
 * one query and nests them in memory from parent id 0. Visibility users live in a separate table:
 * create fills it, updateVisibility clears and refills it, and delete empties it before removing a
 * folder whose live children and materials both count 0.
 */
package com.dradatro.training.module.knowledge_resource.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge_resource.dto.request.FolderCreateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.FolderUpdateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.FolderVisibilityDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.FolderTreeVO;
import com.dradatro.training.module.knowledge_resource.entity.KrFolder;
import com.dradatro.training.module.knowledge_resource.entity.KrFolderVisibilityUser;
import com.dradatro.training.module.knowledge_resource.mapper.KrFolderMapper;
import com.dradatro.training.module.knowledge_resource.mapper.KrFolderVisibilityUserMapper;
import com.dradatro.training.module.knowledge_resource.mapper.KrMaterialMapper;
import com.dradatro.training.module.knowledge_resource.service.KrFolderService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lecturers are confined to their own department: the tree is filtered for them, writes pass
 * getAndCheckPermission, and create uses the caller's department for a root folder and the
 * parent's department for a child.
 */
@Service
@RequiredArgsConstructor
public class KrFolderServiceImpl implements KrFolderService {

    private final KrFolderMapper folderMapper;
    private final KrFolderVisibilityUserMapper visibilityUserMapper;
    private final KrMaterialMapper materialMapper;

    /**
     * A parent at depth 5 or more rejects new children, so the deepest folder sits at level 5,
     * counting a root folder as level 1.
     */
    private static final int MAX_DEPTH = 5;

    /* 查询文件夹树（按部门过滤） */
    @Override
    public List<FolderTreeVO> getTree(Long departmentId) {
        UserContext ctx = UserContextHolder.getContext();
        LambdaQueryWrapper<KrFolder> wrapper = new LambdaQueryWrapper<KrFolder>();
        // Lecturers always see only their own department, and the departmentId argument is ignored
        // for them; other roles see the given department, or every department when it is null.
        if ("LECTURER".equals(ctx.getRole())) {
            wrapper.eq(KrFolder::getDepartmentId, ctx.getDepartmentId());
        } else if (departmentId != null) {
            wrapper.eq(KrFolder::getDepartmentId, departmentId);
        }
        List<KrFolder> all = folderMapper.selectList(wrapper);
        // Nesting starts at parent id 0, the root marker that create stores, with depth 1; a
        // folder whose parent is missing from the filtered list never appears in the tree.
        return buildTree(all, 0L, 1);
    }

    /* 新建文件夹 */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long create(FolderCreateDTO dto) {
        UserContext ctx = UserContextHolder.getContext();
        Long deptId = ctx.getDepartmentId();

        /* 层级上限校验 */
        if (dto.getParentId() != null && dto.getParentId() > 0) {
            // 父文件夹须存在且有权操作；子文件夹归属父文件夹所在部门
            deptId = getAndCheckPermission(dto.getParentId()).getDepartmentId();
            // Example: with parent C under B under A under root, the depth is 3, so the new folder
            // becomes level 4; a parent at depth 5 throws.
            int depth = getDepth(dto.getParentId());
            if (depth >= MAX_DEPTH) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "已达最大层级限制（5层）");
            }
        }

        /* 自定义可见范围必须选人 */
        if (dto.getVisibility() == 2 && (dto.getVisibleUserIds() == null || dto.getVisibleUserIds().isEmpty())) {
            // The check runs before the insert, so a custom-visibility folder is never saved
            // without at least one user.
            throw new BusinessException(ResultCode.BAD_REQUEST, "请至少选择一名可见人员");
        }

        KrFolder folder = new KrFolder();
        folder.setName(dto.getName());
        // A null parent id is stored as 0, the root marker that buildTree starts from.
        folder.setParentId(dto.getParentId() == null ? 0L : dto.getParentId());
        folder.setDepartmentId(deptId);
        folder.setVisibility(dto.getVisibility());
        folder.setCreatorId(ctx.getUserId());
        // The insert must run first, because MyBatis-Plus writes the generated id back into folder
        // and the visibility rows below read it.
        folderMapper.insert(folder);

        /* 保存可见范围人员 */
        if (dto.getVisibility() == 2 && dto.getVisibleUserIds() != null) {
            dto.getVisibleUserIds().forEach(userId -> {
                KrFolderVisibilityUser vu = new KrFolderVisibilityUser();
                vu.setFolderId(folder.getId());
                vu.setUserId(userId);
                visibilityUserMapper.insert(vu);
            });
        }
        return folder.getId();
    }

    /* 重命名文件夹 */
    @Override
    public void rename(Long id, FolderUpdateDTO dto) {
        KrFolder folder = getAndCheckPermission(id);
        folder.setName(dto.getName());
        folderMapper.updateById(folder);
    }

    /* 变更可见范围 */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateVisibility(Long id, FolderVisibilityDTO dto) {
        getAndCheckPermission(id);
        if (dto.getVisibility() == 2 && (dto.getVisibleUserIds() == null || dto.getVisibleUserIds().isEmpty())) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "请至少选择一名可见人员");
        }
        // A null entity means only the set clause applies, so name, parent and department stay
        // untouched.
        folderMapper.update(null,
                new LambdaUpdateWrapper<KrFolder>()
                        .eq(KrFolder::getId, id)
                        .set(KrFolder::getVisibility, dto.getVisibility())
        );
        /* 清空旧的可见范围人员，重新写入 */
        visibilityUserMapper.deleteByFolderId(id);
        // The old users were deleted just above whatever the new visibility is, so switching away
        // from 2 leaves no users; everything rolls back together if an insert fails.
        if (dto.getVisibility() == 2 && dto.getVisibleUserIds() != null) {
            dto.getVisibleUserIds().forEach(userId -> {
                KrFolderVisibilityUser vu = new KrFolderVisibilityUser();
                vu.setFolderId(id);
                vu.setUserId(userId);
                visibilityUserMapper.insert(vu);
            });
        }
    }

    /* 删除文件夹（需为空） */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        getAndCheckPermission(id);
        // Both counts skip soft-deleted rows, so a folder whose subfolders and materials are all
        // deleted can be removed; subfolders are reported before materials.
        if (folderMapper.countChildrenByFolderId(id) > 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "请先删除子文件夹");
        }
        if (materialMapper.countByFolderId(id) > 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "请先删除或转移文件夹内的素材");
        }
        // Visibility rows are removed first so that none outlive the folder, and the transaction
        // rolls both back if deleteById fails.
        visibilityUserMapper.deleteByFolderId(id);
        folderMapper.deleteById(id);
    }

    /* 计算层级深度 */
    private int getDepth(Long folderId) {
        // Counts the folder itself and each ancestor until parent id 0, so a root folder has depth
        // 1; a folder that can't be found still adds 1 before the walk stops.
        int depth = 0;
        Long current = folderId;
        while (current != null && current > 0) {
            depth++;
            KrFolder f = folderMapper.selectById(current);
            if (f == null) break;
            current = f.getParentId();
        }
        return depth;
    }

    /**
     * Throws DATA_NOT_FOUND for an unknown id and FORBIDDEN for a lecturer outside the folder's
     * department, while other roles pass for any department; it returns the loaded folder for
     * callers that need its fields.
     */
    private KrFolder getAndCheckPermission(Long id) {
        KrFolder folder = folderMapper.selectById(id);
        if (folder == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "文件夹不存在");
        }
        UserContext ctx = UserContextHolder.getContext();
        if ("LECTURER".equals(ctx.getRole()) && !folder.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }
        return folder;
    }

    /* 递归构建树结构 */
    private List<FolderTreeVO> buildTree(List<KrFolder> all, Long parentId, int depth) {
        // Each call scans the whole list for children of parentId and recurses once per match, so
        // n folders cost about n scans of n entries; depth numbers levels the same way getDepth
        // does.
        return all.stream()
                .filter(f -> f.getParentId().equals(parentId))
                .map(f -> {
                    FolderTreeVO vo = new FolderTreeVO();
                    vo.setId(f.getId());
                    vo.setName(f.getName());
                    vo.setParentId(f.getParentId());
                    vo.setDepartmentId(f.getDepartmentId());
                    vo.setVisibility(f.getVisibility());
                    vo.setDepth(depth);
                    vo.setChildren(buildTree(all, f.getId(), depth + 1));
                    return vo;
                }).collect(Collectors.toList());
    }
}
