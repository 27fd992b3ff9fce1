/*
 * Manages lecturer records on top of MyBatis-Plus ServiceImpl, with LecturerMapper as the base
 * mapper: paged listing, detail assembly, create, update, delete and status toggling. Listing
 * relies on a custom mapper query that returns LecturerVO rows, whose numeric status text is
 * rewritten to enum names. The detail view is built field by field and then filled in from the
 * user and lecturer-level tables. Each update, delete and status method first loads the lecturer
 * and raises LECTURER_NOT_FOUND when it is absent. Create and update share
 * validateLevelBelongsToDepartment, which ties a chosen level to the lecturer's department.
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

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LecturerServiceImpl extends ServiceImpl<LecturerMapper, Lecturer> implements LecturerService {

    /**
     * Used to load the linked user for detail enrichment, and to check the user exists and copy
     * its department on create.
     */
    private final UserMapper userMapper;
    /**
     * Reads levels both for the level name in details and for the department check.
     */
    private final LecturerLevelMapper lecturerLevelMapper;

    @Override
    public PageResult<LecturerVO> pageLecturers(LecturerQueryDTO queryDTO) {
        // current and size come straight from the query DTO; the mapper fills this page's records
        // and totals.
        IPage<LecturerVO> page = new Page<>(queryDTO.getCurrent(), queryDTO.getSize());
        IPage<LecturerVO> result = baseMapper.selectLecturerPage(page, queryDTO.getDepartmentId(), queryDTO.getLevelId());

        // Convert status to name
        result.getRecords().forEach(vo -> {
            // status arrives as a numeric string; for example "1" is parsed, mapped through
            // UserStatus.of and replaced by the constant name. Integer.parseInt throws
            // NumberFormatException on non-numeric text. If of yields null the raw text stays, and
            // any status other than ENABLED gets the second label.
            if (vo.getStatus() != null) {
                UserStatus status = UserStatus.of(Integer.parseInt(vo.getStatus()));
                vo.setStatus(status != null ? status.name() : vo.getStatus());
                vo.setStatusName(status == UserStatus.ENABLED ? "启用" : "停用");
            }
        });

        return PageResult.of(result, result.getRecords());
    }

    @Override
    public LecturerVO getLecturerDetail(Long id) {
        Lecturer lecturer = getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }

        // Manual query for detail
        LecturerVO vo = new LecturerVO();
        // Built by hand because this path does not use the paged query. realName, phone, avatar
        // and levelName are filled below only when the related rows exist, otherwise they stay
        // unset.
        vo.setId(lecturer.getId());
        vo.setUserId(lecturer.getUserId());
        vo.setDepartmentId(lecturer.getDepartmentId());
        vo.setLevelId(lecturer.getLevelId());
        vo.setStatus(lecturer.getStatus().name());
        vo.setStatusName(lecturer.getStatus() == UserStatus.ENABLED ? "启用" : "停用");
        vo.setDescription(lecturer.getDescription());
        vo.setCreateTime(lecturer.getCreateTime());

        // Get user info
        User user = userMapper.selectById(lecturer.getUserId());
        if (user != null) {
            vo.setRealName(user.getRealName());
            vo.setPhone(user.getPhone());
            vo.setAvatar(user.getAvatar());
        }

        // Get level info
        if (lecturer.getLevelId() != null) {
            LecturerLevel level = lecturerLevelMapper.selectById(lecturer.getLevelId());
            if (level != null) {
                vo.setLevelName(level.getName());
            }
        }

        return vo;
    }

    /**
     * rollbackFor = Exception.class rolls back on checked exceptions as well as runtime ones; the
     * same holds for every write method below.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createLecturer(LecturerDTO dto) {
        // Validate user exists
        User user = userMapper.selectById(dto.getUserId());
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }

        // Validate user doesn't already have a lecturer record
        long existing = count(new LambdaQueryWrapper<Lecturer>()
                .eq(Lecturer::getUserId, dto.getUserId()));
        // A user may hold only one lecturer record, so a second create for the same userId is
        // rejected here.
        if (existing > 0) {
            throw new BusinessException(ResultCode.LECTURER_EXISTS);
        }

        // Validate level belongs to same department
        if (dto.getLevelId() != null) {
            // The level is checked against the user's own department, so a level from another
            // department fails with BAD_REQUEST.
            validateLevelBelongsToDepartment(dto.getLevelId(), user.getDepartmentId());
        }

        Lecturer lecturer = new Lecturer();
        lecturer.setUserId(dto.getUserId());
        // Department comes from the user, not the DTO, and every new lecturer starts ENABLED.
        lecturer.setDepartmentId(user.getDepartmentId());
        lecturer.setLevelId(dto.getLevelId());
        lecturer.setStatus(UserStatus.ENABLED);
        lecturer.setDescription(dto.getDescription());
        save(lecturer);
        // save fills the generated id into the entity, which is returned to the caller.
        return lecturer.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateLecturer(Long id, LecturerDTO dto) {
        Lecturer lecturer = getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }

        // Validate level belongs to same department
        if (dto.getLevelId() != null) {
            // Uses the department stored on the lecturer; update never changes departmentId.
            validateLevelBelongsToDepartment(dto.getLevelId(), lecturer.getDepartmentId());
        }

        // A null levelId skips the validation above and is set on the entity as is.
        lecturer.setLevelId(dto.getLevelId());
        lecturer.setDescription(dto.getDescription());
        updateById(lecturer);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteLecturer(Long id) {
        Lecturer lecturer = getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }
        // The lookup before removal turns a missing id into LECTURER_NOT_FOUND instead of a silent
        // false from removeById.
        removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void enableLecturer(Long id) {
        Lecturer lecturer = getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }
        // No current-state check is made, so enabling an already enabled lecturer still issues the
        // update.
        lecturer.setStatus(UserStatus.ENABLED);
        updateById(lecturer);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void disableLecturer(Long id) {
        Lecturer lecturer = getById(id);
        if (lecturer == null) {
            throw new BusinessException(ResultCode.LECTURER_NOT_FOUND);
        }
        lecturer.setStatus(UserStatus.DISABLED);
        updateById(lecturer);
    }

    private void validateLevelBelongsToDepartment(Long levelId, Long departmentId) {
        // A missing level raises LECTURER_LEVEL_NOT_FOUND before any department comparison. If
        // departmentId is null, equals returns false and the request is rejected.
        LecturerLevel level = lecturerLevelMapper.selectById(levelId);
        if (level == null) {
            throw new BusinessException(ResultCode.LECTURER_LEVEL_NOT_FOUND);
        }
        if (!level.getDepartmentId().equals(departmentId)) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "所选等级不属于该部门");
        }
    }

    /**
     * Sole constructor; Spring injects both mappers through it, while the lecturer baseMapper
     * comes from ServiceImpl.
     */
    public LecturerServiceImpl(UserMapper userMapper, LecturerLevelMapper lecturerLevelMapper) {
        this.userMapper = userMapper;
        this.lecturerLevelMapper = lecturerLevelMapper;
    }
}
