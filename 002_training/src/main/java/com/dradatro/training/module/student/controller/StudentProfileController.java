/*
 * Serves the logged-in student's personal centre with three reads: a summary of learning and exam
 * statistics, a paged list of knowledge-point progress, and a paged list of submitted exam
 * attempts. Every endpoint takes the user id from SecurityUtils, so which user is read comes from
 * the security context and not from request parameters. Each list endpoint pages one table and
 * collects the foreign ids on that page. It then loads the referenced rows in one batch query per
 * table into id-keyed maps and builds view objects from both. No state is shared between requests.
 */
package com.dradatro.training.module.student.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.LearningStatus;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.student.vo.ExamRecordVO;
import com.dradatro.training.module.student.vo.LearningRecordVO;
import com.dradatro.training.module.training.entity.TrainingPlan;
import com.dradatro.training.module.training.mapper.TrainingPlanMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学员个人中心控制器
 */
@Tag(name = "学员个人中心", description = "学员端个人中心接口")
@RestController
@RequestMapping("/api/student/profile")
@RequiredArgsConstructor
public class StudentProfileController {

    private final KnowledgeProgressMapper knowledgeProgressMapper;
    private final KnowledgeMapper knowledgeMapper;
    private final ExamRecordMapper examRecordMapper;
    private final ExamMapper examMapper;
    private final PaperMapper paperMapper;
    private final TrainingPlanMapper trainingPlanMapper;

    @Operation(summary = "获取个人信息与学习统计")
    @GetMapping
    public Result<ProfileResponse> getProfile() {
        // Every query below is filtered by this id, so the statistics cover only the caller's own
        // rows.
        Long userId = SecurityUtils.getCurrentUserId();

        ProfileResponse response = new ProfileResponse();

        // 学习统计
        ProfileResponse.LearningStats stats = new ProfileResponse.LearningStats();

        // 已完成知识点数
        Long completedCount = knowledgeProgressMapper.selectCount(
                new LambdaQueryWrapper<KnowledgeProgress>()
                        .eq(KnowledgeProgress::getUserId, userId)
                        .eq(KnowledgeProgress::getStatus, LearningStatus.COMPLETED)
        );
        // The count comes back as a boxed Long. A null is turned into 0, and any other value is
        // narrowed to int for the response field.
        stats.setCompletedKnowledgeCount(completedCount != null ? completedCount.intValue() : 0);

        // 总学习时长
        long totalDuration = knowledgeProgressMapper.sumDurationByUser(userId);
        // The mapper's sum is stored unchanged, in whatever unit the progress durations are
        // recorded in.
        stats.setTotalLearningDuration(totalDuration);

        // 通过考试数
        Long passedCount = examRecordMapper.selectCount(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getUserId, userId)
                        .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
                        .eq(ExamRecord::getPassed, true)
        );
        // An attempt counts only if it is submitted and also marked passed, so attempts still in
        // progress are left out even if they carry a passed flag.
        stats.setPassedExamCount(passedCount != null ? passedCount.intValue() : 0);

