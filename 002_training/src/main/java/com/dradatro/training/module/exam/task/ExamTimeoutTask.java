/*
 * Runs once a minute to find exam records still in progress whose time has run out, and hands each
 * one to ExamTakingService for system submission. It loads all in-progress records, then their
 * exams and those exams' papers in two batch queries. Each deadline is the record's start time
 * plus the paper's duration in minutes. Records are handled one by one inside their own try block,
 * so a failure on one does not stop the rest.
 */
package com.dradatro.training.module.exam.task;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.student.service.ExamTakingService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 考试超时检测定时任务
 * 
 * <p>定期检查进行中的考试记录，对超时未提交的考试自动交卷</p>
 * <p>执行频率：每分钟执行一次</p>
 * <p>超时判定条件：当前时间 > startTime + duration（分钟）</p>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ExamTimeoutTask {

    /**
     * Mappers read the records, exams and papers; the service performs the actual submission.
     */
    private final ExamRecordMapper examRecordMapper;
    private final ExamMapper examMapper;
    private final PaperMapper paperMapper;
    private final ExamTakingService examTakingService;

    /**
     * 定时检测超时考试并自动交卷
     * 
     * <p>每分钟执行一次</p>
     * <p>处理流程：</p>
     * <p>1. 查询所有进行中的考试记录</p>
     * <p>2. 批量加载关联的考试和试卷信息</p>
     * <p>3. 筛选出超时的考试记录</p>
     * <p>4. 对超时的考试执行自动交卷</p>
     */
    @Scheduled(cron = "0 */1 * * * ?")
    public void autoSubmitTimeoutExams() {
        // The cron fires at second zero of every minute. In-progress records are read once per
        // run, so a record that starts after this query waits for the next run.
        log.debug("开始执行考试超时检查任务");
        
        // 查询所有进行中的考试记录
        List<ExamRecord> inProgressRecords = examRecordMapper.selectList(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getStatus, ExamRecordStatus.IN_PROGRESS)
        );

        // Returning early skips the two batch queries, which would otherwise be given empty id
        // sets.
        if (inProgressRecords.isEmpty()) {
            log.debug("没有进行中的考试记录");
            return;
        }

        // 批量加载考试信息，避免N+1查询
        Set<Long> examIds = inProgressRecords.stream()
                .map(ExamRecord::getExamId)
                .collect(Collectors.toSet());
        // Ids are collected into a set, so many records of the same exam load that exam once. An
        // exam that is not found is simply absent from the map.
        List<Exam> exams = examMapper.selectBatchIds(examIds);
        Map<Long, Exam> examMap = exams.stream()
                .collect(Collectors.toMap(Exam::getId, e -> e));

        // 批量加载试卷信息
        Set<Long> paperIds = exams.stream()
                .map(Exam::getPaperId)
                .collect(Collectors.toSet());
        // Paper ids come from the loaded exams, not the records, so a paper is looked up only for
        // an exam that exists.
        List<Paper> papers = paperMapper.selectBatchIds(paperIds);
        Map<Long, Paper> paperMap = papers.stream()
                .collect(Collectors.toMap(Paper::getId, p -> p));

        // One timestamp is taken for the whole run, so every record is judged against the same
        // instant.
        LocalDateTime now = LocalDateTime.now();
        int timeoutCount = 0;

        // 检查每个进行中的考试记录是否超时
        for (ExamRecord record : inProgressRecords) {
            // An exception here, such as from a null start time, is logged in the catch below and
            // the loop moves on to the next record.
            try {
                Exam exam = examMap.get(record.getExamId());
                // A record whose exam or paper was not loaded is skipped without logging and is
                // not submitted in this run.
                if (exam == null) {
                    continue;
                }

                Paper paper = paperMap.get(exam.getPaperId());
                if (paper == null) {
                    continue;
                }

                // 计算截止时间：startTime + duration(分钟)
                LocalDateTime deadline = record.getStartTime()
                        .plusMinutes(paper.getDuration());

                // 判断是否超时
                if (now.isAfter(deadline)) {
                    // For a start of 10:00 and a 60-minute paper, the deadline is 11:00. At
                    // exactly 11:00 isAfter is false, so the record is submitted on the 11:01 run
                    // or later.
                    log.info("考试记录超时，准备自动交卷: recordId={}, userId={}, examId={}, " +
                            "startTime={}, deadline={}",
                            record.getId(), record.getUserId(), record.getExamId(),
                            record.getStartTime(), deadline);

                    // 调用系统交卷方法
                    boolean success = examTakingService.submitBySystem(
                            record.getId(), 
                            record.getVersion()
                    );

                    // The record's id and version are passed to submitBySystem. A false result is
                    // only left out of the count.
                    if (success) {
                        timeoutCount++;
                    }
                }
            } catch (Exception e) {
                log.error("处理超时考试记录异常: recordId={}", record.getId(), e);
            }
        }

        // Runs with no successful submission log nothing at info level.
        if (timeoutCount > 0) {
            log.info("考试超时检查任务完成，自动交卷数量: {}", timeoutCount);
        }
    }
}
