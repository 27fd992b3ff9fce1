/*
 * Manages lecturer records, each tied to exactly one user and taking its department from that user
 * at creation. Paging goes through the mapper's custom selectLecturerPage, which returns view
 * objects directly; this class then only adds a display name for the status. Detail assembles its
 * view from the lecturer row plus separate user and level lookups. Create and update call
 * validateLevelBelongsToDepartment whenever a level is given, so a lecturer can only hold a level
 * from its own department. Enable and disable just rewrite the status field.
 */
package com.dradatro.training.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.enums.UserStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.dto.LecturerDTO;
import com.dradatro.training.module.system.dto.LecturerQueryDTO;
import com.dradatro.training.module.system.entity.Lecturer;
import com.dradatro.training.module.system.entity.LecturerLevel;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.LecturerLevelMapper;
import com.dradatro.training.module.system.mapper.LecturerMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.system.service.LecturerService;
import com.dradatro.training.module.system.vo.LecturerVO;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class LecturerServiceImpl extends ServiceImpl<LecturerMapper, Lecturer> implements LecturerService {

    /**
     * Supplies the user behind a lecturer: existence and department on create, and name, phone and
     * avatar on detail.
     */
    private final UserMapper userMapper;
    /**
     * Used to resolve level names and to check which department a level belongs to.
     */
    private final LecturerLevelMapper lecturerLevelMapper;

    @Override
    public PageResult<LecturerVO> pageLecturers(LecturerQueryDTO queryDTO) {
        // The page number and page size come straight from the query DTO.
        IPage<LecturerVO> page = new Page<>(queryDTO.getCurrent(), queryDTO.getSize());
        // The department and level ids, either of which may be null, are handed to the mapper's
        // query together with the page.
        IPage<LecturerVO> result = baseMapper.selectLecturerPage(page,
                queryDTO.getDepartmentId(), queryDTO.getLevelId());

        // 填充状态名称
        result.getRecords().forEach(vo -> {
            // In the paged view the status is a string, and Enum.valueOf throws if it matches no
            // UserStatus constant.
            if (vo.getStatus() != null) {
                // Only ENABLED is shown as "启用". Every other status is shown as "停用".
                vo.setStatusName(UserStatus.valueOf(vo.getStatus()) == UserStatus.ENABLED ? "启用" : "停用");
            }
        });

        return PageResult.of(result, result.getRecords());
    }

    @Override
    public LecturerVO getLecturerDetail(Long id) {
        Lecturer lecturer = this.getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }

        LecturerVO vo = new LecturerVO();
        vo.setId(lecturer.getId());
        vo.setUserId(lecturer.getUserId());
        vo.setDepartmentId(lecturer.getDepartmentId());
        vo.setLevelId(lecturer.getLevelId());
        // Storing the enum's name gives the same string form that the paged query's views carry.
        vo.setStatus(lecturer.getStatus().name());
        vo.setStatusName(lecturer.getStatus() == UserStatus.ENABLED ? "启用" : "停用");
        vo.setDescription(lecturer.getDescription());
        vo.setCreateTime(lecturer.getCreateTime());

        // 补充用户信息
        User user = userMapper.selectById(lecturer.getUserId());
        // If the user row is missing, realName, phone and avatar stay null, but the detail is
        // still returned.
        if (user != null) {
            vo.setRealName(user.getRealName());
            vo.setPhone(user.getPhone());
            vo.setAvatar(user.getAvatar());
        }

        // 补充等级名称
        if (lecturer.getLevelId() != null) {
            // A dangling level id leaves levelName unset rather than failing.
            LecturerLevel level = lecturerLevelMapper.selectById(lecturer.getLevelId());
            if (level != null) {
                vo.setLevelName(level.getName());
            }
        }

        return vo;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createLecturer(LecturerDTO dto) {
        // 校验用户存在
        User user = userMapper.selectById(dto.getUserId());
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }

        // 校验用户未被设为讲师
        long existing = this.count(new LambdaQueryWrapper<Lecturer>()
                .eq(Lecturer::getUserId, dto.getUserId()));
        // Each user may have at most one lecturer record.
        if (existing > 0) {
            throw new BusinessException(ResultCode.LECTURER_EXISTS);
        }

        // 校验等级归属该部门
        if (dto.getLevelId() != null) {
            // The level is checked against the user's department, because that is the department
            // the new lecturer will get.
            validateLevelBelongsToDepartment(dto.getLevelId(), user.getDepartmentId());
        }

        Lecturer lecturer = new Lecturer();
        lecturer.setUserId(dto.getUserId());
        // The department is copied from the user once, and updateLecturer never changes it, so it
        // stays as it was at creation.
        lecturer.setDepartmentId(user.getDepartmentId());
        lecturer.setLevelId(dto.getLevelId());
        // New lecturers always start enabled.
        lecturer.setStatus(UserStatus.ENABLED);
        lecturer.setDescription(dto.getDescription());
        this.save(lecturer);
        return lecturer.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateLecturer(Long id, LecturerDTO dto) {
        Lecturer lecturer = this.getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }

        // 更新等级时校验部门归属
        if (dto.getLevelId() != null) {
            // The check uses the lecturer's stored department, since this method has no way to
            // change it.
            validateLevelBelongsToDepartment(dto.getLevelId(), lecturer.getDepartmentId());
        }

        // The level and description are overwritten even when null, so sending no level unbinds
        // the lecturer from any level.
        lecturer.setLevelId(dto.getLevelId());
        lecturer.setDescription(dto.getDescription());
        this.updateById(lecturer);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteLecturer(Long id) {
        Lecturer lecturer = this.getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }
        // Only the lecturer row is removed, and the linked user is left as it is.
        this.removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void enableLecturer(Long id) {
        Lecturer lecturer = this.getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }
        // No check is made on the current status, so enabling an already enabled lecturer still
        // issues an update.
        lecturer.setStatus(UserStatus.ENABLED);
        this.updateById(lecturer);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void disableLecturer(Long id) {
        Lecturer lecturer = this.getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }
        // Like enabling, this always writes, whatever the current status is.
        lecturer.setStatus(UserStatus.DISABLED);
        this.updateById(lecturer);
    }

    /**
     * 校验讲师等级是否属于指定部门
     */
    private void validateLevelBelongsToDepartment(Long levelId, Long departmentId) {
        // An unknown level id fails with LECTURER_LEVEL_NOT_FOUND before the department comparison
        // runs.
        LecturerLevel level = lecturerLevelMapper.selectById(levelId);
        if (level == null) {
            throw new BusinessException(ResultCode.LECTURER_LEVEL_NOT_FOUND);
        }
        // Department ids are compared with equals; for example, a level in department 5 given to a
        // lecturer in department 7 is rejected with BAD_REQUEST.
        if (!level.getDepartmentId().equals(departmentId)) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "所选等级不属于该部门");
        }
    }
}
