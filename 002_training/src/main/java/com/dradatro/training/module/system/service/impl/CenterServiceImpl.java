/*
 * Serves centers, the top level of the organization, on a MyBatis-Plus base that supplies list,
 * count, getById, save, updateById and removeById for the center table. Listing returns flat views
 * with no departments. The detail view fills in the center's departments through the department
 * service, which in turn looks up each department's center name. Create and update keep center
 * names unique across all centers, and deletion is refused while any department still points at
 * the center. The write methods run in transactions that roll back on any exception.
 */
package com.dradatro.training.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.dto.CenterDTO;
import com.dradatro.training.module.system.entity.Center;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.mapper.CenterMapper;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.service.CenterService;
import com.dradatro.training.module.system.service.DepartmentService;
import com.dradatro.training.module.system.vo.CenterVO;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 中心服务实现类 (MyBatis-Plus版)
 */
@Service
@RequiredArgsConstructor
public class CenterServiceImpl extends ServiceImpl<CenterMapper, Center> implements CenterService {

    /**
     * 部门Mapper
     */
    private final DepartmentMapper departmentMapper;

    /**
     * 部门Service（用于获取部门列表）
     */
    @Lazy
    private final DepartmentService departmentService;

    @Override
    public List<CenterVO> listCenters() {
        LambdaQueryWrapper<Center> queryWrapper = new LambdaQueryWrapper<>();
        // Orders by sort order, then by id, so centers that share a sort order still come back in
        // a stable order.
        queryWrapper.orderByAsc(Center::getSortOrder, BaseEntity::getId);

        List<Center> centers = list(queryWrapper);
        List<CenterVO> voList = new ArrayList<>();

        for (Center center : centers) {
            // Passing false leaves departments unset, so listing all centers costs a single query.
            voList.add(convertToVO(center, false));
        }

        return voList;
    }

    @Override
    public CenterVO getCenterDetail(Long id) {
        Center center = getById(id);
        if (center == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "中心不存在");
        }
        // Passing true makes the view carry the center's departments, fetched with one extra
        // listing call.
        return convertToVO(center, true);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createCenter(CenterDTO dto) {
        // 检查名称是否重复
        LambdaQueryWrapper<Center> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Center::getName, dto.getName());
        // Any other center with exactly the same name blocks creation.
        if (count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "中心名称已存在");
        }

        // 创建中心
        Center center = new Center();
        center.setName(dto.getName());
        // A missing sort order defaults to 0, which places the new center ahead of any center with
        // a positive sort value.
        center.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);

        save(center);
        // The id is read back from the entity after save, which MyBatis-Plus fills with the
        // generated key.
        return center.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateCenter(CenterDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "中心ID不能为空");
        }

        Center center = getById(dto.getId());
        if (center == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "中心不存在");
        }

        // 检查名称是否重复（排除自己）
        LambdaQueryWrapper<Center> queryWrapper = new LambdaQueryWrapper<>();
        // The ne on id excludes the center being edited, so saving it with its own unchanged name
        // is not counted as a duplicate.
        queryWrapper.eq(Center::getName, dto.getName())
                   .ne(BaseEntity::getId, dto.getId());
        if (count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "中心名称已存在");
        }

        // 更新中心
        center.setName(dto.getName());
        // A null sort order keeps the stored value, unlike create, which substitutes 0.
        if (dto.getSortOrder() != null) {
            center.setSortOrder(dto.getSortOrder());
        }

        updateById(center);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCenter(Long id) {
        Center center = getById(id);
        if (center == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "中心不存在");
        }

        // 检查是否有下级部门
        LambdaQueryWrapper<Department> deptQuery = new LambdaQueryWrapper<>();
        deptQuery.eq(Department::getCenterId, id);
        // Only departments are checked, so every department under the center must be deleted or
        // moved before the center can be removed.
        if (departmentMapper.selectCount(deptQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该中心下存在部门，无法删除");
        }

        removeById(id);
    }

    /**
     * 转换为VO
     */
    private CenterVO convertToVO(Center center, boolean includeChildren) {
        CenterVO vo = new CenterVO();
        vo.setId(center.getId());
        vo.setName(center.getName());
        vo.setSortOrder(center.getSortOrder());
        vo.setCreateTime(center.getCreateTime());

        if (includeChildren) {
            // Delegates to the department listing filtered by this center, so the children come
            // sorted by sort order and id, without their own groups loaded.
            vo.setDepartments(departmentService.listDepartments(center.getId()));
        }

        return vo;
    }
}
