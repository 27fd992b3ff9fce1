/*
 * Runs one learner's attempt at an exam from start to final score: it opens or resumes an attempt,
 * returns the paper with saved answers and a countdown, stores draft answers, grades on submission
 * and records manual essay grading. All of this state lives in one exam-record row, and its
 * answers column holds a JSON list in the shape of AnswerDetail. startExam must run before
 * saveAnswers or submitExam. Saving and submitting are refused once start time plus the paper's
 * duration in minutes has passed. submitExam grades the objective questions and marks essay papers
 * as pending review, and submitReview then adds the essay scores and sets the pass flag.
 */
package com.dradatro.training.module.exam.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.ExamStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.enums.ReviewStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.dto.ReviewSubmitDTO;
import com.dradatro.training.module.exam.dto.SubmitExamDTO;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.entity.PaperQuestion;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.exam.mapper.PaperQuestionMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.exam.service.ExamRecordService;
import com.dradatro.training.module.exam.service.ExamService;
import com.dradatro.training.module.exam.vo.ExamPaperVO;
import com.dradatro.training.module.student.vo.ExamRecordVO;
import com.dradatro.training.module.exam.vo.QuestionVO;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 考试记录服务实现
 */
@Service
@RequiredArgsConstructor
public class ExamRecordServiceImpl extends ServiceImpl<ExamRecordMapper, ExamRecord>
        implements ExamRecordService {

    /**
     * The mappers are used only for per-id lookups and paper-question queries; examService is used
     * only to decide whether a user may start the exam.
     */
    private final ExamMapper examMapper;
    private final ExamService examService;
    private final PaperMapper paperMapper;
    private final PaperQuestionMapper paperQuestionMapper;
    private final QuestionMapper questionMapper;
    private final UserMapper userMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ExamPaperVO startExam(Long examId, Long userId) {
        // 验证考试是否可参加
        if (!examService.canTakeExam(examId, userId)) {
            // canTakeExam gives no reason, so the exam is reloaded to choose an error: missing,
            // then not started, then ended. Any other refusal is reported as attempts exceeded.
            Exam exam = examMapper.selectById(examId);
            if (exam == null) {
                throw new BusinessException(ResultCode.EXAM_NOT_FOUND);
            }
            if (exam.getStatus() == ExamStatus.NOT_STARTED) {
                throw new BusinessException(ResultCode.EXAM_NOT_STARTED);
            }
            if (exam.getStatus() == ExamStatus.ENDED) {
                throw new BusinessException(ResultCode.EXAM_ENDED);
            }
            throw new BusinessException(ResultCode.EXAM_ATTEMPTS_EXCEEDED);
        }

        // 检查是否已有进行中的记录
        LambdaQueryWrapper<ExamRecord> existQuery = new LambdaQueryWrapper<>();
        // An attempt that is still in progress is resumed rather than duplicated, so the timer
        // keeps counting from its original start time.
        existQuery.eq(ExamRecord::getExamId, examId)
                  .eq(ExamRecord::getUserId, userId)
                  .eq(ExamRecord::getStatus, ExamRecordStatus.IN_PROGRESS);
        // getOne expects at most one match, which holds because this method returns early whenever
        // an in-progress record already exists.
        ExamRecord existRecord = this.getOne(existQuery);
        if (existRecord != null) {
            return buildExamPaper(existRecord);
        }

        // 计算本次尝试次数
        int attemptNo = getUserAttemptCount(examId, userId) + 1;

        // 创建考试记录
        ExamRecord record = new ExamRecord();
        record.setExamId(examId);
        record.setUserId(userId);
        // The attempt count includes only submitted records, so a learner with two submitted
        // attempts gets attemptNo 3.
        record.setAttemptNo(attemptNo);
        // This start time is the base for every timeout check and for the remaining seconds, for
        // example a 09:00 start with a 60-minute paper expires at 10:00.
        record.setStartTime(LocalDateTime.now());
        record.setStatus(ExamRecordStatus.IN_PROGRESS);
        record.setVersion(0);
        this.save(record);

        return buildExamPaper(record);
    }

    @Override
    public ExamPaperVO getExamPaper(Long recordId) {
        // Unlike startExam, this does not check the user or the exam window; it only refuses
        // missing or already submitted records.
        ExamRecord record = this.getById(recordId);
        if (record == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "考试记录不存在");
        }
        if (record.getStatus() == ExamRecordStatus.SUBMITTED) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "考试已提交");
        }
        return buildExamPaper(record);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveAnswers(SubmitExamDTO dto) {
        ExamRecord record = this.getById(dto.getRecordId());
        if (record == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "考试记录不存在");
        }
        if (record.getStatus() == ExamRecordStatus.SUBMITTED) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "考试已提交，无法保存");
        }
        // 超时后不再接受保存（超时任务按已保存的答案交卷）
        Paper paper = paperMapper.selectById(examMapper.selectById(record.getExamId()).getPaperId());
        // Example: a start at 09:00 with a 45-minute paper is rejected from 09:45 onward, and the
        // draft stored before then is what stays on record.
        if (LocalDateTime.now().isAfter(record.getStartTime().plusMinutes(paper.getDuration()))) {
            throw new BusinessException(ResultCode.EXAM_TIMEOUT);
        }

        // A null answer list leaves the stored draft unchanged; an empty list replaces it with an
        // empty JSON array.
        if (dto.getAnswers() != null) {
            // The draft is stored as the JSON of the DTO's answer list, whose questionId and
            // answer keys match AnswerDetail, so buildExamPaper can read it back as saved answers.
            record.setAnswers(JSONUtil.toJsonStr(dto.getAnswers()));
            this.updateById(record);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ExamRecordVO submitExam(SubmitExamDTO dto) {
        ExamRecord record = this.getById(dto.getRecordId());
        if (record == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "考试记录不存在");
        }
        // This check makes a second submit fail instead of grading again and overwriting the
        // score.
        if (record.getStatus() == ExamRecordStatus.SUBMITTED) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "考试已提交");
        }

        // 获取考试和试卷信息
        Exam exam = examMapper.selectById(record.getExamId());
        Paper paper = paperMapper.selectById(exam.getPaperId());
        // 超时后不再接受交卷，由超时任务自动交卷
        if (LocalDateTime.now().isAfter(record.getStartTime().plusMinutes(paper.getDuration()))) {
            throw new BusinessException(ResultCode.EXAM_TIMEOUT);
        }

        // 获取试卷题目
        LambdaQueryWrapper<PaperQuestion> pqQuery = new LambdaQueryWrapper<>();
        // Questions come in paper sort order, which is also the order of the stored answer
        // details.
        pqQuery.eq(PaperQuestion::getPaperId, paper.getId())
               .orderByAsc(PaperQuestion::getSortOrder);
        List<PaperQuestion> paperQuestions = paperQuestionMapper.selectList(pqQuery);

        // 构建答案Map
        Map<Long, String> answerMap = new HashMap<>();
        if (dto.getAnswers() != null) {
            for (SubmitExamDTO.AnswerDTO answer : dto.getAnswers()) {
                // If the DTO has the same question twice, the later answer wins; questions with no
                // answer get null and score 0.
                answerMap.put(answer.getQuestionId(), answer.getAnswer());
            }
        }

        // 自动判分
        int totalScore = 0;
        boolean hasEssay = false;
        List<AnswerDetail> answerDetails = new ArrayList<>();

        for (PaperQuestion pq : paperQuestions) {
            Question question = questionMapper.selectById(pq.getQuestionId());
            String userAnswer = answerMap.get(pq.getQuestionId());

            // 简答题不自动判分，留待人工批改
            boolean essay = QuestionType.ESSAY.equals(question.getType());
            hasEssay = hasEssay || essay;
            boolean correct = !essay && checkAnswer(question, userAnswer);
            // The points come from the paper-question link, not the question itself, so one
            // question can be worth different points on different papers.
            int earnedScore = correct ? pq.getScore() : 0;
            totalScore += earnedScore;

            AnswerDetail detail = new AnswerDetail();
            detail.setQuestionId(pq.getQuestionId());
            detail.setAnswer(userAnswer);
            detail.setCorrect(correct);
            detail.setScore(earnedScore);
            if (essay) {
                // Only essays get reviewed=false; objective details leave it null, which
                // convertToVO and submitReview use to tell the types apart together with the
                // question type.
                detail.setReviewed(false);
            }
            answerDetails.add(detail);
        }

        // 更新记录（有简答题时待批改，批改后再判定是否及格）
        record.setScore(totalScore);
        // With any essay, passed stays null until submitReview; otherwise, for example 72 points
        // against a pass score of 70 gives true.
        record.setPassed(hasEssay ? null : totalScore >= paper.getPassScore());
        record.setReviewStatus(hasEssay ? ReviewStatus.PENDING_REVIEW : ReviewStatus.NO_REVIEW_NEEDED);
        record.setSubmitTime(LocalDateTime.now());
        // The submitted JSON replaces the draft answers with graded AnswerDetail entries that
        // submitReview later reads and extends.
        record.setAnswers(JSONUtil.toJsonStr(answerDetails));
        record.setStatus(ExamRecordStatus.SUBMITTED);

        this.updateById(record);

        // Re-reads the saved record so the response includes the full answer details.
        return getRecordDetail(record.getId());
    }

    @Override
    public ExamRecordVO getRecordDetail(Long recordId) {
        ExamRecord record = this.getById(recordId);
        if (record == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "考试记录不存在");
        }
        // true asks convertToVO for per-question details; the list methods below pass false and
        // return summaries only.
        return convertToVO(record, true);
    }

    @Override
    public List<ExamRecordVO> listUserRecords(Long examId, Long userId) {
        LambdaQueryWrapper<ExamRecord> query = new LambdaQueryWrapper<>();
        // Only submitted attempts are listed, newest first; an in-progress attempt never appears
        // here.
        query.eq(ExamRecord::getExamId, examId)
             .eq(ExamRecord::getUserId, userId)
             .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
             .orderByDesc(ExamRecord::getSubmitTime);

        List<ExamRecord> records = this.list(query);
        List<ExamRecordVO> voList = new ArrayList<>();
        for (ExamRecord record : records) {
            voList.add(convertToVO(record, false));
        }
        return voList;
    }

    @Override
    public List<ExamRecordVO> listExamRecords(Long examId) {
        LambdaQueryWrapper<ExamRecord> query = new LambdaQueryWrapper<>();
        query.eq(ExamRecord::getExamId, examId)
             .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
             .orderByDesc(ExamRecord::getSubmitTime);

        List<ExamRecord> records = this.list(query);
        List<ExamRecordVO> voList = new ArrayList<>();
        for (ExamRecord record : records) {
            voList.add(convertToVO(record, false));
        }
        return voList;
    }

    @Override
    public int getUserAttemptCount(Long examId, Long userId) {
        LambdaQueryWrapper<ExamRecord> query = new LambdaQueryWrapper<>();
        // Counts only submitted attempts, so an abandoned in-progress record does not use up an
        // attempt here.
        query.eq(ExamRecord::getExamId, examId)
             .eq(ExamRecord::getUserId, userId)
             .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED);
        return (int) this.count(query);
    }

    @Override
    public Integer getUserHighestScore(Long examId, Long userId) {
        LambdaQueryWrapper<ExamRecord> query = new LambdaQueryWrapper<>();
        // Sorting by score descending and keeping one row yields the best attempt; with no
        // submitted attempts the method returns null, not 0.
        query.eq(ExamRecord::getExamId, examId)
             .eq(ExamRecord::getUserId, userId)
             .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
             .orderByDesc(ExamRecord::getScore)
             .last("LIMIT 1");
        ExamRecord record = this.getOne(query);
        return record != null ? record.getScore() : null;
    }

    @Override
    public List<ExamRecordVO> listPendingReview(Long examId) {
        LambdaQueryWrapper<ExamRecord> query = new LambdaQueryWrapper<>();
        // Oldest submissions come first, so graders work through the queue in submission order.
        query.eq(ExamRecord::getExamId, examId)
             .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
             .eq(ExamRecord::getReviewStatus, ReviewStatus.PENDING_REVIEW)
             .orderByAsc(ExamRecord::getSubmitTime);
        
        List<ExamRecord> records = this.list(query);
        List<ExamRecordVO> voList = new ArrayList<>();
        for (ExamRecord record : records) {
            voList.add(convertToVO(record, false));
        }
        return voList;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitReview(Long recordId, ReviewSubmitDTO dto, Long reviewerId, String reviewerRole, Long reviewerDeptId) {
        ExamRecord record = this.getById(recordId);
        if (record == null) {
            throw new BusinessException(ResultCode.EXAM_RECORD_NOT_FOUND);
        }

        // 权限校验：讲师只能批改本部门的考试
        if ("LECTURER".equals(reviewerRole)) {
            // 获取考试信息
            Exam exam = examMapper.selectById(record.getExamId());
            // A missing exam or a different department id both give FORBIDDEN.
            if (exam == null || !exam.getDepartmentId().equals(reviewerDeptId)) {
                throw new BusinessException(ResultCode.FORBIDDEN);
            }
        }

        // 获取试卷和题目信息
        Exam exam = examMapper.selectById(record.getExamId());
        Paper paper = paperMapper.selectById(exam.getPaperId());

        LambdaQueryWrapper<PaperQuestion> pqQuery = new LambdaQueryWrapper<>();
        pqQuery.eq(PaperQuestion::getPaperId, paper.getId());
        List<PaperQuestion> paperQuestions = paperQuestionMapper.selectList(pqQuery);
        
        // 构建题目映射（PaperQuestion是试卷-题目关联表，需要转换为Question）
        Map<Long, PaperQuestion> pqMap = new HashMap<>();
        Map<Long, Question> questionMap = new HashMap<>();
        for (PaperQuestion pq : paperQuestions) {
            pqMap.put(pq.getQuestionId(), pq);
            Question q = questionMapper.selectById(pq.getQuestionId());
            if (q != null) {
                questionMap.put(q.getId(), q);
            }
        }

        // 解析现有的答案详情
        List<AnswerDetail> answerDetails = new ArrayList<>();
        // A blank answers column starts from an empty list; unreadable JSON aborts the whole
        // review and the transaction.
        if (StrUtil.isNotBlank(record.getAnswers())) {
            try {
                answerDetails = JSONUtil.toList(record.getAnswers(), AnswerDetail.class);
            } catch (Exception e) {
                throw new BusinessException(ResultCode.INTERNAL_ERROR, "答案数据解析失败");
            }
        }
        Map<Long, AnswerDetail> answerDetailMap = new HashMap<>();
        for (AnswerDetail d : answerDetails) {
            answerDetailMap.put(d.getQuestionId(), d);
        }

        // 处理批改
        for (ReviewSubmitDTO.EssayScoreItem item : dto.getScores()) {
            Question q = questionMap.get(item.getQuestionId());
            // Every scored item must be an essay on this paper, so objective scores cannot be
            // overridden through review.
            if (q == null || !QuestionType.ESSAY.equals(q.getType())) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "题目不存在或不是简答题: questionId=" + item.getQuestionId());
            }

            PaperQuestion pq = pqMap.get(item.getQuestionId());
            // 校验得分不超过满分
            if (item.getScore() > pq.getScore()) {
                throw new BusinessException(ResultCode.BAD_REQUEST, 
                    "得分超出该题满分范围: questionId=" + item.getQuestionId() + 
                    ", 满分=" + pq.getScore() + ", 输入=" + item.getScore());
            }

            // 更新答案详情
            AnswerDetail detail = answerDetailMap.get(item.getQuestionId());
            // An essay with no stored detail gets a new one with an empty answer and zero
            // objective score, so its review score still counts toward the total.
            if (detail == null) {
                detail = new AnswerDetail();
                detail.setQuestionId(item.getQuestionId());
                detail.setAnswer("");
                detail.setCorrect(false);
                detail.setScore(0);
                answerDetailMap.put(item.getQuestionId(), detail);
                answerDetails.add(detail);
            }
            // Essays not named in this request keep any earlier reviewScore, so reviewing again
            // only updates the items sent.
            detail.setReviewScore(item.getScore());
            detail.setReviewed(true);
        }

        // 计算总分 = 客观题得分 + 简答题批改得分
        int objectiveScore = 0;
        int essayScore = 0;
        // The total is rebuilt from every detail: essays add reviewScore (or 0 if never scored)
        // and all other details add their auto-graded score, even when their question no longer
        // loads.
        for (AnswerDetail d : answerDetails) {
            Question q = questionMap.get(d.getQuestionId());
            if (q != null && QuestionType.ESSAY.equals(q.getType())) {
                essayScore += (d.getReviewScore() != null ? d.getReviewScore() : 0);
            } else {
                objectiveScore += (d.getScore() != null ? d.getScore() : 0);
            }
        }
        // Example: 60 objective points plus a 15-point essay review gives 75, which passes against
        // a pass score of 70.
        int totalScore = objectiveScore + essayScore;

        // 更新记录
        record.setScore(totalScore);
        record.setPassed(totalScore >= paper.getPassScore());
        // The record is marked completed even if the request scored only some of the essays.
        record.setReviewStatus(ReviewStatus.REVIEW_COMPLETED);
        record.setReviewerId(reviewerId);
        record.setReviewTime(LocalDateTime.now());
        record.setAnswers(JSONUtil.toJsonStr(answerDetails));

        this.updateById(record);
    }

    /**
     * 构建考试试卷视图
     */
    private ExamPaperVO buildExamPaper(ExamRecord record) {
        // Assumes the exam and its paper still exist; both are dereferenced without null checks.
        Exam exam = examMapper.selectById(record.getExamId());
        Paper paper = paperMapper.selectById(exam.getPaperId());

        ExamPaperVO vo = new ExamPaperVO();
        vo.setRecordId(record.getId());
        vo.setExamId(exam.getId());
        vo.setExamTitle(exam.getTitle());
        vo.setDuration(paper.getDuration());
        vo.setTotalScore(paper.getTotalScore());

        // 计算剩余时间
        LocalDateTime deadline = record.getStartTime().plusMinutes(paper.getDuration());
        // A negative value means the deadline has passed and is shown as 0; for example, a
        // 90-minute paper started at 09:00 and viewed at 10:00 has 1800 seconds left.
        long remainingSeconds = Duration.between(LocalDateTime.now(), deadline).getSeconds();
        vo.setRemainingSeconds(Math.max(0L, remainingSeconds));

        // 获取试卷题目
        LambdaQueryWrapper<PaperQuestion> pqQuery = new LambdaQueryWrapper<>();
        pqQuery.eq(PaperQuestion::getPaperId, paper.getId())
               .orderByAsc(PaperQuestion::getSortOrder);
        List<PaperQuestion> paperQuestions = paperQuestionMapper.selectList(pqQuery);

        // 构建已保存答案Map
        Map<Long, String> savedAnswers = new HashMap<>();
        // Answers are read as AnswerDetail, which fits both the saved draft list and the graded
        // list because both use questionId and answer keys.
        if (StrUtil.isNotBlank(record.getAnswers())) {
            try {
                List<AnswerDetail> details = JSONUtil.toList(record.getAnswers(), AnswerDetail.class);
                for (AnswerDetail detail : details) {
                    savedAnswers.put(detail.getQuestionId(), detail.getAnswer());
                }
            } catch (Exception ignored) {
                // 忽略解析错误
            }
        }

        List<ExamPaperVO.ExamQuestionVO> questions = new ArrayList<>();
        for (PaperQuestion pq : paperQuestions) {
            Question question = questionMapper.selectById(pq.getQuestionId());

            ExamPaperVO.ExamQuestionVO qVO = new ExamPaperVO.ExamQuestionVO();
            qVO.setQuestionId(question.getId());
            qVO.setSortOrder(pq.getSortOrder());
            // The raw enum name goes out as the machine-readable type next to the display name.
            qVO.setType(question.getType().name());
            qVO.setTypeName(getTypeName(question.getType()));
            qVO.setContent(question.getContent());
            qVO.setScore(pq.getScore());
            // The correct answer and analysis are not copied here, so the paper shown while
            // answering carries only content, options and the saved answer.
            qVO.setUserAnswer(savedAnswers.get(question.getId()));

            if (StrUtil.isNotBlank(question.getOptions())) {
                qVO.setOptions(JSONUtil.toList(question.getOptions(), QuestionVO.OptionVO.class));
            }

            questions.add(qVO);
        }
        vo.setQuestions(questions);

        return vo;
    }

    /**
     * 检查答案是否正确
     */
    private boolean checkAnswer(Question question, String userAnswer) {
        // A blank or missing answer is always wrong, and so is a question with no stored answer.
        if (StrUtil.isBlank(userAnswer)) {
            return false;
        }

        String correctAnswer = question.getAnswer();
        if (StrUtil.isBlank(correctAnswer)) {
            return false;
        }

        // 多选题按选项集合比较，忽略顺序和大小写
        if (question.getType() == QuestionType.MULTIPLE) {
            // Example: "b, a" against "A,B" splits into two parts each and gives equal sets {A,B},
            // so it is correct; "A,B,C" against "A,B" fails on length first.
            String[] userParts = userAnswer.split(",");
            String[] correctParts = correctAnswer.split(",");
            // The length check also catches duplicates only partly: "A,A" against "A,B" passes it
            // but then fails because the sets {A} and {A,B} differ.
            if (userParts.length != correctParts.length) {
                return false;
            }

            Set<String> userSet = new HashSet<>();
            Set<String> correctSet = new HashSet<>();
            for (String s : userParts) {
                userSet.add(s.trim().toUpperCase());
            }
            for (String s : correctParts) {
                correctSet.add(s.trim().toUpperCase());
            }
            return userSet.equals(correctSet);
        }

        // 其他题型直接比较
        return userAnswer.trim().equalsIgnoreCase(correctAnswer.trim());
    }

    /**
     * 转换为VO
     */
    private ExamRecordVO convertToVO(ExamRecord record, boolean includeAnswerDetails) {
        ExamRecordVO vo = new ExamRecordVO();
        vo.setId(record.getId());
        vo.setExamId(record.getExamId());
        vo.setUserId(record.getUserId());
        vo.setAttemptNo(record.getAttemptNo());
        vo.setScore(record.getScore());
        vo.setPassed(record.getPassed());
        vo.setStartTime(record.getStartTime());
        vo.setSubmitTime(record.getSubmitTime());
        // Any status other than in progress is labelled submitted.
        vo.setStatus(record.getStatus() != null ? record.getStatus().getCode() : null);
        vo.setStatusName(record.getStatus() == ExamRecordStatus.IN_PROGRESS ? "进行中" : "已提交");
        // The stored review status code, or null when none is set, is passed through
        // ReviewStatus.of and sent as the resulting code.
        vo.setReviewStatus(ReviewStatus.of(record.getReviewStatus() != null ? record.getReviewStatus().getCode() : null).getCode());

        // 获取考试和试卷信息
        Exam exam = examMapper.selectById(record.getExamId());
        if (exam != null) {
            vo.setExamTitle(exam.getTitle());
            Paper paper = paperMapper.selectById(exam.getPaperId());
            if (paper != null) {
                vo.setTotalScore(paper.getTotalScore());
                vo.setPassScore(paper.getPassScore());
            }
        }

        // 获取用户信息
        User user = userMapper.selectById(record.getUserId());
        if (user != null) {
            vo.setUserName(user.getRealName());
        }

        // 解析答案详情
        if (includeAnswerDetails && StrUtil.isNotBlank(record.getAnswers())
            && record.getStatus() == ExamRecordStatus.SUBMITTED) {
            List<AnswerDetail> answerDetails = JSONUtil.toList(record.getAnswers(), AnswerDetail.class);
            List<ExamRecordVO.AnswerDetailVO> detailVOs = new ArrayList<>();

            for (AnswerDetail detail : answerDetails) {
                Question question = questionMapper.selectById(detail.getQuestionId());
                // Details whose question no longer exists are skipped, so the list can be shorter
                // than the paper.
                if (question == null) continue;

                ExamRecordVO.AnswerDetailVO dVO = new ExamRecordVO.AnswerDetailVO();
                dVO.setQuestionId(question.getId());
                dVO.setQuestionContent(question.getContent());
                dVO.setQuestionType(question.getType().name());
                // Falls back to myAnswer when answer is null, so both stored field names are shown
                // as the user's answer.
                dVO.setUserAnswer(detail.getAnswer() != null ? detail.getAnswer() : detail.getMyAnswer());
                dVO.setCorrectAnswer(question.getAnswer());
                dVO.setCorrect(detail.getCorrect());
                dVO.setScore(detail.getScore());
                // Objective questions earn their stored score only when marked correct, otherwise
                // 0.
                dVO.setEarnedScore(detail.getCorrect() != null && detail.getCorrect() ? detail.getScore() : 0);
                
                // 简答题特殊处理
                if (QuestionType.ESSAY.equals(question.getType())) {
                    dVO.setReviewed(detail.getReviewed());
                    dVO.setReviewScore(detail.getReviewScore());
                    // Essays ignore the auto-graded score and earn the review score, 0 until
                    // graded.
                    dVO.setEarnedScore(detail.getReviewScore() != null ? detail.getReviewScore() : 0);
                    // 未批改时不显示解析
                    if (Boolean.TRUE.equals(detail.getReviewed())) {
                        // An essay's analysis is shown only after review; objective questions
                        // always show it.
                        dVO.setAnalysis(question.getAnalysis());
                    }
                } else {
                    dVO.setAnalysis(question.getAnalysis());
                }

                if (StrUtil.isNotBlank(question.getOptions())) {
                    dVO.setOptions(JSONUtil.toList(question.getOptions(), QuestionVO.OptionVO.class));
                }

                detailVOs.add(dVO);
            }
            vo.setAnswerDetails(detailVOs);
        }

        return vo;
    }

    /**
     * 获取题型名称
     */
    private String getTypeName(QuestionType type) {
        // The switch has no default, so every QuestionType constant must be listed here for this
        // to compile.
        return switch (type) {
            case SINGLE -> "单选题";
            case MULTIPLE -> "多选题";
            case JUDGE -> "判断题";
            case ESSAY -> "简答题";
        };
    }

    /**
     * 答案详情内部类
     */
    @Data
    private static class AnswerDetail implements Serializable {
        /**
         * Key used to match details to paper questions and to review items.
         */
        private Long questionId;
        /**
         * The raw answer text; on review-created essay details this is an empty string.
         */
        private String answer;
        /**
         * 学员端交卷时作答存于 myAnswer
         */
        private String myAnswer;
        /**
         * Auto-grading result; always false for essays.
         */
        private Boolean correct;
        /**
         * Objective points earned at submission; 0 for essays, whose points live in reviewScore.
         */
        private Integer score;
        /**
         * 是否已批改（仅简答题使用）
         */
        private Boolean reviewed;
        /**
         * 批改得分（仅简答题使用）
         */
        private Integer reviewScore;
    }
}
