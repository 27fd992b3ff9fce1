/*
 * Declares knowledge course operations beyond the generic service: paged and filtered queries,
 * detail lookup, create, update, delete, publish and offline, view counting, listings of published
 * items by category or department, and bulk category moves.
 */
package com.dradatro.training.module.knowledge.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.WarningResult;
import com.dradatro.training.module.knowledge.dto.KnowledgeDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeQueryDTO;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.vo.KnowledgeVO;

import java.util.Collection;
import java.util.List;

/**
 * 知识课程 Service。
 */
public interface KnowledgeService extends IService<Knowledge> {

    PageResult<KnowledgeVO> pageKnowledge(KnowledgeQueryDTO queryDTO);

    KnowledgeVO getKnowledgeDetail(Long id);

    /**
     * Returns the new course id.
     */
    Long createKnowledge(KnowledgeDTO dto);

    void updateKnowledge(KnowledgeDTO dto);

    void deleteKnowledge(Long id);

    void publishKnowledge(Long id);

    /**
     * Unlike publish, taking a course offline returns a WarningResult and takes a skipWarning
     * flag.
     */
    WarningResult offlineKnowledge(Long id, boolean skipWarning);

    void increaseViewCount(Long id);

    List<KnowledgeVO> listPublishedByCategory(Long categoryId);

    List<KnowledgeVO> listPublishedByDepartment(Long deptId);

    void batchMoveCategory(Collection<Long> ids, Long categoryId);
}
