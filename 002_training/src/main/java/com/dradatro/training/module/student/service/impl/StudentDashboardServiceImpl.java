/*
 * Builds a student's dashboard for one department. It has three summary figures (unfinished
 * published knowledge, open exams the student can still take and has not passed, and average plan
 * progress) and two short lists: in-progress plans and pending exams. getDashboard calls each
 * private helper in turn, and each helper runs its own mapper queries. The helpers share no state
 * beyond the injected mappers and StudentTrainingService, which supplies each plan's progress
 * percentage.
 */
package com.dradatro.training.module.student.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.ExamStatus;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.student.dto.response.DashboardResponse;
import com.dradatro.training.module.student.service.StudentDashboardService;
import com.dradatro.training.module.student.service.StudentTrainingService;
import com.dradatro.training.module.training.entity.TrainingPlan;
import com.dradatro.training.module.training.mapper.TrainingPlanMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Lombok's RequiredArgsConstructor generates the constructor that Spring uses to inject every
 * final field below.
 */
@Service
@RequiredArgsConstructor
public class StudentDashboardServiceImpl implements StudentDashboardService {

    private static final Logger log = LoggerFactory.getLogger(StudentDashboardServiceImpl.class);

    private final KnowledgeMapper knowledgeMapper;
    private final KnowledgeProgressMapper knowledgeProgressMapper;
    private final ExamMapper examMapper;
    private final ExamRecordMapper examRecordMapper;
    private final TrainingPlanMapper trainingPlanMapper;
    /**
     * Both the overall progress figure and each plan item get their percentage from this service,
     * one call per plan.
     */
    private final StudentTrainingService studentTrainingService;

    @Override
    public DashboardResponse getDashboard(Long userId, Long departmentId) {
        DashboardResponse response = new DashboardResponse();

        // Statistics
        DashboardResponse.Statistics statistics = new DashboardResponse.Statistics();
        // These three statistics are independent of each other, so their order does not matter.
        // Each one queries the database on its own.
        statistics.setPendingKnowledgeCount(calculatePendingKnowledgeCount(userId, departmentId));
        statistics.setPendingExamCount(calculatePendingExamCount(userId, departmentId));
        statistics.setTrainingProgress(calculateOverallTrainingProgress(userId, departmentId));
        response.setStatistics(statistics);

        // In-progress training plans
        response.setTrainingPlans(getInProgressTrainingPlans(userId, departmentId, 5));

        // Pending exams
        response.setPendingExams(getPendingExams(userId, departmentId, 5));

        // The limit of 5 caps only the two lists, so pendingExamCount can be larger than the
        // number of pendingExams items returned.
        return response;
    }

    /**
     * Calculate pending knowledge count (published but not completed).
     */
    private int calculatePendingKnowledgeCount(Long userId, Long departmentId) {
        // Get all published knowledge in department
        Long totalCount = knowledgeMapper.selectCount(
                new LambdaQueryWrapper<Knowledge>()
                        .eq(Knowledge::getDepartmentId, departmentId)
                        .eq(Knowledge::getStatus, ContentStatus.PUBLISHED));

        // Get completed count
        int completedCount = knowledgeProgressMapper.countCompletedByDepartment(userId, departmentId);

        // A null count is treated as 0, and the result is clamped at zero. For example, 12
        // published and 9 completed gives 3, while 4 published and 6 completed gives 0 rather than
        // -2.
        return Math.max(0, (totalCount != null ? totalCount.intValue() : 0) - completedCount);
    }

