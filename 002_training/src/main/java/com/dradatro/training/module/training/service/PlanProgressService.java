/*
 * Defines per-learner plan progress: recording completed knowledge items, reading completion
 * counts and a percentage, and sync hooks that other learning and exam flows call.
 */
package com.dradatro.training.module.training.service;

/**
 * 培训计划进度服务接口
 * 进度由系统自动计算，学习完成时自动标记
 */
public interface PlanProgressService {

    void completeKnowledge(Long planId, Long knowledgeId, Long userId);

    Integer getProgressPercent(Long planId, Long userId);

    boolean hasLearned(Long planId, Long knowledgeId, Long userId);

    Integer getLearnedCount(Long planId, Long userId);

    void syncKnowledgeProgress(Long planId, Long userId, Long knowledgeId);

    void syncExamProgress(Long planId, Long userId, Long examId, boolean passed);
}
