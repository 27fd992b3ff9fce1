/*
 * Declares review operations on one knowledge item: submitting likes, scores or comments,
 * cancelling a like, paging comments and building aggregate views.
 */
package com.dradatro.training.module.knowledge.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.knowledge.entity.KnowledgeReview;
import com.dradatro.training.module.knowledge.vo.KnowledgeReviewVO;

import java.util.List;

/**
 * 知识评价/互动 Service。
 */
public interface KnowledgeReviewService extends IService<KnowledgeReview> {

    /**
     * type, liked and score are boxed, so any of them may arrive null.
     */
    void submitReview(Long knowledgeId, Long userId, Integer type, Integer liked, Integer score, String content);

    void cancelLike(Long knowledgeId, Long userId);

    List<KnowledgeReview> listComments(Long knowledgeId, int pageNum, int pageSize);

    /** 获取评价聚合信息 */
    KnowledgeReviewVO getReviewVO(Long knowledgeId, Long currentUserId, int commentPageNum, int commentPageSize);

    /**
     * likeCount and commentCount are primitive, while avgScore is boxed so it can be null,
     * matching the nullable average that the mapper's AVG returns.
     */
    record ReviewSummary(int likeCount, Double avgScore, int commentCount) {}

    /** 获取评价汇总数据 */
    ReviewSummary getReviewSummary(Long knowledgeId);
}
