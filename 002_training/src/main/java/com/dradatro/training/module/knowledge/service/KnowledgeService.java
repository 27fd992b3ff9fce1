package com.dradatro.training.module.knowledge.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.knowledge.dto.KnowledgeDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeQueryDTO;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.vo.KnowledgeVO;

import java.util.Collection;
import java.util.List;

/**
 * 知识点服务接口
 */
public interface KnowledgeService extends IService<Knowledge> {

    /**
     * 分页查询知识列表
     *
     * @param queryDTO 查询条件
     * @return 分页结果
     */
    PageResult<KnowledgeVO> pageKnowledge(KnowledgeQueryDTO queryDTO);

    /**
     * 获取知识详情
     *
     * @param id 知识ID
     * @return 知识详情
     */
    KnowledgeVO getKnowledgeDetail(Long id);

    /**
     * 创建知识
     *
     * @param dto 知识信息
     * @return 知识ID
     */
    Long createKnowledge(KnowledgeDTO dto);

    /**
     * 更新知识
     *
     * @param dto 知识信息
     */
    void updateKnowledge(KnowledgeDTO dto);

    /**
     * 删除知识
     *
     * @param id 知识ID
     */
    void deleteKnowledge(Long id);

    /**
     * 发布知识
     *
     * @param id 知识ID
     */
    void publishKnowledge(Long id);

    /**
     * 下线知识
     *
     * @param id 知识ID
     */
    void offlineKnowledge(Long id);

    /**
     * 增加浏览次数
     *
     * @param id 知识ID
     */
    void increaseViewCount(Long id);

    /**
     * 根据分类获取知识列表
     *
     * @param categoryId 分类ID
     * @return 知识列表
     */
    List<KnowledgeVO> listPublishedByCategory(Long categoryId);

    /**
     * 获取部门已发布的知识列表
     *
     * @param departmentId 部门ID
     * @return 知识列表
     */
    List<KnowledgeVO> listPublishedByDepartment(Long departmentId);

    /**
     * 批量移动到指定分类
     *
     * @param knowledgeIds 知识ID集合
     * @param targetCategoryId 目标分类ID
     */
    void batchMoveCategory(Collection<Long> knowledgeIds, Long targetCategoryId);
}