    /**
     * Calculate pending exam count (open exams not yet passed and with attempts left).
     */
    private int calculatePendingExamCount(Long userId, Long departmentId) {
        // An exam is open when startTime <= now <= endTime; both bounds are inclusive.
        LocalDateTime now = LocalDateTime.now();

        List<Exam> exams = examMapper.selectList(
                new LambdaQueryWrapper<Exam>()
                        .eq(Exam::getDepartmentId, departmentId)
                        .eq(Exam::getStatus, ExamStatus.IN_PROGRESS)
                        .le(Exam::getStartTime, now)
                        .ge(Exam::getEndTime, now));

        int count = 0;
        // Each open exam triggers up to two count queries, so the cost grows with the number of
        // open exams.
        for (Exam exam : exams) {
            // Count attempts already made
            Long attemptCount = examRecordMapper.selectCount(
                    new LambdaQueryWrapper<ExamRecord>()
                            .eq(ExamRecord::getUserId, userId)
                            .eq(ExamRecord::getExamId, exam.getId()));

            // Every record for the exam counts as an attempt, whatever its status. With
            // maxAttempts 3 and 3 records, the exam is skipped before its pass state is checked.
            if (attemptCount != null && attemptCount >= exam.getMaxAttempts()) {
                continue; // Exceeded attempts
            }

            Long passedCount = examRecordMapper.selectCount(
                    new LambdaQueryWrapper<ExamRecord>()
                            .eq(ExamRecord::getUserId, userId)
                            .eq(ExamRecord::getExamId, exam.getId())
                            .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
                            .eq(ExamRecord::getPassed, true));

            // Only records that are SUBMITTED and marked passed count as a pass here. The exam
            // counts as pending only when no such record exists.
            if (passedCount == null || passedCount == 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Calculate overall training progress across all in-progress plans.
     */
    private int calculateOverallTrainingProgress(Long userId, Long departmentId) {
        List<TrainingPlan> plans = trainingPlanMapper.selectList(
                new LambdaQueryWrapper<TrainingPlan>()
                        .eq(TrainingPlan::getDepartmentId, departmentId)
                        .eq(TrainingPlan::getStatus, PlanStatus.IN_PROGRESS));

        // With no in-progress plans the figure is 100, not 0, so an empty department shows as
        // complete.
        if (plans.isEmpty()) {
            return 100;
        }

        int totalProgress = 0;
        for (TrainingPlan plan : plans) {
            totalProgress += studentTrainingService.calculateProgress(plan.getId(), userId);
        }

        // Integer division truncates the average. For example, plans at 50, 70 and 85 give 205 / 3
        // = 68.
        return totalProgress / plans.size();
    }

    /**
     * Get in-progress training plans with progress.
     */
    private List<DashboardResponse.TrainingPlanItem> getInProgressTrainingPlans(
            Long userId, Long departmentId, int limit) {
        // Plans ending soonest come first. The limit is appended as raw SQL through last(), so
        // only the first limit rows are loaded.
        List<TrainingPlan> plans = trainingPlanMapper.selectList(
                new LambdaQueryWrapper<TrainingPlan>()
                        .eq(TrainingPlan::getDepartmentId, departmentId)
                        .eq(TrainingPlan::getStatus, PlanStatus.IN_PROGRESS)
                        .orderByAsc(TrainingPlan::getEndDate)
                        .last("LIMIT " + limit));

        List<DashboardResponse.TrainingPlanItem> items = new ArrayList<>();
        for (TrainingPlan plan : plans) {
            DashboardResponse.TrainingPlanItem item = new DashboardResponse.TrainingPlanItem();
            item.setId(plan.getId());
            item.setTitle(plan.getTitle());
            // The plan status goes out as the enum constant's name string.
            item.setStatus(plan.getStatus().name());
            item.setProgress(studentTrainingService.calculateProgress(plan.getId(), userId));
            item.setEndDate(plan.getEndDate());
            items.add(item);
        }

        return items;
    }

    /**
     * Get pending exams.
     */
    private List<DashboardResponse.PendingExamItem> getPendingExams(
            Long userId, Long departmentId, int limit) {
        // This uses the same open-window filter as calculatePendingExamCount, but sorts by closing
        // time so the most urgent exams fill the list first.
        LocalDateTime now = LocalDateTime.now();

        List<Exam> exams = examMapper.selectList(
                new LambdaQueryWrapper<Exam>()
                        .eq(Exam::getDepartmentId, departmentId)
                        .eq(Exam::getStatus, ExamStatus.IN_PROGRESS)
                        .le(Exam::getStartTime, now)
                        .ge(Exam::getEndTime, now)
                        .orderByAsc(Exam::getEndTime));

        // Preload all user records for these exams in one query (avoid N+1)
        Set<Long> examIds = exams.stream().map(Exam::getId).collect(Collectors.toSet());
        // attemptCountMap counts every record per exam id. passedMap only ever holds true entries,
        // so a missing key means not passed.
        Map<Long, Long> attemptCountMap = new HashMap<>();
        Map<Long, Boolean> passedMap = new HashMap<>();
        // When no exam is open, the records query is skipped entirely and both maps stay empty.
        if (!examIds.isEmpty()) {
            List<ExamRecord> records = examRecordMapper.selectList(
                    new LambdaQueryWrapper<ExamRecord>()
                            .eq(ExamRecord::getUserId, userId)
                            .in(ExamRecord::getExamId, examIds));
            for (ExamRecord record : records) {
                attemptCountMap.merge(record.getExamId(), 1L, Long::sum);
                // A null passed flag counts as not passed. This check looks only at the flag, not
                // at the record's status.
                if (record.getPassed() != null && record.getPassed()) {
                    passedMap.put(record.getExamId(), true);
                }
            }
        }

        List<DashboardResponse.PendingExamItem> items = new ArrayList<>();
        for (Exam exam : exams) {
            // An exam the student has already passed is left out, however many attempts remain.
            if (passedMap.getOrDefault(exam.getId(), false)) {
                continue;
            }
            Long attemptCount = attemptCountMap.getOrDefault(exam.getId(), 0L);
            // For example, maxAttempts 3 with 1 record leaves 2 remaining. With 3 or more records,
            // remaining drops to 0 or below and the exam is skipped.
            int remaining = exam.getMaxAttempts() - attemptCount.intValue();
            if (remaining <= 0) {
                continue;
            }

            DashboardResponse.PendingExamItem item = new DashboardResponse.PendingExamItem();
            item.setId(exam.getId());
            item.setTitle(exam.getTitle());
            item.setEndTime(exam.getEndTime());
            item.setRemainingAttempts(remaining);
            items.add(item);

            // The loop stops once limit items are collected. Because of the ordering, the exams
            // that close soonest are the ones kept.
            if (items.size() >= limit) {
                break;
            }
        }

        // The returned list is possibly empty and never longer than limit.
        return items;
    }
}
