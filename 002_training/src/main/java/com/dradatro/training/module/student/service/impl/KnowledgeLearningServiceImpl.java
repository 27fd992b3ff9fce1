/*
 * Tracks how a student learns published knowledge items: listing and viewing them, creating a
 * per-user progress row, taking progress reports and marking items complete. A progress row must
 * exist before updateProgress is called, so startLearning comes first; completeLearning needs that
 * row too. Completion is judged by type: videos by reported percentage, other items by accumulated
 * seconds against an estimate derived from file size. When a training-sourced item first becomes
 * complete, planProgressService is told so that the plan's progress can follow. Write methods run
 * in transactions that roll back on any exception.
 */
package com.dradatro.training.module.student.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.KnowledgeType;
import com.dradatro.training.common.enums.LearningSource;
import com.dradatro.training.common.enums.LearningStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.entity.Category;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;
import com.dradatro.training.module.knowledge.mapper.CategoryMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.student.dto.request.ProgressUpdateRequest;
import com.dradatro.training.module.student.service.KnowledgeLearningService;
import com.dradatro.training.module.student.vo.StudentKnowledgeVO;
import com.dradatro.training.module.training.service.PlanProgressService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 学员端知识学习服务实现
 *
 * <p>完成判定逻辑：视频≥90%，图文/PDF按预计时长。
 * <p>反作弊规则：单次上报时长≤5分钟。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class KnowledgeLearningServiceImpl implements KnowledgeLearningService {

    /**
     * Mappers read and write knowledge, per-user progress rows and categories; planProgressService
     * is only called when completion comes from a training plan.
     */
    private final KnowledgeMapper knowledgeMapper;
    private final KnowledgeProgressMapper knowledgeProgressMapper;
    private final CategoryMapper categoryMapper;
    private final PlanProgressService planProgressService;

    /** 视频完成阈值（%） */
    private static final int VIDEO_COMPLETE_THRESHOLD = 90;

    /** 图文/PDF每页预计时长（秒） */
    private static final long DOCUMENT_MIN_DURATION_PER_PAGE = 60L;

    /** 默认页数（文件大小未知时使用） */
    private static final int DOCUMENT_DEFAULT_PAGES = 5;

    /**
     * Lists only the caller's department's published items, newest first, then loads this user's
     * progress for the page's IDs in one query and merges it into each row.
     */
    @Override
    public PageResult<StudentKnowledgeVO> pageKnowledge(Long userId, Long departmentId, Long categoryId, String keyword, Integer pageNum, Integer pageSize) {
        // 构建分页查询
        Page<Knowledge> page = new Page<>(pageNum, pageSize);

        // 构建查询条件
        LambdaQueryWrapper<Knowledge> queryWrapper = new LambdaQueryWrapper<>();

        // 部门隔离：只查询用户所属部门的内容
        queryWrapper.eq(Knowledge::getDepartmentId, departmentId);

        // 状态筛选：只查询已发布的内容
        queryWrapper.eq(Knowledge::getStatus, ContentStatus.PUBLISHED);

        // 分类筛选
        if (categoryId != null) {
            // A null categoryId skips this condition, so all categories are returned.
            queryWrapper.eq(Knowledge::getCategoryId, categoryId);
        }

        // 关键词搜索（匹配标题）
        if (StrUtil.isNotBlank(keyword)) {
            // A blank or whitespace-only keyword adds no title filter.
            queryWrapper.like(Knowledge::getTitle, keyword);
        }

        // 按发布时间降序排列
        queryWrapper.orderByDesc(Knowledge::getPublishTime);

        // 执行分页查询
        Page<Knowledge> result = knowledgeMapper.selectPage(page, queryWrapper);

        // 获取知识ID列表
        List<Long> knowledgeIds = result.getRecords().stream()
                .map(Knowledge::getId)
                .collect(Collectors.toList());

        // 获取用户学习进度
        Map<Long, KnowledgeProgress> progressMap = getProgressMap(userId, knowledgeIds);

        // 转换为VO并填充进度信息
        List<StudentKnowledgeVO> voList = new ArrayList<>();
        for (Knowledge knowledge : result.getRecords()) {
            // Items the user never started have no map entry, so convertToVO fills in zero
            // defaults for them.
            StudentKnowledgeVO vo = convertToVO(knowledge, progressMap.get(knowledge.getId()));
            voList.add(vo);
        }

        return PageResult.of(result, voList);
    }

    /**
     * Unpublished items get the same not-found error as missing ones. Each call adds one to the
     * view count before the VO is built, so the returned count already includes this view.
     */
    @Override
    public StudentKnowledgeVO getKnowledgeDetail(Long userId, Long knowledgeId) {
        // 查询知识详情
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 校验：是否已发布
        if (knowledge.getStatus() != ContentStatus.PUBLISHED) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 获取学习进度
        KnowledgeProgress progress = knowledgeProgressMapper.selectByUserAndKnowledge(userId, knowledgeId);

        // 更新浏览次数
        knowledge.setViewCount(knowledge.getViewCount() + 1);
        knowledgeMapper.updateById(knowledge);

        // 转换为VO
        return convertToVO(knowledge, progress);
    }

    /**
     * Creating the row is idempotent: a second call finds the existing row and returns without
     * touching it, even if it is already completed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void startLearning(Long userId, Long departmentId, Long knowledgeId) {
        // 查询知识是否存在且发布
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        if (knowledge == null || knowledge.getStatus() != ContentStatus.PUBLISHED) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 检查是否已有学习记录
        KnowledgeProgress progress = knowledgeProgressMapper.selectByUserAndKnowledge(userId, knowledgeId);
        if (progress != null) {
            // 已有记录，返回（不重复开始）
            return;
        }

        // 创建学习记录
        progress = new KnowledgeProgress();
        progress.setUserId(userId);
        progress.setKnowledgeId(knowledgeId);
        progress.setDepartmentId(departmentId);
        // The row starts as NOT_STARTED with source FREE; the first updateProgress sets the real
        // status and source.
        progress.setStatus(LearningStatus.NOT_STARTED);
        progress.setProgress(0);
        progress.setDuration(0L);
        progress.setVideoPosition(0L);
        progress.setSource(LearningSource.FREE);
        progress.setStartTime(LocalDateTime.now());
        knowledgeProgressMapper.insert(progress);
    }

    /**
     * Each report adds its duration to the stored total, then re-evaluates completion and saves
     * the row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateProgress(Long userId, Long knowledgeId, ProgressUpdateRequest request) {
        // 查询知识是否存在
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        if (knowledge == null || knowledge.getStatus() != ContentStatus.PUBLISHED) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 获取学习记录
        KnowledgeProgress progress = knowledgeProgressMapper.selectByUserAndKnowledge(userId, knowledgeId);
        if (progress == null) {
            // No progress row is created here; the client must call startLearning first.
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "请先开始学习");
        }

        // 反作弊校验：单次上报时长≤5分钟
        validateDuration(request.getDuration());

        // 更新学习时长（累加）
        progress.setDuration(progress.getDuration() + request.getDuration());

        // 更新进度（已完成的重看时不回退）
        boolean wasCompleted = progress.getStatus() == LearningStatus.COMPLETED;
        // Before completion the reported percentage replaces the stored one, so it can go down.
        // Once completed, the larger value wins: stored 100 and a rewatch report of 30 keeps 100.
        progress.setProgress(wasCompleted ? Math.max(progress.getProgress(), request.getProgress()) : request.getProgress());

        // 更新视频播放位置（如果是视频）
        if (knowledge.getType() == KnowledgeType.VIDEO && request.getVideoPosition() != null) {
            progress.setVideoPosition(request.getVideoPosition());
        }

        // 更新学习来源
        progress.setSource(request.getSource());
        // Source is overwritten by every report, but planId is only written for TRAINING reports,
        // so an earlier planId stays if a later report is FREE.
        if (request.getSource() == LearningSource.TRAINING && request.getPlanId() != null) {
            progress.setPlanId(request.getPlanId());
        }

        // 判断是否完成（已完成的保持完成）
        if (wasCompleted || isCompleted(knowledge, progress)) {
            progress.setStatus(LearningStatus.COMPLETED);
            // completeTime is set only on the first completion, so the plan sync below fires once,
            // and only if that first completing report came from a training plan.
            if (progress.getCompleteTime() == null) {
                progress.setCompleteTime(LocalDateTime.now());
                // 若来源为培训，触发进度联动
                if (request.getSource() == LearningSource.TRAINING && request.getPlanId() != null) {
                    planProgressService.syncKnowledgeProgress(request.getPlanId(), userId, knowledgeId);
                }
            }
        } else {
            progress.setStatus(LearningStatus.IN_PROGRESS);
        }

        knowledgeProgressMapper.updateById(progress);
    }

    /**
     * Forces completion with progress 100 regardless of time spent; already completed rows are
     * left unchanged and no sync is repeated.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void completeLearning(Long userId, Long knowledgeId) {
        // 查询学习记录
        KnowledgeProgress progress = knowledgeProgressMapper.selectByUserAndKnowledge(userId, knowledgeId);
        if (progress == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "学习进度不存在");
        }

        // 已完成则直接返回
        if (progress.getStatus() == LearningStatus.COMPLETED) {
            return;
        }

        // 标记完成
        progress.setStatus(LearningStatus.COMPLETED);
        progress.setProgress(100);
        progress.setCompleteTime(LocalDateTime.now());
        knowledgeProgressMapper.updateById(progress);

        // 若来源为培训，触发进度联动
        if (progress.getSource() == LearningSource.TRAINING && progress.getPlanId() != null) {
            // Uses the source and planId stored on the row, which the last progress report set.
            planProgressService.syncKnowledgeProgress(progress.getPlanId(), userId, knowledgeId);
        }
    }

    /**
     * 批量获取用户学习进度
     */
    private Map<Long, KnowledgeProgress> getProgressMap(Long userId, List<Long> knowledgeIds) {
        // An empty page returns early so no query is built with an empty IN list.
        if (knowledgeIds.isEmpty()) {
            return Map.of();
        }

        LambdaQueryWrapper<KnowledgeProgress> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(KnowledgeProgress::getUserId, userId)
                .in(KnowledgeProgress::getKnowledgeId, knowledgeIds);
        List<KnowledgeProgress> progressList = knowledgeProgressMapper.selectList(queryWrapper);

        // Assumes at most one row per user and knowledge ID; Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        return progressList.stream()
                .collect(Collectors.toMap(KnowledgeProgress::getKnowledgeId, p -> p));
    }

    /**
     * 判断学习是否完成
     *
     * <p>视频：≥90%；图文/PDF：按预计时长。
     */
    private boolean isCompleted(Knowledge knowledge, KnowledgeProgress progress) {
        // Only VIDEO uses the percentage; every other type is judged purely by accumulated
        // duration in seconds, ignoring the reported percentage.
        if (knowledge.getType() == KnowledgeType.VIDEO) {
            // 视频：进度≥90%
            return progress.getProgress() >= VIDEO_COMPLETE_THRESHOLD;
        } else {
            // 图文/PDF：按预计时长
            long estimatedTime = calculateEstimatedTime(knowledge);
            return progress.getDuration() >= estimatedTime;
        }
    }

    /**
     * 计算预估阅读时长
     *
     * <p>根据文件大小预估。
     */
    private long calculateEstimatedTime(Knowledge knowledge) {
        // Null or non-positive file size falls back to 5 pages, i.e. 300 seconds.
        int pages = DOCUMENT_DEFAULT_PAGES;
        if (knowledge.getFileSize() != null && knowledge.getFileSize() > 0) {
            // 简单估算：按文件大小（假设每页约100KB）
            pages = Math.max(1, (int) (knowledge.getFileSize() / (100 * 1024)));
            // Caps the estimate at 50 pages, so no item needs more than 3000 seconds.
            pages = Math.min(pages, 50); // 最多50页
        }
        return pages * DOCUMENT_MIN_DURATION_PER_PAGE;
    }

    /**
     * 反作弊校验：单次上报时长≤5分钟
     */
    private void validateDuration(Long duration) {
        // The limit is 300 seconds per report; exactly 300 is accepted and anything above is
        // rejected before any field is changed.
        if (duration > 300) {
            log.warn("学习时长上报异常: duration={}", duration);
            throw new BusinessException(ResultCode.BAD_REQUEST, "学习时长异常");
        }
    }

    /**
     * 转换为学员端VO
     */
    private StudentKnowledgeVO convertToVO(Knowledge knowledge, KnowledgeProgress progress) {
        StudentKnowledgeVO vo = new StudentKnowledgeVO();
        vo.setId(knowledge.getId());
        vo.setTitle(knowledge.getTitle());
        vo.setDescription(knowledge.getDescription());
        vo.setCategoryId(knowledge.getCategoryId());
        // Type is read without a null check, so every knowledge row must have a type.
        vo.setType(knowledge.getType().getCode());
        vo.setTypeName(knowledge.getType().getDesc());
        vo.setFileUrl(knowledge.getFileUrl());
        vo.setFileSize(knowledge.getFileSize());
        vo.setPublishTime(knowledge.getPublishTime());
        vo.setViewCount(knowledge.getViewCount());

        // 查询分类名称
        if (knowledge.getCategoryId() != null) {
            // One category lookup per item, so a page of N items costs N extra queries.
            Category category = categoryMapper.selectById(knowledge.getCategoryId());
            if (category != null) {
                vo.setCategoryName(category.getName());
            }
        }

        // 设置学习进度
        if (progress != null) {
            // Missing progress reports NOT_STARTED with zero progress, duration and position,
            // matching what startLearning would create.
            vo.setLearningStatus(progress.getStatus().getCode());
            vo.setLearningProgress(progress.getProgress());
            vo.setLearningDuration(progress.getDuration());
            vo.setVideoPosition(progress.getVideoPosition());
        } else {
            vo.setLearningStatus(LearningStatus.NOT_STARTED.getCode());
            vo.setLearningProgress(0);
            vo.setLearningDuration(0L);
            vo.setVideoPosition(0L);
        }

        return vo;
    }
}
