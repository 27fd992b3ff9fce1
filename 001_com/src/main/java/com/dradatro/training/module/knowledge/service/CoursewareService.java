/*
 * Declares courseware operations, each scoped by the owning knowledge id, alongside the generic
 * service methods.
 */
package com.dradatro.training.module.knowledge.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.knowledge.dto.CoursewareDTO;
import com.dradatro.training.module.knowledge.entity.Courseware;

import java.util.List;

/**
 * 课件管理 Service。
 */
public interface CoursewareService extends IService<Courseware> {

    Long addCourseware(Long knowledgeId, CoursewareDTO dto);

    /**
     * orderedIds lists courseware ids in the desired order.
     */
    void sortCourseware(Long knowledgeId, List<Long> orderedIds);

    void deleteCourseware(Long knowledgeId, Long coursewareId);
}
