/*
 * Records which knowledge items each learner has completed in a training plan as PlanProgress rows
 * looked up by plan, item and user, and derives counts and a percentage from them. An item must be
 * linked to the plan through PlanKnowledge before any row is written. completeKnowledge is the
 * only write path. syncKnowledgeProgress checks the link and then delegates to it, and
 * getProgressPercent builds on getLearnedCount.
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
 * 培训计划进度服务实现
 * 进度由系统自动计算，学习完成时自动标记
 */
@Service
@RequiredArgsConstructor
public class PlanProgressServiceImpl implements PlanProgressService {

    private final PlanProgressMapper planProgressMapper;
    /**
     * Plan-to-item links, used both to check that an item belongs to the plan and as the
     * denominator of the percentage.
     */
    private final PlanKnowledgeMapper planKnowledgeMapper;

    /**
     * Repeating the call is harmless because a row that is already completed is left untouched,
     * which keeps the first completion time. rollbackFor = Exception makes checked exceptions roll
     * back too.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void completeKnowledge(Long planId, Long knowledgeId, Long userId) {
        // 知识点不属于该计划时不记录进度
        Long knowledgeCount = planKnowledgeMapper.selectCount(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, planId)
                        .eq(PlanKnowledge::getKnowledgeId, knowledgeId)
        );
        // Returns quietly instead of failing, so a caller cannot tell an unlinked item from a
        // recorded one.
        if (knowledgeCount == null || knowledgeCount == 0) {
            return;
        }

        // 查询是否已有进度记录
        LambdaQueryWrapper<PlanProgress> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(PlanProgress::getPlanId, planId)
                .eq(PlanProgress::getKnowledgeId, knowledgeId)
                .eq(PlanProgress::getUserId, userId);

        PlanProgress progress = planProgressMapper.selectOne(wrapper);
        // On a first completion, the new row is inserted already marked completed with the current
        // time.
        if (progress == null) {
            progress = new PlanProgress();
            progress.setPlanId(planId);
            progress.setKnowledgeId(knowledgeId);
            progress.setUserId(userId);
            progress.setCompleted(true);
            progress.setCompleteTime(LocalDateTime.now());
            planProgressMapper.insert(progress);
        } else if (!progress.getCompleted()) {
            // 未完成状态，更新为已完成
            progress.setCompleted(true);
            progress.setCompleteTime(LocalDateTime.now());
            planProgressMapper.updateById(progress);
        }
    }

    /**
     * Counts every item linked to the plan, required or not, then rounds completed/total to a
     * whole percent. For example, 3 of 8 gives 37.5, which rounds to 38.
     */
    @Override
    public Integer getProgressPercent(Long planId, Long userId) {
        // 统计计划中知识点总数
        Long totalCount = planKnowledgeMapper.selectCount(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, planId)
        );

        // Guards the division: a plan with no linked items reports 0.
        if (totalCount == null || totalCount == 0) {
            return 0;
        }

        // 统计已完成的知识点数
        Integer completedCount = getLearnedCount(planId, userId);

        // 计算百分比
        return (int) Math.round(completedCount * 100.0 / totalCount);
    }

    /**
     * A row whose completed flag is false does not count, so this returns true only for finished
     * items.
     */
    @Override
    public boolean hasLearned(Long planId, Long knowledgeId, Long userId) {
        // 检查学员是否已完成学习
        Long count = planProgressMapper.selectCount(
                new LambdaQueryWrapper<PlanProgress>()
                        .eq(PlanProgress::getPlanId, planId)
                        .eq(PlanProgress::getKnowledgeId, knowledgeId)
                        .eq(PlanProgress::getUserId, userId)
                        .eq(PlanProgress::getCompleted, true)
        );

        return count != null && count > 0;
    }

    @Override
    public Integer getLearnedCount(Long planId, Long userId) {
        // 统计已完成的知识点数
        Long count = planProgressMapper.selectCount(
                new LambdaQueryWrapper<PlanProgress>()
                        .eq(PlanProgress::getPlanId, planId)
                        .eq(PlanProgress::getUserId, userId)
                        .eq(PlanProgress::getCompleted, true)
        );

        // A null count from the mapper is treated as zero.
        return count != null ? count.intValue() : 0;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void syncKnowledgeProgress(Long planId, Long userId, Long knowledgeId) {
        // 检查知识点是否属于该计划
        Long count = planKnowledgeMapper.selectCount(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, planId)
                        .eq(PlanKnowledge::getKnowledgeId, knowledgeId)
        );

        if (count != null && count > 0) {
            // The parameter order here is plan, user, item, but completeKnowledge takes plan,
            // item, user, hence the swap. The call goes through this rather than through the
            // proxy, so it runs inside this method's transaction.
            completeKnowledge(planId, knowledgeId, userId);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void syncExamProgress(Long planId, Long userId, Long examId, boolean passed) {
        // 暂不处理考试进度
    }
}
