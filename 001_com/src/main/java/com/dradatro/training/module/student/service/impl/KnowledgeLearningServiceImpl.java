/*
 * Serves the student side of a knowledge library: it pages the published items a caller may see,
 * shows one item with its coursewares and the caller's progress, and records study. Progress is
 * stored per user and courseware in KnowledgeProgress rows. startLearning must create those rows
 * before updateProgress accepts any update, and the detail view rolls them up into one status per
 * item. updateProgress decides completion by courseware type. On the first change to completed it
 * may sync a training plan, and it asks the credit service to check the whole course.
 */
package com.dradatro.training.module.student.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.KnowledgeType;
import com.dradatro.training.common.enums.LearningSource;
import com.dradatro.training.common.enums.LearningStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.entity.Category;
import com.dradatro.training.module.knowledge.entity.Courseware;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;
import com.dradatro.training.module.knowledge.mapper.CategoryMapper;
import com.dradatro.training.module.knowledge.mapper.CoursewareMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeReviewMapper;
import com.dradatro.training.module.knowledge.service.KnowledgeCreditService;
import com.dradatro.training.module.knowledge.service.KnowledgeVisibilityService;
import com.dradatro.training.module.student.dto.request.ProgressUpdateRequest;
import com.dradatro.training.module.student.service.KnowledgeLearningService;
import com.dradatro.training.module.student.vo.StudentKnowledgeVO;
import com.dradatro.training.module.training.service.PlanProgressService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class KnowledgeLearningServiceImpl implements KnowledgeLearningService {

    /**
     * Used only to log credit-check failures that updateProgress catches and does not rethrow.
     */
    private static final Logger log = LoggerFactory.getLogger(KnowledgeLearningServiceImpl.class);

    private final KnowledgeMapper knowledgeMapper;
    private final KnowledgeProgressMapper knowledgeProgressMapper;
    private final CoursewareMapper coursewareMapper;
    private final KnowledgeReviewMapper knowledgeReviewMapper;
    private final CategoryMapper categoryMapper;
    private final KnowledgeVisibilityService knowledgeVisibilityService;
    private final KnowledgeCreditService knowledgeCreditService;
    private final PlanProgressService planProgressService;

    /** 视频/音频完成进度阈值（%） */
    private static final int VIDEO_COMPLETE_THRESHOLD = 90;
    /** 文档每页最少学习时长（秒） */
    private static final long DOCUMENT_MIN_DURATION_PER_PAGE = 60L;
    /**
     * Fallback page count for documents: with no positive estimated time, a document needs 5 × 60
     * = 300 seconds of accumulated duration.
     */
    private static final int DOCUMENT_DEFAULT_PAGES = 5;

    @Override
    public PageResult<StudentKnowledgeVO> pageKnowledge(Long userId, Long departmentId, Long groupId,
                                                         Long categoryId, String keyword,
                                                         Integer pageNum, Integer pageSize) {
        // 构建可见性过滤 + 分类/标题筛选
        QueryWrapper<Knowledge> visibilityWrapper = knowledgeVisibilityService.buildStudentVisibilityFilter(userId, departmentId, groupId);
        if (categoryId != null) {
            visibilityWrapper.eq("k.category_id", categoryId);
        }
        if (StrUtil.isNotBlank(keyword)) {
            visibilityWrapper.like("k.title", keyword);
        }
        visibilityWrapper.orderByDesc("k.publish_time");

        Page<Knowledge> page = new Page<>(pageNum, pageSize);
        // The page query takes its filters, category, keyword and ordering from
        // buildVisibilityLambdaWrapper, which applies categoryId and keyword the same way.
        Page<Knowledge> result = knowledgeMapper.selectPage(page, buildVisibilityLambdaWrapper(userId, departmentId, groupId, categoryId, keyword));

        List<StudentKnowledgeVO> voList = new ArrayList<>();
        // Each record is converted on its own, so a page of 10 items with categories issues up to
        // 10 extra category lookups.
        for (Knowledge k : result.getRecords()) {
            voList.add(convertToListVO(k));
        }
        return PageResult.of(result, voList);
    }

    @Override
    public StudentKnowledgeVO getKnowledgeDetail(Long userId, Long knowledgeId) {
        // Missing and unpublished items fail alike, so the caller cannot tell a draft from an
        // absent id.
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        if (knowledge == null || knowledge.getStatus() != ContentStatus.PUBLISHED) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 增加浏览量
        knowledge.setViewCount(knowledge.getViewCount() + 1);
        // Every detail request writes the item back with the view count raised by one, so repeat
        // views by the same user are all counted.
        knowledgeMapper.updateById(knowledge);

        // 加载课件列表
        List<Courseware> coursewares = coursewareMapper.selectByKnowledgeId(knowledgeId);

        // 查询学习进度
        List<Long> cwIds = coursewares.stream().map(Courseware::getId).toList();
        // Skips the progress query when there are no coursewares, so no empty IN list is built.
        // toMap throws on a duplicate courseware key, so this relies on one row per user and
        // courseware, which startLearning's existence check keeps.
        Map<Long, KnowledgeProgress> progressMap = cwIds.isEmpty() ? Map.of() :
                knowledgeProgressMapper.selectList(
                        new LambdaQueryWrapper<KnowledgeProgress>()
                                .eq(KnowledgeProgress::getUserId, userId)
                                .in(KnowledgeProgress::getCoursewareId, cwIds))
                        .stream()
                        .collect(Collectors.toMap(KnowledgeProgress::getCoursewareId, p -> p));

        // 评分汇总
        StudentKnowledgeVO.ReviewSummaryVO summary = new StudentKnowledgeVO.ReviewSummaryVO();
        // The three review figures come from separate queries against the review mapper.
        summary.setLikeCount(knowledgeReviewMapper.countLikes(knowledgeId));
        summary.setAvgScore(knowledgeReviewMapper.avgScore(knowledgeId));
        summary.setCommentCount(knowledgeReviewMapper.countComments(knowledgeId));

        // 组装 VO
        StudentKnowledgeVO vo = convertToBaseVO(knowledge);
        List<StudentKnowledgeVO.CoursewareProgressVO> cwVOs = new ArrayList<>();
        for (Courseware cw : coursewares) {
            StudentKnowledgeVO.CoursewareProgressVO cwVO = new StudentKnowledgeVO.CoursewareProgressVO();
            cwVO.setId(cw.getId());
            cwVO.setTitle(cw.getTitle());
            cwVO.setType(cw.getType().getCode());
            cwVO.setTypeName(cw.getType().getDesc());
            cwVO.setFileUrl(cw.getFileUrl());
            cwVO.setFileSize(cw.getFileSize());
            cwVO.setFileType(cw.getFileType());
            cwVO.setSortOrder(cw.getSortOrder());

            // A courseware with no progress row is shown as NOT_STARTED with zero progress,
            // duration and position rather than left empty.
            KnowledgeProgress p = progressMap.get(cw.getId());
            if (p != null) {
                cwVO.setLearningStatus(p.getStatus().name());
                cwVO.setProgress(p.getProgress());
                cwVO.setDuration(p.getDuration());
                cwVO.setVideoPosition(p.getVideoPosition());
            } else {
                cwVO.setLearningStatus(LearningStatus.NOT_STARTED.name());
                cwVO.setProgress(0);
                cwVO.setDuration(0L);
                cwVO.setVideoPosition(0L);
            }
            cwVOs.add(cwVO);
        }
        vo.setCoursewares(cwVOs);
        vo.setReviewSummary(summary);

        // 汇总课件级别状态为知识级别
        vo.setLearningStatus(aggregateLearningStatus(cwVOs, knowledge.getCompleteMode()));

        return vo;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void startLearning(Long userId, Long departmentId, Long knowledgeId) {
        // Same published check as the detail view: a missing or unpublished id raises
        // KNOWLEDGE_NOT_FOUND before any row is written.
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        if (knowledge == null || knowledge.getStatus() != ContentStatus.PUBLISHED) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 为该课程所有课件初始化进度记录（若未存在）
        List<Courseware> coursewares = coursewareMapper.selectByKnowledgeId(knowledgeId);
        // With no coursewares there would be nothing to track, and updateProgress could never
        // succeed, so the call is refused.
        if (coursewares.isEmpty()) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "课程暂无课件");
        }

        // Repeat calls are harmless: coursewares that already have a row for this user are
        // skipped, so only missing rows are created and existing progress is never reset.
        for (Courseware cw : coursewares) {
            boolean exists = knowledgeProgressMapper.selectCount(
                    new LambdaQueryWrapper<KnowledgeProgress>()
                            .eq(KnowledgeProgress::getUserId, userId)
                            .eq(KnowledgeProgress::getCoursewareId, cw.getId())) > 0;
            if (exists) continue;

            KnowledgeProgress progress = new KnowledgeProgress();
            progress.setUserId(userId);
            progress.setKnowledgeId(knowledgeId);
            progress.setCoursewareId(cw.getId());
            progress.setDepartmentId(departmentId);
            progress.setStatus(LearningStatus.NOT_STARTED);
            progress.setProgress(0);
            progress.setDuration(0L);
            progress.setVideoPosition(0L);
            // New rows always start as FREE. updateProgress later overwrites the source with
            // whatever the request carries.
            progress.setSource(LearningSource.FREE);
            progress.setStartTime(LocalDateTime.now());
            // All inserts share one transaction, so a failure on any courseware rolls back the
            // rows created earlier in this call.
            knowledgeProgressMapper.insert(progress);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateProgress(Long userId, Long knowledgeId, ProgressUpdateRequest request) {
        Knowledge knowledge = knowledgeMapper.selectById(knowledgeId);
        if (knowledge == null || knowledge.getStatus() != ContentStatus.PUBLISHED) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 校验课件归属
        Courseware courseware = coursewareMapper.selectOne(
                new LambdaQueryWrapper<Courseware>()
                        .eq(Courseware::getId, request.getCoursewareId())
                        .eq(Courseware::getKnowledgeId, knowledgeId));
        // The courseware must belong to the given knowledge id, which stops progress for one
        // course being filed under another.
        if (courseware == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "课件不存在或不属于该课程");
        }

        // 查询进度
        KnowledgeProgress progress = knowledgeProgressMapper.selectOne(
                new LambdaQueryWrapper<KnowledgeProgress>()
                        .eq(KnowledgeProgress::getUserId, userId)
                        .eq(KnowledgeProgress::getCoursewareId, request.getCoursewareId()));
        // No row is created here. Callers must run startLearning first.
        if (progress == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "请先开始学习");
        }

        // 更新时长（累加）
        progress.setDuration(progress.getDuration() + request.getDuration());
        // 更新进度（已完成的课件重看时不回退）
        boolean wasCompleted = progress.getStatus() == LearningStatus.COMPLETED;
        // Duration adds up across calls (120 stored + 30 sent = 150), but progress replaces the
        // stored value. While not completed it can go down (60 then 40 gives 40); once completed
        // it only rises (95 then 30 keeps 95).
        progress.setProgress(wasCompleted ? Math.max(progress.getProgress(), request.getProgress()) : request.getProgress());

        // 视频/音频记录播放位置
        KnowledgeType type = courseware.getType();
        // The saved position changes only for video or audio with a position sent, so other types
        // and null positions keep the stored value.
        if ((type == KnowledgeType.VIDEO || type == KnowledgeType.AUDIO) && request.getVideoPosition() != null) {
            progress.setVideoPosition(request.getVideoPosition());
        }

        // 设置来源
        progress.setSource(request.getSource());
        // Source is replaced on every call, but planId is only ever set here, never cleared, so a
        // later FREE update keeps the earlier plan id.
        if (request.getSource() == LearningSource.TRAINING && request.getPlanId() != null) {
            progress.setPlanId(request.getPlanId());
        }

        // 判断是否完成（已完成的保持完成）
        if (wasCompleted || isCoursewareCompleted(courseware, knowledge, progress)) {
            progress.setStatus(LearningStatus.COMPLETED);
            if (progress.getCompleteTime() == null) {
                progress.setCompleteTime(LocalDateTime.now());
            }
        } else {
            progress.setStatus(LearningStatus.IN_PROGRESS);
        }

        // The row is written before the plan sync and credit check below run.
        knowledgeProgressMapper.updateById(progress);

        // 若从非完成变为完成，尝试检查整个课程的完成度
        if (!wasCompleted && progress.getStatus() == LearningStatus.COMPLETED) {
            // 更新计划进度
            if (request.getSource() == LearningSource.TRAINING && request.getPlanId() != null) {
                planProgressService.syncKnowledgeProgress(request.getPlanId(), userId, knowledgeId);
            }

            // Credit errors are logged and not rethrown, so a credit failure does not reach the
            // caller of updateProgress.
            try {
                knowledgeCreditService.checkCourseCompletion(knowledgeId, userId);
            } catch (Exception e) {
                log.warn("学分发放异常，忽略: userId={}, knowledgeId={}, err={}", userId, knowledgeId, e.getMessage());
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void completeLearning(Long userId, Long knowledgeId) {
        // 标记所有课件为完成
        List<KnowledgeProgress> progressList = knowledgeProgressMapper.selectList(
                new LambdaQueryWrapper<KnowledgeProgress>()
                        .eq(KnowledgeProgress::getUserId, userId)
                        .eq(KnowledgeProgress::getKnowledgeId, knowledgeId));

        // Only rows that exist are marked, so coursewares never started through startLearning stay
        // without a row. Rows already completed keep their completion time. Unlike updateProgress,
        // this triggers no plan sync or credit check.
        for (KnowledgeProgress p : progressList) {
            if (p.getStatus() != LearningStatus.COMPLETED) {
                p.setStatus(LearningStatus.COMPLETED);
                p.setProgress(100);
                p.setCompleteTime(LocalDateTime.now());
                knowledgeProgressMapper.updateById(p);
            }
        }
    }

    // ========== 私有方法 ==========

    private boolean isCoursewareCompleted(Courseware cw, Knowledge knowledge, KnowledgeProgress progress) {
        // This switch expression covers every KnowledgeType case it lists with no default, so
        // adding a constant to that enum needs a new case here or the code will not compile.
        return switch (cw.getType()) {
            // Uses the progress value just stored: 89 is not complete, 90 is.
            case VIDEO, AUDIO -> progress.getProgress() >= VIDEO_COMPLETE_THRESHOLD;
            case DOCUMENT -> {
                // A positive estimatedTime is compared directly against accumulated duration. For
                // example, estimatedTime 600 needs duration of at least 600, while null or 0 falls
                // back to 300.
                long estimatedSec = knowledge.getEstimatedTime() != null && knowledge.getEstimatedTime() > 0
                        ? knowledge.getEstimatedTime() : DOCUMENT_DEFAULT_PAGES * DOCUMENT_MIN_DURATION_PER_PAGE;
                yield progress.getDuration() >= estimatedSec;
            }
            // An image is complete on its first progress update, whatever progress or duration is
            // sent.
            case IMAGE -> true; // 图片点击即完成
        };
    }

    /**
     * Rolls courseware statuses up to one status. With 3 coursewares and 1 completed, mode "ANY"
     * gives COMPLETED; any other mode, including null, needs all 3.
     */
    private String aggregateLearningStatus(List<StudentKnowledgeVO.CoursewareProgressVO> cwVOs, String completeMode) {
        // An item with no coursewares reports NOT_STARTED.
        if (cwVOs.isEmpty()) return LearningStatus.NOT_STARTED.name();

        long completedCount = cwVOs.stream()
                .filter(c -> LearningStatus.COMPLETED.name().equals(c.getLearningStatus()))
                .count();

        boolean allNotStarted = cwVOs.stream()
                .allMatch(c -> LearningStatus.NOT_STARTED.name().equals(c.getLearningStatus()));

        // Checked before completion, so a course is NOT_STARTED only when every courseware is. One
        // IN_PROGRESS row is enough to lift it.
        if (allNotStarted) return LearningStatus.NOT_STARTED.name();

        boolean courseCompleted = "ANY".equals(completeMode)
                ? completedCount > 0
                : completedCount >= cwVOs.size();

        return courseCompleted ? LearningStatus.COMPLETED.name() : LearningStatus.IN_PROGRESS.name();
    }

    private LambdaQueryWrapper<Knowledge> buildVisibilityLambdaWrapper(Long userId, Long departmentId,
                                                                        Long groupId, Long categoryId, String keyword) {
        LambdaQueryWrapper<Knowledge> wrapper = new LambdaQueryWrapper<>();
        // Only published items are listed, matching the published check in the detail and learning
        // methods.
        wrapper.eq(Knowledge::getStatus, ContentStatus.PUBLISHED);

        // 可见范围过滤
        wrapper.and(w -> w
                .eq(Knowledge::getVisibleScope, 0)
                .or(dw -> dw.eq(Knowledge::getVisibleScope, 1).eq(Knowledge::getDepartmentId, departmentId))
                .or(sw -> {
                    // Scope 2 matches through km_knowledge_target rows: type 0 against the
                    // department, type 1 against the group, type 2 against the user. Any one match
                    // is enough.
                    sw.eq(Knowledge::getVisibleScope, 2);
                    sw.and(innerW -> {
                        // The {0} placeholders bind values as parameters. The subqueries correlate
                        // on km_knowledge.id, so they rely on the outer query reading km_knowledge
                        // without an alias.
                        innerW.apply("EXISTS (SELECT 1 FROM km_knowledge_target t WHERE t.knowledge_id = km_knowledge.id AND t.target_type = 0 AND t.target_id = {0})", departmentId);
                        // Without a group, the group clause is left out, so only department and
                        // user targets can grant scope 2 visibility.
                        if (groupId != null) {
                            innerW.or().apply("EXISTS (SELECT 1 FROM km_knowledge_target t WHERE t.knowledge_id = km_knowledge.id AND t.target_type = 1 AND t.target_id = {0})", groupId);
                        }
                        innerW.or().apply("EXISTS (SELECT 1 FROM km_knowledge_target t WHERE t.knowledge_id = km_knowledge.id AND t.target_type = 2 AND t.target_id = {0})", userId);
                    });
                })
        );

        if (categoryId != null) {
            wrapper.eq(Knowledge::getCategoryId, categoryId);
        }
        if (StrUtil.isNotBlank(keyword)) {
            wrapper.like(Knowledge::getTitle, keyword);
        }
        // Newest publish time first, the same order used for every page.
        wrapper.orderByDesc(Knowledge::getPublishTime);
        return wrapper;
    }

    /**
     * List entries currently carry exactly the base fields, with no courseware or progress data.
     */
    private StudentKnowledgeVO convertToListVO(Knowledge k) {
        return convertToBaseVO(k);
    }

    private StudentKnowledgeVO convertToBaseVO(Knowledge k) {
        StudentKnowledgeVO vo = new StudentKnowledgeVO();
        vo.setId(k.getId());
        vo.setTitle(k.getTitle());
        vo.setDescription(k.getDescription());
        vo.setCategoryId(k.getCategoryId());
        vo.setCoverUrl(k.getCoverUrl());
        vo.setDifficulty(k.getDifficulty());
        vo.setStudyType(k.getStudyType());
        vo.setRewardCredits(k.getRewardCredits());
        vo.setEstimatedTime(k.getEstimatedTime());
        vo.setCompleteMode(k.getCompleteMode());
        vo.setPublishTime(k.getPublishTime());
        vo.setViewCount(k.getViewCount());
        // Category name stays null when the item has no category or the category row is gone.
        if (k.getCategoryId() != null) {
            Category cat = categoryMapper.selectById(k.getCategoryId());
            if (cat != null) vo.setCategoryName(cat.getName());
        }
        return vo;
    }

    /**
     * Spring injects all eight collaborators through this single constructor.
     */
    public KnowledgeLearningServiceImpl(final KnowledgeMapper knowledgeMapper, final KnowledgeProgressMapper knowledgeProgressMapper,
            final CoursewareMapper coursewareMapper, final KnowledgeReviewMapper knowledgeReviewMapper,
            final CategoryMapper categoryMapper, final KnowledgeVisibilityService knowledgeVisibilityService,
            final KnowledgeCreditService knowledgeCreditService, final PlanProgressService planProgressService) {
        this.knowledgeMapper = knowledgeMapper;
        this.knowledgeProgressMapper = knowledgeProgressMapper;
        this.coursewareMapper = coursewareMapper;
        this.knowledgeReviewMapper = knowledgeReviewMapper;
        this.categoryMapper = categoryMapper;
        this.knowledgeVisibilityService = knowledgeVisibilityService;
        this.knowledgeCreditService = knowledgeCreditService;
        this.planProgressService = planProgressService;
    }
}
