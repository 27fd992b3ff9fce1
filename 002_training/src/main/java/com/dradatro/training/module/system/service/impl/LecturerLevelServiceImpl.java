/*
 * Maintains lecturer levels, each of which belongs to one department, on top of the generic
 * MyBatis-Plus service. Create and update share checkNameUnique, which keeps level names unique
 * within a department. Update never moves a level to another department, so the uniqueness check
 * uses the stored department. Delete is refused while any lecturer's levelId references the level.
 * Views are built by convertToVO, which adds the department name with one lookup per level.
 */
package com.dradatro.training.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.dto.LecturerLevelDTO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.Lecturer;
import com.dradatro.training.module.system.entity.LecturerLevel;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.LecturerLevelMapper;
import com.dradatro.training.module.system.mapper.LecturerMapper;
import com.dradatro.training.module.system.service.LecturerLevelService;
import com.dradatro.training.module.system.vo.LecturerLevelVO;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class LecturerLevelServiceImpl extends ServiceImpl<LecturerLevelMapper, LecturerLevel>
        implements LecturerLevelService {

    /**
     * Used to validate the department on create and to resolve department names for views.
     */
    private final DepartmentMapper departmentMapper;
    /**
     * Only used by deleteLevel to count lecturers bound to a level.
     */
    private final LecturerMapper lecturerMapper;

    @Override
    public List<LecturerLevelVO> listLevels(Long departmentId) {
        LambdaQueryWrapper<LecturerLevel> query = new LambdaQueryWrapper<>();
        // With a null departmentId there is no filter, and levels from every department are
        // returned.
        if (departmentId != null) {
            query.eq(LecturerLevel::getDepartmentId, departmentId);
        }
        // Ordering by id after sortOrder keeps levels with equal sort orders in a stable order.
        query.orderByAsc(LecturerLevel::getSortOrder, LecturerLevel::getId);

        List<LecturerLevel> levels = this.list(query);
        List<LecturerLevelVO> result = new ArrayList<>();
        for (LecturerLevel level : levels) {
            // Each conversion runs one department select, so a list of N levels causes up to N
            // extra queries.
            result.add(convertToVO(level));
        }
        return result;
    }

    @Override
    public LecturerLevelVO getLevelDetail(Long id) {
        LecturerLevel level = this.getById(id);
        if (level == null) {
            // Uses the result code's own message, unlike the department check below, which
            // supplies custom text.
            throw new BusinessException(ResultCode.LECTURER_LEVEL_NOT_FOUND);
        }
        return convertToVO(level);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createLevel(LecturerLevelDTO dto) {
        // 校验部门存在
        if (departmentMapper.selectById(dto.getDepartmentId()) == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        // 校验同部门内名称不重复
        checkNameUnique(dto.getDepartmentId(), dto.getName(), null);

        LecturerLevel level = new LecturerLevel();
        level.setName(dto.getName());
        level.setDepartmentId(dto.getDepartmentId());
        // An absent sort order defaults to 0, which sorts before any positive value in listLevels.
        level.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);
        level.setDescription(dto.getDescription());
        this.save(level);
        return level.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateLevel(Long id, LecturerLevelDTO dto) {
        LecturerLevel level = this.getById(id);
        if (level == null) {
            throw new BusinessException(ResultCode.LECTURER_LEVEL_NOT_FOUND);
        }

        // 校验名称不重复（排除自身）
        checkNameUnique(level.getDepartmentId(), dto.getName(), id);

        // Uniqueness was checked against the level's stored department with its own id excluded,
        // so saving the unchanged name passes.
        level.setName(dto.getName());
        // The sort order is kept when the DTO omits it, but the description below is always
        // overwritten, so a null description clears it.
        if (dto.getSortOrder() != null) {
            level.setSortOrder(dto.getSortOrder());
        }
        level.setDescription(dto.getDescription());
        this.updateById(level);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteLevel(Long id) {
        LecturerLevel level = this.getById(id);
        if (level == null) {
            throw new BusinessException(ResultCode.LECTURER_LEVEL_NOT_FOUND);
        }

        // 校验是否有讲师绑定该等级
        long boundCount = lecturerMapper.selectCount(new LambdaQueryWrapper<Lecturer>()
                .eq(Lecturer::getLevelId, id));
        // The message carries the count; for example, 3 bound lecturers gives "该等级已绑定 3 名讲师，无法删除".
        if (boundCount > 0) {
            throw new BusinessException(ResultCode.LECTURER_LEVEL_REFERENCED,
                    "该等级已绑定 " + boundCount + " 名讲师，无法删除");
        }
        this.removeById(id);
    }

    /**
     * 校验同部门下等级名称不重复
     */
    private void checkNameUnique(Long departmentId, String name, Long excludeId) {
        // Counts levels that match both department and name. One match is enough to reject.
        LambdaQueryWrapper<LecturerLevel> query = new LambdaQueryWrapper<LecturerLevel>()
                .eq(LecturerLevel::getDepartmentId, departmentId)
                .eq(LecturerLevel::getName, name);
        // On update, the level's own id is excluded so that it does not clash with itself.
        if (excludeId != null) {
            query.ne(LecturerLevel::getId, excludeId);
        }
        if (this.count(query) > 0) {
            throw new BusinessException(ResultCode.LECTURER_LEVEL_EXISTS);
        }
    }

    private LecturerLevelVO convertToVO(LecturerLevel level) {
        LecturerLevelVO vo = new LecturerLevelVO();
        vo.setId(level.getId());
        vo.setName(level.getName());
        vo.setDepartmentId(level.getDepartmentId());
        vo.setSortOrder(level.getSortOrder());
        vo.setDescription(level.getDescription());
        vo.setCreateTime(level.getCreateTime());

        // A missing or dangling department id leaves departmentName unset instead of raising an
        // error.
        if (level.getDepartmentId() != null) {
            Department dept = departmentMapper.selectById(level.getDepartmentId());
            if (dept != null) {
                vo.setDepartmentName(dept.getName());
            }
        }
        return vo;
    }
}
