package com.dradatro.training.module.knowledge.service;

/**
 * 知识学分服务 — 完课判定和学分奖励。
 */
public interface KnowledgeCreditService {

    /**
     * 检查用户是否完成课程。
     */
    void checkCourseCompletion(Long knowledgeId, Long userId);

    /**
     * 发放学分。
     */
    void awardCredits(Long userId, Long knowledgeId);
}
