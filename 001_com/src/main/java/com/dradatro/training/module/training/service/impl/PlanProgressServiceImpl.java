/*
 * Records each user's completion of the knowledge items in a training plan, and reports progress
 * from those records. `completeKnowledge` marks one item completed for one user. It creates the
 * progress row for that plan, knowledge and user when none exists, and otherwise updates the row.
 * `syncKnowledgeProgress` forwards to it only when the item is linked to the plan.
 * `getProgressPercent` divides the count from `getLearnedCount` by the plan's number of linked
 * knowledge items. `syncExamProgress` does nothing, so exam results leave progress unchanged.
 */
package com.dradatro.training.module.training.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.module.training.entity.PlanKnowledge;
import com.dradatro.training.module.training.entity.PlanProgress;
import com.dradatro.training.module.training.mapper.PlanKnowledgeMapper;
import com.dradatro.training.module.training.mapper.PlanProgressMapper;
import com.dradatro.training.module.training.service.PlanProgressService;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 计划进度服务实现
 */
@Service
@RequiredArgsConstructor
public class PlanProgressServiceImpl implements PlanProgressService {

    /**
     * Holds the per-user progress rows, which carry a completed flag and a completion time.
     */
    private final PlanProgressMapper planProgressMapper;
    /**
     * Holds the plan-to-knowledge links, used as the denominator for progress and as the
     * membership check in `syncKnowledgeProgress`.
     */
    private final PlanKnowledgeMapper planKnowledgeMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void completeKnowledge(Long planId, Long knowledgeId, Long userId) {
        // 查询是否已有进度记录
        LambdaQueryWrapper<PlanProgress> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(PlanProgress::getPlanId, planId)
               .eq(PlanProgress::getKnowledgeId, knowledgeId)
               .eq(PlanProgress::getUserId, userId);
        
        // `selectOne` assumes at most one row per plan, knowledge and user. MyBatis-Plus fails
        // when more than one row matches, rather than picking one.
        PlanProgress progress = planProgressMapper.selectOne(wrapper);
        
        // Rows that are already completed fall through untouched. Calling again keeps the first
        // completion time and writes nothing.
        if (progress == null) {
            // 新建进度记录
            progress = new PlanProgress();
            progress.setPlanId(planId);
            progress.setKnowledgeId(knowledgeId);
            progress.setUserId(userId);
            progress.setCompleted(true);
            progress.setCompleteTime(LocalDateTime.now());
            planProgressMapper.insert(progress);
        } else if (!progress.getCompleted()) {
            // 更新为已完成
            progress.setCompleted(true);
            // When a row exists but is not yet completed, the completion time is set now, not when
            // the row was first created.
            progress.setCompleteTime(LocalDateTime.now());
            planProgressMapper.updateById(progress);
        }
    }

    /**
     * The result is rounded to the nearest whole percent. For example, 2 completed out of 3 linked
     * items gives 200.0 / 3 = 66.67, which becomes 67.
     */
    @Override
    public Integer getProgressPercent(Long planId, Long userId) {
        // 查询计划知识点总数
        Long totalCount = planKnowledgeMapper.selectCount(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, planId)
        );
        
        // A plan with no linked knowledge reports 0 rather than dividing by zero.
        if (totalCount == null || totalCount == 0) {
            return 0;
        }
        
        // 查询已完成的知识点数
        Integer learnedCount = getLearnedCount(planId, userId);
        
        // 计算百分比
        return (int) Math.round(learnedCount * 100.0 / totalCount);
    }

    @Override
    public boolean hasLearned(Long planId, Long knowledgeId, Long userId) {
        // Only rows with completed = true count, so an existing but unfinished row still reports
        // false.
        Long count = planProgressMapper.selectCount(
                new LambdaQueryWrapper<PlanProgress>()
                        .eq(PlanProgress::getPlanId, planId)
                        .eq(PlanProgress::getKnowledgeId, knowledgeId)
                        .eq(PlanProgress::getUserId, userId)
                        .eq(PlanProgress::getCompleted, true)
        );
        // A null count is treated as "not learned".
        return count != null && count > 0;
    }

    @Override
    public Integer getLearnedCount(Long planId, Long userId) {
        // Counts completed progress rows for the plan and user, without checking them against the
        // plan's current knowledge links.
        Long count = planProgressMapper.selectCount(
                new LambdaQueryWrapper<PlanProgress>()
                        .eq(PlanProgress::getPlanId, planId)
                        .eq(PlanProgress::getUserId, userId)
                        .eq(PlanProgress::getCompleted, true)
        );
        // A null count is reported as 0, so callers always get a number.
        return count != null ? count.intValue() : 0;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void syncKnowledgeProgress(Long planId, Long userId, Long knowledgeId) {
        // 检查该知识点是否在当前计划中
        Long count = planKnowledgeMapper.selectCount(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, planId)
                        .eq(PlanKnowledge::getKnowledgeId, knowledgeId)
        );
        
        // Items not linked to the plan are skipped silently, so progress rows are only created for
        // plan members.
        if (count == null || count == 0) {
            // 该知识点不在当前计划中，跳过
            return;
        }
        
        // 标记该知识点为已完成
        completeKnowledge(planId, knowledgeId, userId);
    }

    /**
     * The exam id and the passed flag are accepted but ignored.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void syncExamProgress(Long planId, Long userId, Long examId, boolean passed) {
        // 考试结果暂不计入计划进度
    }
}
