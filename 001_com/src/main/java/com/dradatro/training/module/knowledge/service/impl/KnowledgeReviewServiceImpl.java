/*
 * Records and reports user reviews of knowledge items. Reviews come in three kinds held in one
 * table and told apart by type: 0 is a like, 1 a rating and 2 a comment. submitReview admits only
 * users with at least one completed progress row on the item, then dispatches by type. Likes and
 * ratings are kept as one row per user and item, which later calls update, while each comment adds
 * a new row. getReviewVO gathers the like count, average score and comment count, the caller's own
 * like and score, and a page of comments whose author names are resolved in one batch user query.
 */
package com.dradatro.training.module.knowledge.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.enums.LearningStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;
import com.dradatro.training.module.knowledge.entity.KnowledgeReview;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeReviewMapper;
import com.dradatro.training.module.knowledge.service.KnowledgeReviewService;
import com.dradatro.training.module.knowledge.vo.KnowledgeReviewVO;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 知识点评价服务实现
 */
@Service
@RequiredArgsConstructor
public class KnowledgeReviewServiceImpl extends ServiceImpl<KnowledgeReviewMapper, KnowledgeReview>
        implements KnowledgeReviewService {

    private final KnowledgeProgressMapper knowledgeProgressMapper;
    private final KnowledgeReviewMapper knowledgeReviewMapper;
    private final UserMapper userMapper;

    /**
     * The completion gate counts progress rows for this user and item with status COMPLETED; one
     * such row is enough, and failing the gate rejects every review type, likes included.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitReview(Long knowledgeId, Long userId, Integer type,
                             Integer liked, Integer score, String content) {
        // 校验：学习完成门槛
        boolean hasCompleted = knowledgeProgressMapper.selectCount(
                new LambdaQueryWrapper<KnowledgeProgress>()
                        .eq(KnowledgeProgress::getUserId, userId)
                        .eq(KnowledgeProgress::getKnowledgeId, knowledgeId)
                        .eq(KnowledgeProgress::getStatus, LearningStatus.COMPLETED)
        ) > 0;

        if (!hasCompleted) {
            throw new BusinessException(ResultCode.FORBIDDEN, "请先完成课程学习后再评价");
        }

        // Each handler checks only its own argument, so a liked, score or content value that does
        // not match the type is ignored, and any type outside 0 to 2 is rejected.
        switch (type) {
            case 0 -> handleLike(knowledgeId, userId, liked);
            case 1 -> handleRating(knowledgeId, userId, score);
            case 2 -> handleComment(knowledgeId, userId, content);
            default -> throw new BusinessException(ResultCode.BAD_REQUEST, "评价类型不合法：0点赞/1评分/2评论");
        }
    }

    /**
     * Cancelling keeps the like row and sets liked to 0, so a later like updates that same row;
     * unlike submitReview it applies no completion gate, and it fails when the user never liked.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void cancelLike(Long knowledgeId, Long userId) {
        KnowledgeReview review = knowledgeReviewMapper.selectByUserAndType(knowledgeId, userId, 0);
        if (review == null) {
            throw new BusinessException(ResultCode.NOT_FOUND, "未找到点赞记录");
        }
        review.setLiked(0);
        knowledgeReviewMapper.updateById(review);
    }

    @Override
    public List<KnowledgeReview> listComments(Long knowledgeId, int pageNum, int pageSize) {
        // The page object only carries page number and size to the mapper query; just the list is
        // returned, so no total count reaches the caller.
        Page<KnowledgeReview> page = new Page<>(pageNum, pageSize);
        return knowledgeReviewMapper.selectComments(page, knowledgeId);
    }

    @Override
    public KnowledgeReviewVO getReviewVO(Long knowledgeId, Long userId, int pageNum, int pageSize) {
        KnowledgeReviewVO vo = new KnowledgeReviewVO();
        // The three aggregates come from separate queries, the same ones getReviewSummary uses.
        vo.setLikeCount(knowledgeReviewMapper.countLikes(knowledgeId));
        vo.setAvgScore(knowledgeReviewMapper.avgScore(knowledgeId));
        vo.setCommentCount(knowledgeReviewMapper.countComments(knowledgeId));

        KnowledgeReview likeRecord = knowledgeReviewMapper.selectByUserAndType(knowledgeId, userId, 0);
        // Only a stored liked value of exactly 1 counts; a cancelled like (0) or a missing row
        // both give false.
        vo.setLiked(likeRecord != null && Integer.valueOf(1).equals(likeRecord.getLiked()));

        KnowledgeReview ratingRecord = knowledgeReviewMapper.selectByUserAndType(knowledgeId, userId, 1);
        // myScore stays null when the user has not rated the item.
        vo.setMyScore(ratingRecord != null ? ratingRecord.getScore() : null);

        List<KnowledgeReview> comments = listComments(knowledgeId, pageNum, pageSize);
        vo.setComments(buildCommentVOs(comments));

        return vo;
    }

    @Override
    public ReviewSummary getReviewSummary(Long knowledgeId) {
        // Returns the same three aggregates as getReviewVO, without any per-user or comment data.
        return new ReviewSummary(
                knowledgeReviewMapper.countLikes(knowledgeId),
                knowledgeReviewMapper.avgScore(knowledgeId),
                knowledgeReviewMapper.countComments(knowledgeId)
        );
    }

    private void handleLike(Long knowledgeId, Long userId, Integer liked) {
        // The liked value is stored as given, so values other than 0 and 1 are accepted here,
        // though only 1 reads as liked in getReviewVO.
        if (liked == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "点赞时 liked 字段不能为空");
        }
        // Looking up the user's existing like row first makes a repeated submission update it
        // rather than add another.
        KnowledgeReview existing = knowledgeReviewMapper.selectByUserAndType(knowledgeId, userId, 0);
        if (existing == null) {
            KnowledgeReview review = new KnowledgeReview();
            review.setKnowledgeId(knowledgeId);
            review.setUserId(userId);
            review.setType(0);
            review.setLiked(liked);
            knowledgeReviewMapper.insert(review);
        } else {
            existing.setLiked(liked);
            knowledgeReviewMapper.updateById(existing);
        }
    }

    private void handleRating(Long knowledgeId, Long userId, Integer score) {
        // Bounds are inclusive: 1 and 5 pass, 0 or 6 are rejected, and resubmitting replaces the
        // earlier score.
        if (score == null || score < 1 || score > 5) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "评分必须在1-5之间");
        }
        KnowledgeReview existing = knowledgeReviewMapper.selectByUserAndType(knowledgeId, userId, 1);
        if (existing == null) {
            KnowledgeReview review = new KnowledgeReview();
            review.setKnowledgeId(knowledgeId);
            review.setUserId(userId);
            review.setType(1);
            review.setScore(score);
            knowledgeReviewMapper.insert(review);
        } else {
            existing.setScore(score);
            knowledgeReviewMapper.updateById(existing);
        }
    }

    private void handleComment(Long knowledgeId, Long userId, String content) {
        if (content == null || content.isBlank()) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "评论内容不能为空");
        }
        // Comments are never merged, so each submission adds a row and counts toward the comment
        // total.
        KnowledgeReview review = new KnowledgeReview();
        review.setKnowledgeId(knowledgeId);
        review.setUserId(userId);
        review.setType(2);
        review.setContent(content);
        knowledgeReviewMapper.insert(review);
    }

    private List<KnowledgeReviewVO.CommentVO> buildCommentVOs(List<KnowledgeReview> comments) {
        // An empty page returns at once without querying users.
        if (comments.isEmpty()) return List.of();

        // Collecting ids into a set loads each author once, even when they wrote several comments
        // on the page.
        Set<Long> userIds = comments.stream().map(KnowledgeReview::getUserId).collect(Collectors.toSet());
        // The real name is preferred, with the username used when the real name is null.
        Map<Long, String> nameMap = userMapper.selectBatchIds(userIds).stream()
                .collect(Collectors.toMap(
                        User::getId,
                        u -> u.getRealName() != null ? u.getRealName() : u.getUsername()
                ));

        List<KnowledgeReviewVO.CommentVO> result = new ArrayList<>();
        for (KnowledgeReview c : comments) {
            KnowledgeReviewVO.CommentVO vo = new KnowledgeReviewVO.CommentVO();
            vo.setId(c.getId());
            vo.setUserId(c.getUserId());
            // Authors with no matching user row get a placeholder name instead of null.
            vo.setUserName(nameMap.getOrDefault(c.getUserId(), "未知用户"));
            vo.setContent(c.getContent());
            vo.setCreateTime(c.getCreateTime());
            result.add(vo);
        }
        return result;
    }
}