        // 平均分
        List<ExamRecord> records = examRecordMapper.selectList(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getUserId, userId)
                        .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
                        .isNotNull(ExamRecord::getScore)
        );
        // The average covers every submitted attempt that has a score, so repeated attempts at the
        // same exam each count once. With no such attempts the average is set to 0 directly.
        if (!records.isEmpty()) {
            double avgScore = records.stream().mapToInt(ExamRecord::getScore).average().orElse(0);
            // Math.round rounds half up. For example, scores 70 and 75 give 72.5, which is
            // reported as 73, while 80, 85 and 90 give exactly 85.
            stats.setAverageScore((int) Math.round(avgScore));
        } else {
            stats.setAverageScore(0);
        }

        response.setStats(stats);
        return Result.success(response);
    }

    @Operation(summary = "获取学习记录列表")
    @GetMapping("/learning")
    public Result<PageResult<LearningRecordVO>> getLearningRecords(
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页数量") @RequestParam(defaultValue = "10") Integer pageSize) {
        Long userId = SecurityUtils.getCurrentUserId();

        // pageNum and pageSize go straight into the MyBatis-Plus page, which numbers pages from 1.
        // The defaults give the first ten rows.
        Page<KnowledgeProgress> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<KnowledgeProgress> queryWrapper = new LambdaQueryWrapper<>();
        // The most recently updated progress rows come first, so the page reflects recent activity
        // rather than start order.
        queryWrapper.eq(KnowledgeProgress::getUserId, userId)
                .orderByDesc(KnowledgeProgress::getUpdateTime);

        Page<KnowledgeProgress> result = knowledgeProgressMapper.selectPage(page, queryWrapper);

        // 获取知识点信息
        java.util.Set<Long> knowledgeIds = result.getRecords().stream()
                .map(KnowledgeProgress::getKnowledgeId)
                .collect(java.util.stream.Collectors.toSet());

        // The map starts empty so that the lookups below simply return null for an empty page. The
        // batch query is also skipped, because selectBatchIds is not called with an empty id set.
        Map<Long, Knowledge> knowledgeMap = new HashMap<>();
        if (!knowledgeIds.isEmpty()) {
            List<Knowledge> knowledges = knowledgeMapper.selectBatchIds(knowledgeIds);
            knowledgeMap = knowledges.stream().collect(Collectors.toMap(Knowledge::getId, k -> k));
        }

        // 获取计划信息
        java.util.Set<Long> planIds = result.getRecords().stream()
                .map(KnowledgeProgress::getPlanId)
                .filter(id -> id != null)
                .collect(java.util.stream.Collectors.toSet());

        // Plan ids are filtered for null because a progress row need not belong to a plan. Such
        // rows keep a null planId and get no plan title.
        Map<Long, TrainingPlan> planMap = new HashMap<>();
        if (!planIds.isEmpty()) {
            List<TrainingPlan> plans = trainingPlanMapper.selectBatchIds(planIds);
            planMap = plans.stream().collect(Collectors.toMap(TrainingPlan::getId, p -> p));
        }

        // 转换为VO
        List<LearningRecordVO> voList = new ArrayList<>();
        for (KnowledgeProgress progress : result.getRecords()) {
            LearningRecordVO vo = new LearningRecordVO();
            vo.setId(progress.getId());
            vo.setKnowledgeId(progress.getKnowledgeId());
            // Status and source are dereferenced directly and sent as their codes, so every
            // progress row is expected to have both set.
            vo.setStatus(progress.getStatus().getCode());
            vo.setProgress(progress.getProgress());
            vo.setDuration(progress.getDuration());
            vo.setSource(progress.getSource().getCode());
            vo.setPlanId(progress.getPlanId());
            vo.setStartTime(progress.getStartTime());
            vo.setCompleteTime(progress.getCompleteTime());

            // If the batch load did not return a knowledge row for this id, the title and type are
            // left null instead of failing the whole page.
            Knowledge knowledge = knowledgeMap.get(progress.getKnowledgeId());
            if (knowledge != null) {
                vo.setKnowledgeTitle(knowledge.getTitle());
                // The knowledge type is sent as the enum constant's name, while status and source
                // above are sent as codes.
                vo.setKnowledgeType(knowledge.getType().name());
            }

            if (progress.getPlanId() != null) {
                TrainingPlan plan = planMap.get(progress.getPlanId());
                if (plan != null) {
                    vo.setPlanTitle(plan.getTitle());
                }
            }
            voList.add(vo);
        }

        // The page metadata (total, current page, size) comes from the entity page, and the
        // records are replaced by the converted list in the same order.
        return Result.success(PageResult.of(result, voList));
    }

    @Operation(summary = "获取考试记录列表")
    @GetMapping("/exam")
    public Result<PageResult<ExamRecordVO>> getExamRecords(
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页数量") @RequestParam(defaultValue = "10") Integer pageSize) {
        Long userId = SecurityUtils.getCurrentUserId();

        Page<ExamRecord> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<ExamRecord> queryWrapper = new LambdaQueryWrapper<>();
        // Only submitted attempts are listed, newest submission first. Each returned row's status
        // is therefore the SUBMITTED code.
        queryWrapper.eq(ExamRecord::getUserId, userId)
                .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
                .orderByDesc(ExamRecord::getSubmitTime);

        Page<ExamRecord> result = examRecordMapper.selectPage(page, queryWrapper);

        // 获取考试和试卷信息
        java.util.Set<Long> examIds = result.getRecords().stream()
                .map(ExamRecord::getExamId)
                .collect(java.util.stream.Collectors.toSet());

        Map<Long, Exam> examMap = new HashMap<>();
        Map<Long, Paper> paperMap = new HashMap<>();
        // The lookup has two levels: first the exams referenced on this page, then the papers
        // referenced by those exams. The paper map is empty whenever no exams are found.
        if (!examIds.isEmpty()) {
            List<Exam> exams = examMapper.selectBatchIds(examIds);
            examMap = exams.stream().collect(Collectors.toMap(Exam::getId, e -> e));

            // Paper ids come from the loaded exams rather than from the records, because a record
            // links to its paper only through its exam.
            java.util.Set<Long> paperIds = exams.stream().map(Exam::getPaperId).collect(java.util.stream.Collectors.toSet());
            if (!paperIds.isEmpty()) {
                List<Paper> papers = paperMapper.selectBatchIds(paperIds);
                paperMap = papers.stream().collect(Collectors.toMap(Paper::getId, p -> p));
            }
        }

        // 转换为VO
        List<ExamRecordVO> voList = new ArrayList<>();
        for (ExamRecord record : result.getRecords()) {
            ExamRecordVO vo = new ExamRecordVO();
            vo.setId(record.getId());
            vo.setExamId(record.getExamId());
            vo.setAttemptNo(record.getAttemptNo());
            vo.setScore(record.getScore());
            vo.setPassed(record.getPassed());
            vo.setStartTime(record.getStartTime());
            vo.setSubmitTime(record.getSubmitTime());
            vo.setStatus(record.getStatus().getCode());

            Exam exam = examMap.get(record.getExamId());
            if (exam != null) {
                vo.setExamTitle(exam.getTitle());

                // The total and pass scores come from the exam's paper. A record whose exam is not
                // found gets no title and no scores, and a found exam without its paper gets a
                // title only.
                Paper paper = paperMap.get(exam.getPaperId());
                if (paper != null) {
                    vo.setTotalScore(paper.getTotalScore());
                    vo.setPassScore(paper.getPassScore());
                }
            }
            voList.add(vo);
        }

        return Result.success(PageResult.of(result, voList));
    }

    @lombok.Data
    public static class ProfileResponse {
        private LearningStats stats;

        @lombok.Data
        public static class LearningStats {
            private Integer completedKnowledgeCount;
            /**
             * This is a Long, unlike the other counters, because it holds the summed duration
             * taken from a primitive long.
             */
            private Long totalLearningDuration;
            private Integer passedExamCount;
            private Integer averageScore;
        }
    }
}
