/*
 * Serves the employee-facing view of training plans: a paged list of one department's plans and a
 * detailed view of a single plan, both showing the given user's completion progress. All data is
 * read through MyBatis-Plus mappers for plans, the plans' knowledge and exam links, knowledge
 * items, learning progress, exams and exam records, and nothing is written. Progress is the share
 * of required knowledge items the user has completed plus required exams with a passed submitted
 * record. calculateProgress is the one place this share is computed, and the list conversion, the
 * detail view and isCompleted all reuse it. The only state is the injected mappers, so the methods
 * can be called in any order.
 */
package com.dradatro.training.module.student.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.LearningStatus;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.student.dto.response.TrainingDetailResponse;
import com.dradatro.training.module.student.service.StudentTrainingService;
import com.dradatro.training.module.student.vo.StudentTrainingVO;
import com.dradatro.training.module.training.entity.PlanExam;
import com.dradatro.training.module.training.entity.PlanKnowledge;
import com.dradatro.training.module.training.entity.TrainingPlan;
import com.dradatro.training.module.training.mapper.PlanExamMapper;
import com.dradatro.training.module.training.mapper.PlanKnowledgeMapper;
import com.dradatro.training.module.training.mapper.TrainingPlanMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 员工端培训服务实现类
 * </p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StudentTrainingServiceImpl implements StudentTrainingService {

    /**
     * The mappers are final and are filled in by the constructor that Lombok generates, so each
     * one is set once when Spring creates the service.
     */
    private final TrainingPlanMapper trainingPlanMapper;
    private final PlanKnowledgeMapper planKnowledgeMapper;
    private final PlanExamMapper planExamMapper;
    private final KnowledgeMapper knowledgeMapper;
    private final KnowledgeProgressMapper knowledgeProgressMapper;
    private final ExamMapper examMapper;
    private final ExamRecordMapper examRecordMapper;

    /**
     * Pages the plans of one department, newest start date first, and filters by status only when
     * a status code is given. Each plan on the page goes through convertToVO, which runs its own
     * count queries and a full progress calculation for that plan.
     */
    @Override
    public PageResult<StudentTrainingVO> pageTraining(Long userId, Long departmentId, Integer status, 
                                                        Integer pageNum, Integer pageSize) {
        Page<TrainingPlan> page = new Page<>(pageNum, pageSize);
        
        LambdaQueryWrapper<TrainingPlan> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(TrainingPlan::getDepartmentId, departmentId);
        if (status != null) {
            // The incoming integer is turned into the PlanStatus enum before it is compared,
            // because the entity field holds the enum and not the raw code.
            queryWrapper.eq(TrainingPlan::getStatus, PlanStatus.of(status));
        }
        queryWrapper.orderByDesc(TrainingPlan::getStartDate);
        
        Page<TrainingPlan> result = trainingPlanMapper.selectPage(page, queryWrapper);
        
        List<StudentTrainingVO> voList = new ArrayList<>();
        for (TrainingPlan plan : result.getRecords()) {
            voList.add(convertToVO(plan, userId));
        }
        
        // PageResult.of receives both the mapper's page and the converted VO list, so the response
        // carries the page data together with the VOs instead of the raw entities.
        return PageResult.of(result, voList);
    }

    /**
     * Builds one plan's detail for a user: the plan's fields, its knowledge items and exams in
     * sort order with the user's status for each, and the overall progress. An unknown planId
     * stops with PLAN_NOT_FOUND before any other query runs.
     */
    @Override
    public TrainingDetailResponse getTrainingDetail(Long userId, Long planId) {
        TrainingPlan plan = trainingPlanMapper.selectById(planId);
        if (plan == null) {
            throw new BusinessException(ResultCode.PLAN_NOT_FOUND);
        }
        
        TrainingDetailResponse response = new TrainingDetailResponse();
        response.setId(plan.getId());
        response.setTitle(plan.getTitle());
        response.setDescription(plan.getDescription());
        response.setStartDate(plan.getStartDate());
        response.setEndDate(plan.getEndDate());
        // The detail response carries the enum name here, while convertToVO sends the numeric code
        // and description, so the two views show status differently.
        response.setStatus(plan.getStatus().name());
        
        // 查询关联知识
        List<PlanKnowledge> planKnowledges = planKnowledgeMapper.selectList(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, planId)
                        .orderByAsc(PlanKnowledge::getSortOrder)
        );
        
        // These ids keep the plan's sort order and are used both for the batch lookup and for the
        // progress query below.
        List<Long> knowledgeIds = planKnowledges.stream()
                .map(PlanKnowledge::getKnowledgeId)
                .collect(Collectors.toList());
        
        Map<Long, Knowledge> knowledgeMap = new HashMap<>();
        Map<Long, KnowledgeProgress> progressMap = new HashMap<>();
        
        // When the plan has no knowledge links, both batch queries are skipped, which avoids an IN
        // clause with an empty list, and the maps stay empty.
        if (!knowledgeIds.isEmpty()) {
            List<Knowledge> knowledges = knowledgeMapper.selectBatchIds(knowledgeIds);
            knowledgeMap = knowledges.stream()
                    .collect(Collectors.toMap(Knowledge::getId, k -> k));
            
            // 批量查询进度
            List<KnowledgeProgress> progresses = knowledgeProgressMapper.selectList(
                    new LambdaQueryWrapper<KnowledgeProgress>()
                            .eq(KnowledgeProgress::getUserId, userId)
                            .in(KnowledgeProgress::getKnowledgeId, knowledgeIds)
            );
            // One progress row per courseware: the first row of each knowledge item is shown.
            progressMap = progresses.stream()
                    .collect(Collectors.toMap(KnowledgeProgress::getKnowledgeId, p -> p, (p1, p2) -> p1));
        }
        
        // Items are built from the plan links rather than from the fetched knowledge rows, so the
        // plan's sortOrder decides the order. A link whose knowledge row was not returned is left
        // out silently.
        List<TrainingDetailResponse.KnowledgeItem> knowledgeItems = new ArrayList<>();
        for (PlanKnowledge pk : planKnowledges) {
            Knowledge knowledge = knowledgeMap.get(pk.getKnowledgeId());
            if (knowledge == null) {
                continue;
            }
            TrainingDetailResponse.KnowledgeItem item = new TrainingDetailResponse.KnowledgeItem();
            item.setId(knowledge.getId());
            item.setTitle(knowledge.getTitle());
            item.setType(knowledge.getType().name());
            item.setRequired(pk.getRequired());
            
            KnowledgeProgress progress = progressMap.get(knowledge.getId());
            // A user with no progress row for an item is shown as NOT_STARTED with progress 0, not
            // as a null status.
            if (progress != null) {
                item.setLearningStatus(progress.getStatus().getCode());
                item.setLearningProgress(progress.getProgress());
            } else {
                item.setLearningStatus(LearningStatus.NOT_STARTED.getCode());
                item.setLearningProgress(0);
            }
            knowledgeItems.add(item);
        }
        response.setKnowledgeList(knowledgeItems);
        
        // 查询关联考试
        List<PlanExam> planExams = planExamMapper.selectList(
                new LambdaQueryWrapper<PlanExam>()
                        .eq(PlanExam::getPlanId, planId)
                        .orderByAsc(PlanExam::getSortOrder)
        );
        
        List<Long> examIds = planExams.stream()
                .map(PlanExam::getExamId)
                .collect(Collectors.toList());
        
        Map<Long, Exam> examMap = new HashMap<>();
        Map<Long, List<ExamRecord>> examRecordMap = new HashMap<>();
        
        // Only SUBMITTED records count, so attempts that have not been submitted never affect the
        // best score or the passed flag. The records are grouped per exam so that each exam item
        // can read all of its attempts.
        if (!examIds.isEmpty()) {
            List<Exam> exams = examMapper.selectBatchIds(examIds);
            examMap = exams.stream()
                    .collect(Collectors.toMap(Exam::getId, e -> e));
            
            // 批量查询考试记录
            List<ExamRecord> records = examRecordMapper.selectList(
                    new LambdaQueryWrapper<ExamRecord>()
                            .eq(ExamRecord::getUserId, userId)
                            .in(ExamRecord::getExamId, examIds)
                            .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
            );
            examRecordMap = records.stream()
                    .collect(Collectors.groupingBy(ExamRecord::getExamId));
        }
        
        List<TrainingDetailResponse.ExamItem> examItems = new ArrayList<>();
        for (PlanExam pe : planExams) {
            Exam exam = examMap.get(pe.getExamId());
            if (exam == null) {
                continue;
            }
            TrainingDetailResponse.ExamItem item = new TrainingDetailResponse.ExamItem();
            item.setId(exam.getId());
            item.setTitle(exam.getTitle());
            item.setRequired(pe.getRequired());
            
            List<ExamRecord> records = examRecordMap.get(exam.getId());
            // The best score is the highest non-null score, or null if every submitted record
            // lacks a score. Passed is true as soon as any record has passed set to true; a null
            // passed value counts as not passed. For example, scores 55, null and 82 with passed
            // false, null and true give bestScore 82 and passed true.
            if (records != null && !records.isEmpty()) {
                // 最高分
                Integer bestScore = records.stream()
                        .map(ExamRecord::getScore)
                        .filter(Objects::nonNull)
                        .max(Integer::compareTo)
                        .orElse(null);
                // 是否合格
                Boolean passed = records.stream()
                        .map(ExamRecord::getPassed)
                        .filter(p -> p != null && p)
                        .findFirst()
                        .orElse(false);
                item.setBestScore(bestScore);
                item.setPassed(passed);
            } else {
                item.setBestScore(null);
                item.setPassed(false);
            }
            examItems.add(item);
        }
        response.setExamList(examItems);
        
        // 计算整体进度
        int progress = calculateProgress(planId, userId);
        response.setProgress(progress);
        response.setCompleted(progress >= 100);
        
        return response;
    }

    /**
     * Returns the rounded percentage of required items done: required knowledge the user has
     * completed plus required exams the user has passed, divided by all required items. Optional
     * items never count in either the top or the bottom of the fraction.
     */
    @Override
    public int calculateProgress(Long planId, Long userId) {
        // 获取必修知识数和必修考试数
        Long requiredKnowledgeCount = planKnowledgeMapper.selectCount(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, planId)
                        .eq(PlanKnowledge::getRequired, true)
        );
        
        Long requiredExamCount = planExamMapper.selectCount(
                new LambdaQueryWrapper<PlanExam>()
                        .eq(PlanExam::getPlanId, planId)
                        .eq(PlanExam::getRequired, true)
        );
        
        // A null count is treated as 0 so that the sum cannot fail on unboxing.
        long totalRequired = (requiredKnowledgeCount != null ? requiredKnowledgeCount : 0) + 
                            (requiredExamCount != null ? requiredExamCount : 0);
        
        // With no required items the plan counts as fully done, so a plan with only optional
        // content is completed for every user at once.
        if (totalRequired == 0) {
            return 100; // 无必修项，完成率100%
        }
        
        // 统计已完成的知识学习数
        List<PlanKnowledge> requiredKnowledges = planKnowledgeMapper.selectList(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, planId)
                        .eq(PlanKnowledge::getRequired, true)
        );
        
        long completedKnowledge = 0;
        if (!requiredKnowledges.isEmpty()) {
            List<Long> knowledgeIds = requiredKnowledges.stream()
                    .map(PlanKnowledge::getKnowledgeId)
                    .collect(Collectors.toList());
            
            // Counts the required knowledge ids with a progress row marked COMPLETED, each id once
            // (rows are kept per courseware). Unfinished or missing rows do not count.
            Long completed = knowledgeProgressMapper.selectCount(
                    new QueryWrapper<KnowledgeProgress>().select("DISTINCT knowledge_id").lambda()
                            .eq(KnowledgeProgress::getUserId, userId)
                            .in(KnowledgeProgress::getKnowledgeId, knowledgeIds)
                            .eq(KnowledgeProgress::getStatus, LearningStatus.COMPLETED)
            );
            completedKnowledge = completed != null ? completed : 0;
        }
        
        // 统计已通过的考试数
        List<PlanExam> requiredExams = planExamMapper.selectList(
                new LambdaQueryWrapper<PlanExam>()
                        .eq(PlanExam::getPlanId, planId)
                        .eq(PlanExam::getRequired, true)
        );
        
        // Each required exam is checked with its own count query. An exam counts once no matter
        // how many passed submissions it has, so passedExam can never exceed the number of
        // required exams.
        long passedExam = 0;
        if (!requiredExams.isEmpty()) {
            List<Long> examIds = requiredExams.stream()
                    .map(PlanExam::getExamId)
                    .collect(Collectors.toList());
            
            // 查询每个考试是否有合格的记录
            for (Long examId : examIds) {
                Long passedCount = examRecordMapper.selectCount(
                        new LambdaQueryWrapper<ExamRecord>()
                                .eq(ExamRecord::getUserId, userId)
                                .eq(ExamRecord::getExamId, examId)
                                .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
                                .eq(ExamRecord::getPassed, true)
                );
                if (passedCount != null && passedCount > 0) {
                    passedExam++;
                }
            }
        }
        
        // 计算完成率
        long totalCompleted = completedKnowledge + passedExam;
        // For example, 3 required knowledge items and 2 required exams make 5 in total. If 2 items
        // are completed and 1 exam is passed, 3/5*100 rounds to 60. With 3 required items in
        // total, 1 done gives 33.33, which rounds to 33, and 2 done gives 66.67, which rounds to
        // 67.
        return (int) Math.round((double) totalCompleted / totalRequired * 100);
    }

    /**
     * Delegates to calculateProgress, so its result always agrees with the completed flag in both
     * the list view and the detail view.
     */
    @Override
    public boolean isCompleted(Long planId, Long userId) {
        return calculateProgress(planId, userId) >= 100;
    }

    /**
     * 转换为VO（简化版，不统计已完成知识数和已通过考试数）
     */
    private StudentTrainingVO convertToVO(TrainingPlan plan, Long userId) {
        // Copies the plan fields and then adds the required counts and progress. This costs two
        // count queries here plus all of calculateProgress's queries for each plan on a page.
        StudentTrainingVO vo = new StudentTrainingVO();
        vo.setId(plan.getId());
        vo.setTitle(plan.getTitle());
        vo.setDescription(plan.getDescription());
        vo.setStartDate(plan.getStartDate());
        vo.setEndDate(plan.getEndDate());
        // The VO carries both the numeric status code and its description, taken from the same
        // PlanStatus value.
        vo.setStatus(plan.getStatus().getCode());
        vo.setStatusName(plan.getStatus().getDesc());
        
        // 查询关联数量
        Long requiredKnowledgeCount = planKnowledgeMapper.selectCount(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getPlanId, plan.getId())
                        .eq(PlanKnowledge::getRequired, true)
        );
        // The count is narrowed from Long to int for the VO, and null is treated as 0.
        vo.setRequiredKnowledgeCount(requiredKnowledgeCount != null ? requiredKnowledgeCount.intValue() : 0);
        
        Long requiredExamCount = planExamMapper.selectCount(
                new LambdaQueryWrapper<PlanExam>()
                        .eq(PlanExam::getPlanId, plan.getId())
                        .eq(PlanExam::getRequired, true)
        );
        vo.setRequiredExamCount(requiredExamCount != null ? requiredExamCount.intValue() : 0);
        
        // 计算完成率
        int progress = calculateProgress(plan.getId(), userId);
        vo.setProgress(progress);
        vo.setCompleted(progress >= 100);
        vo.setCompletedKnowledgeCount(0); // 简化，不统计
        vo.setPassedExamCount(0);
        
        return vo;
    }
}
