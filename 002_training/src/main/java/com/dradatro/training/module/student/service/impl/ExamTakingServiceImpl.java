/*
 * Runs the student side of an exam: listing the department's exams, starting or resuming an
 * attempt, autosaving answers, grading on submission and computing rank. Each attempt is an
 * ExamRecord whose answers column holds a JSON list of raw AnswerItem entries while IN_PROGRESS,
 * and is overwritten with graded AnswerDetail entries once SUBMITTED. startExam or continueExam
 * build the question sheet, saveAnswers keeps replacing the raw answers, and then submitExam (the
 * student) or submitBySystem (a timeout caller) grades through gradeExam and flips the status.
 * Both submit paths make their final write conditional on the record's version, so only one of
 * them can store the result.
 */
package com.dradatro.training.module.student.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.ExamStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.enums.ReviewStatus;
import com.dradatro.training.common.enums.SubmitSource;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.entity.PaperQuestion;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.mapper.ExamTargetMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.exam.mapper.PaperQuestionMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.student.dto.request.ExamAnswerSaveRequest;
import com.dradatro.training.module.student.dto.request.ExamSubmitRequest;
import com.dradatro.training.module.student.dto.response.ExamStartResponse;
import com.dradatro.training.module.student.dto.response.ExamSubmitResponse;
import com.dradatro.training.module.student.service.ExamTakingService;
import com.dradatro.training.module.student.vo.ExamRecordVO;
import com.dradatro.training.module.student.vo.StudentExamVO;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 考试答题服务实现
 * 学生端考试列表、答题、提交、判分
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExamTakingServiceImpl implements ExamTakingService {

    private final ExamMapper examMapper;
    private final ExamRecordMapper examRecordMapper;
    private final ExamTargetMapper examTargetMapper;
    private final PaperMapper paperMapper;
    private final PaperQuestionMapper paperQuestionMapper;
    private final QuestionMapper questionMapper;
    /**
     * Serializes and parses the answers JSON column in both of its shapes, and parses the question
     * options JSON.
     */
    private final ObjectMapper objectMapper;

    /**
     * Pages the exams of one department, then loads this user's records and the papers for that
     * page in two batch queries instead of one query per exam.
     */
    @Override
    public PageResult<StudentExamVO> pageExam(Long userId, Long departmentId, Integer status,
                                               String keyword, Integer pageNum, Integer pageSize) {
        // 构建分页查询
        Page<Exam> page = new Page<>(pageNum, pageSize);
        LambdaQueryWrapper<Exam> queryWrapper = new LambdaQueryWrapper<>();
        
        // 只查询本单位的考试
        queryWrapper.eq(Exam::getDepartmentId, departmentId);
        
        // 状态筛选
        if (status != null) {
            // The raw status code is mapped to the enum through ExamStatus.of before it is used as
            // a filter value.
            queryWrapper.eq(Exam::getStatus, ExamStatus.of(status));
        }
        
        // 关键词搜索
        if (StrUtil.isNotBlank(keyword)) {
            queryWrapper.like(Exam::getTitle, keyword);
        }
        
        // Newest exams come first, ordered by their start time rather than by creation.
        queryWrapper.orderByDesc(Exam::getStartTime);
        
        Page<Exam> result = examMapper.selectPage(page, queryWrapper);
        
        // 批量查询考试记录
        List<Long> examIds = result.getRecords().stream()
                .map(BaseEntity::getId)
                .collect(Collectors.toList());
        
        // Exams the user never attempted have no key in this map, so recordMap.get returns null
        // for them; convertToVO treats null the same as an empty list.
        Map<Long, List<ExamRecord>> recordMap = getRecordMap(userId, examIds);
        
        // 查询所有相关试卷
        Set<Long> paperIds = result.getRecords().stream()
                .map(Exam::getPaperId)
                .collect(Collectors.toSet());
        
        // A paper that no longer exists yields null here, and convertToVO then leaves duration and
        // scores unset instead of failing.
        Map<Long, Paper> paperMap = getPaperMap(paperIds);
        
        // 转换结果
        List<StudentExamVO> voList = new ArrayList<>();
        for (Exam exam : result.getRecords()) {
            voList.add(convertToVO(exam, paperMap.get(exam.getPaperId()), recordMap.get(exam.getId())));
        }
        
        // Keeps the paging totals of the exam query but swaps in the converted VOs.
        return PageResult.of(result, voList);
    }

    /**
     * Loads one exam with this user's records, ordered newest attempt first by
     * getRecordsByExamAndUser, and reuses the same VO conversion as the list.
     */
    @Override
    public StudentExamVO getExamDetail(Long userId, Long examId) {
        Exam exam = examMapper.selectById(examId);
        if (exam == null) {
            throw new BusinessException(ResultCode.EXAM_NOT_FOUND);
        }
        
        Paper paper = paperMapper.selectById(exam.getPaperId());
        List<ExamRecord> records = getRecordsByExamAndUser(examId, userId);
        
        return convertToVO(exam, paper, records);
    }

    /**
     * Opens a new attempt, or returns the open one, inside one transaction so the attempt count
     * and the insert belong together.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ExamStartResponse startExam(Long userId, Long departmentId, Long examId) {
        Exam exam = examMapper.selectById(examId);
        // 只能参加本单位的考试（与考试列表一致）
        if (exam == null || !exam.getDepartmentId().equals(departmentId)) {
            throw new BusinessException(ResultCode.EXAM_NOT_FOUND);
        }
        
        // 检查考试时间
        LocalDateTime now = LocalDateTime.now();
        // The exam window is checked before looking for an open attempt, so once the exam's end
        // time has passed an unfinished attempt cannot be reopened through this method either.
        if (now.isBefore(exam.getStartTime())) {
            throw new BusinessException(ResultCode.EXAM_NOT_STARTED);
        }
        if (now.isAfter(exam.getEndTime())) {
            throw new BusinessException(ResultCode.EXAM_ENDED);
        }
        
        // 检查是否有未完成的记录
        ExamRecord inProgressRecord = getInProgressRecord(userId, examId);
        // Resuming comes before the attempt limit check, so reopening an unfinished attempt never
        // uses up another try and returns its original start time and saved answers.
        if (inProgressRecord != null) {
            // 返回继续答题的信息
            return buildExamStartResponse(exam, inProgressRecord);
        }
        
        // 检查最大考试次数
        int attemptCount = getAttemptCount(userId, examId);
        // The count includes every record of any status. With maxAttempts 3 and three earlier
        // records, 3 >= 3 and the call is rejected.
        if (attemptCount >= exam.getMaxAttempts()) {
            throw new BusinessException(ResultCode.EXAM_ATTEMPTS_EXCEEDED);
        }
        
        // 创建答题记录
        ExamRecord record = new ExamRecord();
        record.setExamId(examId);
        record.setUserId(userId);
        // Attempts are numbered from 1: with two earlier records this one becomes attempt 3.
        record.setAttemptNo(attemptCount + 1);
        record.setStatus(ExamRecordStatus.IN_PROGRESS);
        record.setStartTime(now);
        // The initial version is the value that the conditional updates in submitExam and
        // submitBySystem compare against.
        record.setVersion(0);
        examRecordMapper.insert(record);
        
        return buildExamStartResponse(exam, record);
    }

    /**
     * Reopens a specific attempt. The record must belong to both the user and the exam given,
     * otherwise it is reported as not found.
     */
    @Override
    public ExamStartResponse continueExam(Long userId, Long examId, Long recordId) {
        ExamRecord record = examRecordMapper.selectById(recordId);
        if (record == null || !record.getUserId().equals(userId) || !record.getExamId().equals(examId)) {
            throw new BusinessException(ResultCode.EXAM_RECORD_NOT_FOUND);
        }
        
        if (record.getStatus() == ExamRecordStatus.SUBMITTED) {
            throw new BusinessException(ResultCode.EXAM_ALREADY_SUBMITTED);
        }
        
        Exam exam = examMapper.selectById(examId);
        if (exam == null) {
            throw new BusinessException(ResultCode.EXAM_NOT_FOUND);
        }
        
        // 检查是否超时
        Paper paper = paperMapper.selectById(exam.getPaperId());
        // The personal deadline is the attempt's start time plus the paper duration in minutes,
        // independent of the exam's end time: a start at 9:00 with a 90-minute paper ends at
        // 10:30.
        LocalDateTime deadline = record.getStartTime().plusMinutes(paper.getDuration());
        if (LocalDateTime.now().isAfter(deadline)) {
            throw new BusinessException(ResultCode.EXAM_TIMEOUT);
        }
        
        return buildExamStartResponse(exam, record);
    }

    /**
     * Autosave: stores the full answer list sent by the client, replacing whatever was stored
     * before rather than merging with it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveAnswers(Long userId, Long recordId, ExamAnswerSaveRequest request) {
        ExamRecord record = examRecordMapper.selectById(recordId);
        if (record == null || !record.getUserId().equals(userId)) {
            throw new BusinessException(ResultCode.EXAM_RECORD_NOT_FOUND);
        }
        
        if (record.getStatus() == ExamRecordStatus.SUBMITTED) {
            throw new BusinessException(ResultCode.EXAM_ALREADY_SUBMITTED);
        }
        
        // 超时后不再接受保存（超时任务按已保存的答案交卷）
        Paper paper = paperMapper.selectById(examMapper.selectById(record.getExamId()).getPaperId());
        if (LocalDateTime.now().isAfter(record.getStartTime().plusMinutes(paper.getDuration()))) {
            throw new BusinessException(ResultCode.EXAM_TIMEOUT);
        }
        
        // 保存答案到JSON
        try {
            // Only the raw AnswerItem list is stored here; buildExamStartResponse and
            // submitBySystem later read the column back in that shape.
            record.setAnswers(objectMapper.writeValueAsString(request.getAnswers()));
            record.setLastSaveTime(LocalDateTime.now());
            examRecordMapper.updateById(record);
        } catch (JsonProcessingException e) {
            log.error("答案序列化失败", e);
            throw new BusinessException(ResultCode.INTERNAL_ERROR, "保存答案失败");
        }
    }

    /**
     * Grades and closes an attempt on the student's request. The answers in the request are the
     * ones graded, not the ones saved earlier.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ExamSubmitResponse submitExam(Long userId, Long recordId, ExamSubmitRequest request) {
        ExamRecord record = examRecordMapper.selectById(recordId);
        if (record == null || !record.getUserId().equals(userId)) {
            throw new BusinessException(ResultCode.EXAM_RECORD_NOT_FOUND);
        }
        
        if (record.getStatus() == ExamRecordStatus.SUBMITTED) {
            throw new BusinessException(ResultCode.EXAM_ALREADY_SUBMITTED);
        }
        
        Exam exam = examMapper.selectById(record.getExamId());
        Paper paper = paperMapper.selectById(exam.getPaperId());
        
        // 超时后不再接受交卷，由超时任务按已保存的答案自动交卷
        if (LocalDateTime.now().isAfter(record.getStartTime().plusMinutes(paper.getDuration()))) {
            throw new BusinessException(ResultCode.EXAM_TIMEOUT);
        }
        
        // ==================== 自动判分逻辑 ====================
        ExamSubmitResponse response = gradeExam(record, exam, paper, request.getAnswers());
        
        // 更新考试记录
        record.setStatus(ExamRecordStatus.SUBMITTED);
        record.setSubmitTime(LocalDateTime.now());
        record.setSubmitSource(SubmitSource.USER);
        record.setScore(response.getScore());
        
        // 根据是否有简答题设置审核状态
        if (Boolean.TRUE.equals(response.getHasEssay())) {
            // 有简答题：待审核，不判断是否及格
            record.setPassed(null);
            // With an essay question the score holds only the auto-graded part, so passed stays
            // null until a reviewer finishes.
            record.setReviewStatus(ReviewStatus.PENDING_REVIEW);
            response.setReviewStatus(ReviewStatus.PENDING_REVIEW.getCode());
        } else {
            // 无简答题：直接判断是否及格
            record.setPassed(response.getPassed());
            record.setReviewStatus(ReviewStatus.NO_REVIEW_NEEDED);
            response.setReviewStatus(ReviewStatus.NO_REVIEW_NEEDED.getCode());
        }
        
        // 保存详细答案结果
        try {
            // From here on the column holds graded AnswerDetail entries. If serialization fails
            // the error is only logged and the previously saved raw answers stay in the column
            // while the submission still goes through.
            record.setAnswers(objectMapper.writeValueAsString(response.getAnswers()));
        } catch (JsonProcessingException e) {
            log.error("答案序列化失败", e);
        }
        
        // The update matches only while the stored version still equals the one read at the start
        // of this method; if the timeout path changed the row first, zero rows match.
        int updated = examRecordMapper.update(record, new LambdaUpdateWrapper<ExamRecord>()
                .eq(BaseEntity::getId, recordId)
                .eq(ExamRecord::getVersion, record.getVersion()));
        
        if (updated == 0) {
            // Throwing here rolls back the transaction, so this call leaves no partial result
            // behind.
            throw new BusinessException(ResultCode.EXAM_ALREADY_SUBMITTED, "考试已被其他操作提交");
        }
        
        // 计算排名和总计人数（仅在考试完成时计算，即无简答题时）
        if (!Boolean.TRUE.equals(response.getHasEssay())) {
            // Computed after the update, inside the same transaction, so this attempt's score is
            // already part of the ranking.
            int[] rankInfo = calculateRank(exam.getId(), userId);
            response.setRank(rankInfo[0]);
            response.setTotalParticipants(rankInfo[1]);
        }
        
        return response;
    }

    /**
     * Closes an attempt on behalf of the timeout job and returns whether this call stored the
     * result. It returns false when the record is missing, already submitted, or was changed since
     * the caller read the given version.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean submitBySystem(Long recordId, Integer version) {
        ExamRecord record = examRecordMapper.selectById(recordId);
        
        if (record == null) {
            return false;
        }
        
        // The status check is what makes the answers column still hold raw AnswerItem entries when
        // it is parsed below.
        if (record.getStatus() == ExamRecordStatus.SUBMITTED) {
            return false;
        }
        
        Exam exam = examMapper.selectById(record.getExamId());
        Paper paper = paperMapper.selectById(exam.getPaperId());
        
        // 解析已保存的答案
        List<ExamAnswerSaveRequest.AnswerItem> answers = new ArrayList<>();
        if (StrUtil.isNotBlank(record.getAnswers())) {
            try {
                // On a parse failure the list stays empty, so every question is graded as
                // unanswered and the attempt scores 0.
                answers = objectMapper.readValue(record.getAnswers(), 
                    new TypeReference<List<ExamAnswerSaveRequest.AnswerItem>>() {});
            } catch (JsonProcessingException e) {
                log.error("答案解析失败: recordId={}", recordId, e);
            }
        }
        
        // ==================== 自动判分逻辑 ====================
        ExamSubmitResponse response = gradeExam(record, exam, paper, answers);
        
        // 更新考试记录
        record.setStatus(ExamRecordStatus.SUBMITTED);
        record.setSubmitTime(LocalDateTime.now());
        // Marks the record as closed by the timeout, which is what separates it from a user
        // submission in SUBMITTED records.
        record.setSubmitSource(SubmitSource.SYSTEM_TIMEOUT);
        record.setScore(response.getScore());
        
        // 根据是否有简答题设置审核状态
        if (Boolean.TRUE.equals(response.getHasEssay())) {
            // 有简答题：待审核，不判断是否及格
            record.setPassed(null);
            record.setReviewStatus(ReviewStatus.PENDING_REVIEW);
        } else {
            // 无简答题：直接判断是否及格
            record.setPassed(response.getPassed());
            record.setReviewStatus(ReviewStatus.NO_REVIEW_NEEDED);
        }
        
        // 保存详细答案结果
        try {
            record.setAnswers(objectMapper.writeValueAsString(response.getAnswers()));
        } catch (JsonProcessingException e) {
            log.error("答案序列化失败", e);
        }
        
        // 使用乐观锁，以传入的版本号作为条件
        int updated = examRecordMapper.update(record, new LambdaUpdateWrapper<ExamRecord>()
            .eq(BaseEntity::getId, recordId)
            .eq(ExamRecord::getVersion, version));

        // No rank is computed on this path; getExamRecord computes it when the student later opens
        // the record.
        if (updated > 0) {
            log.info("系统自动交卷成功: recordId={}, score={}, hasEssay={}", 
                    recordId, response.getScore(), response.getHasEssay());
            return true;
        } else {
            // 被用户提交导致更新失败，记录日志
            log.info("系统自动交卷失败（已被用户提交）: recordId={}", recordId);
            return false;
        }
    }

    /**
     * Builds the result page of one attempt for its owner, combining the record with the exam and
     * paper totals.
     */
    @Override
    public ExamRecordVO getExamRecord(Long userId, Long recordId) {
        ExamRecord record = examRecordMapper.selectById(recordId);
        if (record == null || !record.getUserId().equals(userId)) {
            throw new BusinessException(ResultCode.EXAM_RECORD_NOT_FOUND);
        }
        
        Exam exam = examMapper.selectById(record.getExamId());
        Paper paper = paperMapper.selectById(exam.getPaperId());
        
        // 构建返回VO
        ExamRecordVO vo = new ExamRecordVO();
        vo.setId(record.getId());
        vo.setExamId(record.getExamId());
        vo.setExamTitle(exam.getTitle());
        vo.setAttemptNo(record.getAttemptNo());
        vo.setScore(record.getScore());
        vo.setTotalScore(paper.getTotalScore());
        vo.setPassScore(paper.getPassScore());
        vo.setPassed(record.getPassed());
        vo.setStartTime(record.getStartTime());
        vo.setSubmitTime(record.getSubmitTime());
        vo.setStatus(record.getStatus().getCode());
        
        // 设置审核状态（兼容旧数据）
        vo.setReviewStatus(ReviewStatus.of(record.getReviewStatus() != null ? record.getReviewStatus().getCode() : null).getCode());
        
        // 设置排名信息（仅在无人工审阅或审阅完成时）
        if (record.getStatus() == ExamRecordStatus.SUBMITTED && 
            (record.getReviewStatus() == null || 
             record.getReviewStatus() == ReviewStatus.NO_REVIEW_NEEDED ||
             record.getReviewStatus() == ReviewStatus.REVIEW_COMPLETED)) {
            int[] rankInfo = calculateRank(exam.getId(), userId);
            vo.setRank(rankInfo[0]);
            vo.setTotalParticipants(rankInfo[1]);
        }
        
        // 计算用时
        if (record.getStartTime() != null && record.getSubmitTime() != null) {
            vo.setUsedSeconds(ChronoUnit.SECONDS
                    .between(record.getStartTime(), record.getSubmitTime()));
        }
        
        // 从PaperQuestion表获取题目总数（关联paperId）
        List<PaperQuestion> paperQuestions = paperQuestionMapper.selectList(
                new LambdaQueryWrapper<PaperQuestion>().eq(PaperQuestion::getPaperId, paper.getId()));
        // The total comes from the paper's question links, not from the stored answers, so it also
        // counts questions whose Question row is missing.
        int totalCount = paperQuestions.size();
        vo.setTotalCount(totalCount);
        
        // 从ExamRecord.answers JSON字段获取答题详情统计正确/错误题目数量
        int correctCount = 0;
        // Only AnswerDetail entries with correct set to true count; essay details are stored with
        // correct false, so they never add to this number.
        if (StrUtil.isNotBlank(record.getAnswers())) {
            try {
                List<ExamSubmitResponse.AnswerDetail> answerDetails = objectMapper.readValue(
                        record.getAnswers(),
                        new TypeReference<List<ExamSubmitResponse.AnswerDetail>>() {});
                for (ExamSubmitResponse.AnswerDetail detail : answerDetails) {
                    if (Boolean.TRUE.equals(detail.getCorrect())) {
                        correctCount++;
                    }
                }
            } catch (JsonProcessingException e) {
                log.error("答案解析失败: recordId={}", recordId, e);
            }
        }
        vo.setCorrectCount(correctCount);
        // Wrong here means not correct: unanswered and essay questions land in it. With 20
        // questions and 14 correct, wrongCount is 6.
        vo.setWrongCount(totalCount - correctCount);  // 总题数 - 正确题数
        
        return vo;
    }

    /**
     * Returns {rank, participants} for one user in one exam, where participants is the number of
     * distinct users with a submitted record. Rank is 0 if the user has none.
     */
    @Override
    public int[] calculateRank(Long examId, Long userId) {
        // 1. 查询该考试所有已提交的考试记录
        List<ExamRecord> allRecords = examRecordMapper.selectList(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getExamId, examId)
                        .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED));
        
        // 2. 按学生分组，保留每个学生的最高分记录
        Map<Long, Integer> userBestScores = new HashMap<>();
        // For each user, holds the earliest submit time among the records with that user's best
        // score.
        Map<Long, LocalDateTime> userBestTimes = new HashMap<>();  // 用于同分比较
        
        for (ExamRecord record : allRecords) {
            Long uid = record.getUserId();
            // A null score counts as 0, both when choosing the best record and when ranking.
            Integer score = record.getScore() != null ? record.getScore() : 0;
            
            // A strictly higher score replaces the best record; an equal score only moves the kept
            // time earlier. Scores 80 at 10:00 and then 80 at 9:30 keep 80 with 9:30.
            if (!userBestScores.containsKey(uid) || score > userBestScores.get(uid)) {
                userBestScores.put(uid, score);
                userBestTimes.put(uid, record.getSubmitTime());
            } else if (score.equals(userBestScores.get(uid)) && 
                       record.getSubmitTime().isBefore(userBestTimes.get(uid))) {
                // 分数相同但提交更早，更新提交时间（用于排名）
                userBestTimes.put(uid, record.getSubmitTime());
            }
        }
        
        // 3. 按分数降序、提交时间升序排序
        List<Map.Entry<Long, Integer>> sortedList = new ArrayList<>(userBestScores.entrySet());
        // Higher scores come first; among equal scores the earlier submission comes first.
        sortedList.sort((e1, e2) -> {
            int scoreCompare = e2.getValue().compareTo(e1.getValue());
            if (scoreCompare != 0) {
                return scoreCompare;
            }
            // 分数相同，按提交时间升序
            return userBestTimes.get(e1.getKey()).compareTo(userBestTimes.get(e2.getKey()));
        });
        
        // 4. 构建排名表（处理并列排名）
        int rank = 0;
        // -1 cannot match a real score, so the first entry always starts rank 1.
        int prevScore = -1;
        int sameScoreCount = 0;
        for (int i = 0; i < sortedList.size(); i++) {
            Map.Entry<Long, Integer> entry = sortedList.get(i);
            // The comparison unboxes the Integer score. Equal scores share the rank of their first
            // position, so scores 90, 85, 85, 70 give ranks 1, 2, 2, 4; submit time only changes
            // order within a tie, never the rank.
            if (entry.getValue() != prevScore) {
                rank = i + 1;
                prevScore = entry.getValue();
                sameScoreCount = 1;
            } else {
                sameScoreCount++;
            }
            
            if (entry.getKey().equals(userId)) {
                return new int[]{rank, sortedList.size()};
            }
        }
        
        // 未找到该学生记录
        return new int[]{0, sortedList.size()};
    }

    // ==================== 私有方法 ====================

    private ExamStartResponse buildExamStartResponse(Exam exam, ExamRecord record) {
        // Builds the answer sheet for an attempt; only id, type, content, options, score and sort
        // order of each question are copied, so the stored correct answer and analysis never reach
        // the student here.
        Paper paper = paperMapper.selectById(exam.getPaperId());
        
        ExamStartResponse response = new ExamStartResponse();
        response.setRecordId(record.getId());
        response.setExamTitle(exam.getTitle());
        response.setDuration(paper.getDuration());
        response.setTotalScore(paper.getTotalScore());
        response.setPassScore(paper.getPassScore());
        response.setStartTime(record.getStartTime());
        // The returned end time uses the same start-plus-duration rule that continueExam,
        // saveAnswers and submitExam enforce.
        response.setEndTime(record.getStartTime().plusMinutes(paper.getDuration()));
        
        // 获取试卷题目
        List<PaperQuestion> paperQuestions = paperQuestionMapper.selectList(
                new LambdaQueryWrapper<PaperQuestion>()
                        .eq(PaperQuestion::getPaperId, paper.getId())
                        .orderByAsc(PaperQuestion::getSortOrder));
        
        // 获取题目详情
        List<Long> questionIds = paperQuestions.stream()
                .map(PaperQuestion::getQuestionId)
                .collect(Collectors.toList());
        
        Map<Long, Question> questionMap = new HashMap<>();
        // Skipping the batch call when the paper has no questions avoids sending an empty id list
        // to the mapper.
        if (!questionIds.isEmpty()) {
            List<Question> questions = questionMapper.selectBatchIds(questionIds);
            questionMap = questions.stream()
                    .collect(Collectors.toMap(BaseEntity::getId, q -> q));
        }
        
        // 构建题目列表
        List<ExamStartResponse.QuestionItem> questionItems = new ArrayList<>();
        for (PaperQuestion pq : paperQuestions) {
            Question question = questionMap.get(pq.getQuestionId());
            // A paper entry whose Question row is gone is left out of the sheet instead of failing
            // the whole response.
            if (question != null) {
                ExamStartResponse.QuestionItem item = new ExamStartResponse.QuestionItem();
                item.setId(question.getId());
                // The type is sent as the enum constant name.
                item.setType(question.getType().name());
                item.setContent(question.getContent());
                item.setOptions(parseOptions(question.getOptions()));
                item.setScore(pq.getScore());
                item.setSortOrder(pq.getSortOrder());
                questionItems.add(item);
            }
        }
        response.setQuestions(questionItems);
        
        // 恢复已保存的答案
        if (StrUtil.isNotBlank(record.getAnswers())) {
            // Only called for records that are in progress, so the column still holds the raw
            // AnswerItem shape that is parsed here.
            try {
                List<ExamAnswerSaveRequest.AnswerItem> answers = objectMapper.readValue(
                        record.getAnswers(),
                        new TypeReference<List<ExamAnswerSaveRequest.AnswerItem>>() {});
                
                List<ExamStartResponse.SavedAnswer> savedAnswers = answers.stream()
                        .map(a -> {
                            ExamStartResponse.SavedAnswer sa = new ExamStartResponse.SavedAnswer();
                            sa.setQuestionId(a.getQuestionId());
                            sa.setAnswer(a.getAnswer());
                            return sa;
                        }).collect(Collectors.toList());
                response.setSavedAnswers(savedAnswers);
            } catch (JsonProcessingException e) {
                // A parse failure only drops the restored answers; the sheet is still returned.
                log.error("答案解析失败", e);
            }
        }
        
        return response;
    }

    /**
     * 考试判分逻辑
     */
    private ExamSubmitResponse gradeExam(ExamRecord record, Exam exam, Paper paper, List<ExamAnswerSaveRequest.AnswerItem> answers) {
        ExamSubmitResponse response = new ExamSubmitResponse();
        response.setRecordId(record.getId());
        response.setTotalScore(paper.getTotalScore());
        
        // 获取试卷题目和分值
        List<PaperQuestion> paperQuestions = paperQuestionMapper.selectList(
                new LambdaQueryWrapper<PaperQuestion>().eq(PaperQuestion::getPaperId, paper.getId()));
        Map<Long, Integer> questionScoreMap = paperQuestions.stream()
                .collect(Collectors.toMap(PaperQuestion::getQuestionId, PaperQuestion::getScore));
        
        // 获取题目详情
        List<Long> questionIds = paperQuestions.stream().map(PaperQuestion::getQuestionId).collect(Collectors.toList());
        Map<Long, Question> questionMap = new HashMap<>();
        if (!questionIds.isEmpty()) {
            List<Question> questions = questionMapper.selectBatchIds(questionIds);
            questionMap = questions.stream().collect(Collectors.toMap(BaseEntity::getId, q -> q));
        }
        
        // 构建答案映射
        Map<Long, String> answerMap = answers.stream()
                .filter(a -> a.getQuestionId() != null && a.getAnswer() != null)
                .collect(Collectors.toMap(
                        ExamAnswerSaveRequest.AnswerItem::getQuestionId, 
                        ExamAnswerSaveRequest.AnswerItem::getAnswer,
                        (v1, v2) -> v2
                ));
        
        int totalScore = 0;
        boolean hasEssay = false;
        List<ExamSubmitResponse.AnswerDetail> answerDetails = new ArrayList<>();
        
        // Iterates the paper's questions, not the submitted answers, so answers to questions
        // outside the paper are ignored and unanswered ones are graded as "".
        for (Long questionId : questionIds) {
            Question question = questionMap.get(questionId);
            if (question == null) {
                continue;
            }
            
            Integer questionScore = questionScoreMap.get(questionId);
            String myAnswer = answerMap.getOrDefault(questionId, "");
            
            ExamSubmitResponse.AnswerDetail detail = new ExamSubmitResponse.AnswerDetail();
            detail.setQuestionId(questionId);
            detail.setMyAnswer(myAnswer);
            
            // Essay answers are kept as written with score 0 and correct false, and only mark the
            // attempt as needing review.
            if (QuestionType.ESSAY.equals(question.getType())) {
                // 简答题：不判分，返回原始答案，等待人工审阅
                hasEssay = true;
                detail.setCorrect(false);
                detail.setScore(0);
                detail.setReviewed(false);
                detail.setReviewScore(null);
                detail.setAnalysis(null);  // 简答题不直接显示解析
            } else {
                // 自动判分：计算得分并返回解析
                String correctAnswer = question.getAnswer();
                boolean isCorrect = checkAnswer(question.getType(), myAnswer, correctAnswer);
                // All or nothing per question: a partly matching multiple-choice answer scores 0.
                int score = isCorrect ? questionScore : 0;
                totalScore += score;
                
                detail.setCorrectAnswer(correctAnswer);
                detail.setCorrect(isCorrect);
                detail.setScore(score);
                detail.setAnalysis(question.getAnalysis());
            }
            
            answerDetails.add(detail);
        }
        
        response.setScore(totalScore);
        response.setHasEssay(hasEssay);
        
        // 只有不含简答题时才判断是否及格
        if (!hasEssay) {
            // Passing needs at least the pass score: 60 out of 100 with a pass score of 60 passes.
            response.setPassed(totalScore >= paper.getPassScore());
        }
        
        response.setAnswers(answerDetails);
        return response;
    }

    /**
     * A blank answer, or a question without a stored answer, is always wrong.
     */
    private boolean checkAnswer(QuestionType type, String myAnswer, String correctAnswer) {
        if (StrUtil.isBlank(myAnswer) || StrUtil.isBlank(correctAnswer)) {
            return false;
        }
        
        if (type == QuestionType.MULTIPLE) {
            // 排序后比较（忽略顺序）
            Set<String> mySet = new TreeSet<>(Arrays.asList(myAnswer.split(",")));
            Set<String> correctSet = new TreeSet<>(Arrays.asList(correctAnswer.split(",")));
            return mySet.equals(correctSet);
        }
        
        // Every other auto-graded type compares the whole text ignoring surrounding spaces and
        // case, so " a " matches "A".
        return myAnswer.trim().equalsIgnoreCase(correctAnswer.trim());
    }

    /**
     * 解析选项JSON，返回选项文本列表
     */
    private List<String> parseOptions(String optionsJson) {
        // Expects a JSON array of objects with key and value fields: [{"key":"A","value":"Red"}]
        // becomes "A. Red".
        if (StrUtil.isBlank(optionsJson)) {
            return new ArrayList<>();
        }
        try {
            List<Map<String, String>> options = objectMapper.readValue(optionsJson,
                    new TypeReference<List<Map<String, String>>>() {});
            return options.stream()
                    .map(opt -> opt.get("key") + ". " + opt.get("value"))
                    .collect(Collectors.toList());
        } catch (JsonProcessingException e) {
            log.error("选项解析失败: {}", optionsJson, e);
            // Malformed options show the question with no choices instead of failing the whole
            // answer sheet.
            return new ArrayList<>();
        }
    }

    private ExamRecord getInProgressRecord(Long userId, Long examId) {
        // selectOne expects at most one IN_PROGRESS record per user and exam; startExam keeps that
        // by returning an open record before it would insert another.
        return examRecordMapper.selectOne(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getUserId, userId)
                        .eq(ExamRecord::getExamId, examId)
                        .eq(ExamRecord::getStatus, ExamRecordStatus.IN_PROGRESS));
    }

    /**
     * Counts records of every status, including the one currently in progress.
     */
    private int getAttemptCount(Long userId, Long examId) {
        Long count = examRecordMapper.selectCount(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getUserId, userId)
                        .eq(ExamRecord::getExamId, examId));
        return count != null ? count.intValue() : 0;
    }

    private Map<Long, List<ExamRecord>> getRecordMap(Long userId, List<Long> examIds) {
        // An empty page returns an empty map without querying, which also avoids an empty IN list.
        if (examIds.isEmpty()) {
            return Map.of();
        }
        List<ExamRecord> records = examRecordMapper.selectList(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getUserId, userId)
                        .in(ExamRecord::getExamId, examIds));
        // Groups the user's records by exam; the order inside each list is whatever the query
        // returned, since no ordering is requested.
        return records.stream()
                .collect(Collectors.groupingBy(ExamRecord::getExamId));
    }

    private List<ExamRecord> getRecordsByExamAndUser(Long examId, Long userId) {
        return examRecordMapper.selectList(
                new LambdaQueryWrapper<ExamRecord>()
                        .eq(ExamRecord::getExamId, examId)
                        .eq(ExamRecord::getUserId, userId)
                        .orderByDesc(ExamRecord::getAttemptNo));
    }

    /**
     * Same empty guard as getRecordMap; several exams sharing a paper are loaded once because the
     * ids come in a set.
     */
    private Map<Long, Paper> getPaperMap(Set<Long> paperIds) {
        if (paperIds.isEmpty()) {
            return Map.of();
        }
        List<Paper> papers = paperMapper.selectBatchIds(paperIds);
        return papers.stream()
                .collect(Collectors.toMap(BaseEntity::getId, p -> p));
    }

    /**
     * Merges an exam, its paper and one user's records into the list and detail view. Both paper
     * and records may be null.
     */
    private StudentExamVO convertToVO(Exam exam, Paper paper, List<ExamRecord> records) {
        StudentExamVO vo = new StudentExamVO();
        vo.setId(exam.getId());
        vo.setTitle(exam.getTitle());
        vo.setDescription(exam.getDescription());
        vo.setPaperId(exam.getPaperId());
        vo.setStartTime(exam.getStartTime());
        vo.setEndTime(exam.getEndTime());
        vo.setMaxAttempts(exam.getMaxAttempts());
        vo.setStatus(exam.getStatus().name());
        vo.setStatusName(exam.getStatus().getDesc());
        
        if (paper != null) {
            vo.setDuration(paper.getDuration());
            vo.setTotalScore(paper.getTotalScore());
            vo.setPassScore(paper.getPassScore());
        }
        
        int attemptCount = records != null ? records.size() : 0;
        vo.setAttemptCount(attemptCount);
        // Every record, including an unfinished attempt, uses up a try; the floor of 0 keeps the
        // value from going negative if maxAttempts was lowered below the records already made.
        vo.setRemainingAttempts(Math.max(0, exam.getMaxAttempts() - attemptCount));
        
        if (records != null && !records.isEmpty()) {
            // 已提交的记录
            List<ExamRecord> submittedRecords = records.stream()
                    .filter(r -> r.getStatus() == ExamRecordStatus.SUBMITTED)
                    .collect(Collectors.toList());
            
            // 是否提交过试卷。一次都没交过试卷是false，反之一定是true
            vo.setSubmitted(!submittedRecords.isEmpty());
            
            // 最高分
            if (!submittedRecords.isEmpty()) {
                // 封装最高分
                Integer bestScore = submittedRecords.stream()
                        .map(ExamRecord::getScore)
                        .filter(Objects::nonNull)
                        .max(Integer::compareTo)
                        .orElse(null);
                
                // 封装是否通过
                Boolean passed = submittedRecords.stream()
                        .map(ExamRecord::getPassed)
                        .filter(p -> p != null && p)
                        .findFirst()
                        .orElse(false);
                
                vo.setBestScore(bestScore);
                vo.setPassed(passed);
                
                // 最近提交记录ID
                ExamRecord lastRecord = submittedRecords.stream()
                        .filter(r -> r.getSubmitTime() != null)
                        .max((r1, r2) -> r1.getSubmitTime().compareTo(r2.getSubmitTime()))
                        .orElse(submittedRecords.get(0));
                vo.setLastRecordId(lastRecord.getId());
            } else {
                vo.setBestScore(null);
                vo.setPassed(false);
            }
            
            // 进行中的记录
            ExamRecord inProgress = records.stream()
                    .filter(r -> r.getStatus() == ExamRecordStatus.IN_PROGRESS)
                    .findFirst()
                    .orElse(null);
            // Lets the client offer resuming the open attempt by its record id.
            vo.setHasInProgressRecord(inProgress != null);
            if (inProgress != null) {
                vo.setInProgressRecordId(inProgress.getId());
            }
        } else {
            // 一次都没考过
            vo.setBestScore(null);
            vo.setPassed(false);
            vo.setSubmitted(false);
            vo.setHasInProgressRecord(false);
        }
        
        return vo;
    }
}
