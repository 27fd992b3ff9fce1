package com.dradatro.training.module.knowledge.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.common.enums.LearningStatus;
import com.dradatro.training.module.knowledge.entity.Courseware;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;
import com.dradatro.training.module.knowledge.mapper.CoursewareMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.knowledge.service.KnowledgeCreditService;
import com.dradatro.training.module.system.entity.UserCredits;
import com.dradatro.training.module.system.mapper.UserCreditsMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Grants a knowledge item's reward credits to a user. Repeat grants are absorbed by the unique
 * constraint on the credit record.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class KnowledgeCreditServiceImpl implements KnowledgeCreditService {

    private final KnowledgeMapper knowledgeMapper;
    private final CoursewareMapper coursewareMapper;
    private final KnowledgeProgressMapper knowledgeProgressMapper;
    private final UserCreditsMapper userCreditsMapper;

    /**
     * Runs in a nested transaction (savepoint), so it sees the caller's uncommitted progress and a
     * failure here rolls back only the credit work and not the caller's transaction. The nested
     * awardCredits call goes through this, not the proxy, so it shares this transaction.
     */
    @Override
    @Transactional(propagation = Propagation.NESTED, rollbackFor = Exception.class)
    public void checkCourseCompletion(Long knowledgeId, Long userId) {
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        // Items without a positive reward are skipped before any courseware or progress query.
        if (knowledge == null || knowledge.getRewardCredits() == null || knowledge.getRewardCredits() <= 0) {
            return;
        }

        List<Courseware> coursewares = coursewareMapper.selectByKnowledgeId(knowledgeId);
        // An item with no courseware can never count as completed.
        if (coursewares.isEmpty()) {
            return;
        }

        List<Long> cwIds = coursewares.stream().map(Courseware::getId).toList();
        List<KnowledgeProgress> completedList = knowledgeProgressMapper.selectList(
                new LambdaQueryWrapper<KnowledgeProgress>()
                        .eq(KnowledgeProgress::getUserId, userId)
                        .in(KnowledgeProgress::getCoursewareId, cwIds)
                        .eq(KnowledgeProgress::getStatus, LearningStatus.COMPLETED)
        );

        // A null mode is treated as "ALL", and any value other than "ANY" also requires every
        // courseware.
        String completeMode = knowledge.getCompleteMode() != null ? knowledge.getCompleteMode() : "ALL";
        boolean courseCompleted;
        if ("ANY".equals(completeMode)) {
            courseCompleted = !completedList.isEmpty();
        } else {
            // Example: with 3 courseware, ALL mode needs 3 COMPLETED progress rows for this user.
            courseCompleted = completedList.size() >= cwIds.size();
        }

        if (courseCompleted) {
            awardCredits(userId, knowledgeId);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void awardCredits(Long userId, Long knowledgeId) {
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        // Checked again here because awardCredits can also be called directly, not only through
        // checkCourseCompletion.
        if (knowledge == null || knowledge.getRewardCredits() == null || knowledge.getRewardCredits() <= 0) {
            return;
        }

        try {
            // 插入学分记录，重复插入由唯一约束拦截，保证幂等
            UserCredits credits = new UserCredits();
            credits.setUserId(userId);
            credits.setCredits(knowledge.getRewardCredits());
            credits.setSourceType("KNOWLEDGE");
            credits.setSourceId(knowledgeId);
            credits.setRemark("完成课程「" + knowledge.getTitle() + "」奖励");
            userCreditsMapper.insert(credits);
        } catch (DuplicateKeyException e) {
            // 该课程学分已发放，幂等跳过
            log.debug("学分已发放，幂等跳过: userId={}, knowledgeId={}", userId, knowledgeId);
        }
    }
}
