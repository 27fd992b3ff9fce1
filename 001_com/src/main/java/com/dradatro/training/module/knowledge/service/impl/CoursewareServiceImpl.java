/*
 * Adds, reorders and deletes courseware attached to a knowledge item, each in its own transaction
 * that first confirms the knowledge row exists. New items go after the current highest sort order.
 * A reorder rewrites sort orders to match list positions, and a delete proceeds only when the
 * courseware belongs to the given knowledge item.
 */
package com.dradatro.training.module.knowledge.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.KnowledgeType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.dto.CoursewareDTO;
import com.dradatro.training.module.knowledge.entity.Courseware;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.mapper.CoursewareMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.service.CoursewareService;
import lombok.RequiredArgsConstructor;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 课件服务实现
 */
@Service
@RequiredArgsConstructor
public class CoursewareServiceImpl extends ServiceImpl<CoursewareMapper, Courseware> implements CoursewareService {

    /**
     * Used only to confirm that the parent knowledge item exists.
     */
    private final KnowledgeMapper knowledgeMapper;
    /**
     * The mapper the base class also wraps, injected here to reach selectMaxSortOrder.
     */
    private final CoursewareMapper coursewareMapper;

    /**
     * Places the new courseware one past the highest sort order for this knowledge item, so a
     * maximum of 4 gives the new row 5.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long addCourseware(Long knowledgeId, CoursewareDTO dto) {
        assertKnowledgeExists(knowledgeId);

        int maxSort = coursewareMapper.selectMaxSortOrder(knowledgeId);
        Courseware cw = buildCourseware(knowledgeId, dto, maxSort + 1);
        coursewareMapper.insert(cw);
        return cw.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void sortCourseware(Long knowledgeId, List<Long> coursewareIds) {
        // 验证知识存在
        assertKnowledgeExists(knowledgeId);

        // 验证所有课件都属于该知识
        long count = coursewareMapper.selectCount(
                new LambdaQueryWrapper<Courseware>()
                        .eq(Courseware::getKnowledgeId, knowledgeId)
                        .in(BaseEntity::getId, coursewareIds));
        // Every id must belong to this knowledge item. A count below the list size means a foreign
        // or unknown id, and a repeated id also lowers the count, so duplicates are rejected too.
        if (count != coursewareIds.size()) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "课件列表中包含不属于该课程的课件");
        }

        // 更新排序
        for (int i = 0; i < coursewareIds.size(); i++) {
            // List position becomes the sort order, starting at 0. Each update object carries only
            // the id and the new sortOrder.
            Courseware update = new Courseware();
            update.setId(coursewareIds.get(i));
            update.setSortOrder(i);
            coursewareMapper.updateById(update);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCourseware(Long knowledgeId, Long coursewareId) {
        assertKnowledgeExists(knowledgeId);

        // Matching on both id and knowledgeId means a courseware from another knowledge item is
        // reported as not found instead of being deleted.
        Courseware cw = coursewareMapper.selectOne(
                new LambdaQueryWrapper<Courseware>()
                        .eq(BaseEntity::getId, coursewareId)
                        .eq(Courseware::getKnowledgeId, knowledgeId));
        if (cw == null) {
            throw new BusinessException(ResultCode.NOT_FOUND, "课件不存在或不属于该课程");
        }

        removeById(coursewareId);
    }

    private void assertKnowledgeExists(Long knowledgeId) {
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }
    }

    private Courseware buildCourseware(Long knowledgeId, CoursewareDTO dto, int sortOrder) {
        Courseware cw = new Courseware();
        cw.setKnowledgeId(knowledgeId);
        cw.setTitle(dto.getTitle());
        // valueOf needs an exact enum constant name. Any other string, or null, throws, so
        // addCourseware fails before inserting.
        cw.setType(KnowledgeType.valueOf(dto.getType()));
        cw.setFileName(dto.getFileName());
        cw.setFileUrl(dto.getFileUrl());
        cw.setFileSize(dto.getFileSize());
        cw.setFileType(dto.getFileType());
        cw.setSortOrder(sortOrder);
        // A missing sourceType defaults to 0.
        cw.setSourceType(dto.getSourceType() != null ? dto.getSourceType() : 0);
        cw.setMaterialId(dto.getMaterialId());
        return cw;
    }
}
