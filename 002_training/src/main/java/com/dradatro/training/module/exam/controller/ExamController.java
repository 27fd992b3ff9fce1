/*
 * Exposes exam management and the online answering flow as REST endpoints under /api/exam,
 * wrapping each service result in Result. Exam definitions go to ExamService; everything about an
 * attempt goes to ExamRecordService, keyed by a record id. A student starts an exam, fetches the
 * paper, saves answers any number of times, then submits, after which the record detail can be
 * read; lecturers and admins then list pending records and post review scores. Endpoints about the
 * caller's own data read the user id from UserContextHolder rather than from the request.
 */
package com.dradatro.training.module.exam.controller;

import com.dradatro.training.common.annotation.RequireRole;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.UserRole;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.exam.dto.ExamDTO;
import com.dradatro.training.module.exam.dto.ExamQueryDTO;
import com.dradatro.training.module.exam.dto.ReviewSubmitDTO;
import com.dradatro.training.module.exam.dto.SubmitExamDTO;
import com.dradatro.training.module.exam.service.ExamRecordService;
import com.dradatro.training.module.exam.service.ExamService;
import com.dradatro.training.module.exam.vo.ExamPaperVO;
import com.dradatro.training.module.student.vo.ExamRecordVO;
import com.dradatro.training.module.exam.vo.ExamVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 考试控制器
 */
@Tag(name = "考试管理", description = "考试CRUD和在线答题接口")
@RestController
@RequestMapping("/api/exam")
@RequiredArgsConstructor
public class ExamController {

    private final ExamService examService;
    private final ExamRecordService examRecordService;

    @Operation(summary = "分页查询考试列表")
    @GetMapping("/page")
    public Result<PageResult<ExamVO>> page(ExamQueryDTO queryDTO) {
        return Result.success(examService.pageExams(queryDTO));
    }

    /**
     * Spring ranks the literal /page and /my above /{id}, so those requests never reach detail; a
     * non-numeric id fails conversion to Long.
     */
    @Operation(summary = "获取考试详情")
    @GetMapping("/{id}")
    public Result<ExamVO> detail(@PathVariable Long id) {
        return Result.success(examService.getExamDetail(id));
    }

    @Operation(summary = "创建考试")
    @PostMapping
    public Result<Long> create(@Valid @RequestBody ExamDTO dto) {
        return Result.success(examService.createExam(dto));
    }

    @Operation(summary = "更新考试")
    @PutMapping
    public Result<Void> update(@Valid @RequestBody ExamDTO dto) {
        examService.updateExam(dto);
        return Result.success();
    }

    @Operation(summary = "删除考试")
    @DeleteMapping("/{id}")
    public Result<Void> delete(@PathVariable Long id) {
        examService.deleteExam(id);
        return Result.success();
    }

    @Operation(summary = "获取我的考试列表（学员）")
    @GetMapping("/my")
    public Result<List<ExamVO>> myExams() {
        // The user id comes from the request's context rather than a parameter, so no user id is
        // accepted from the client here.
        UserContext context = UserContextHolder.getContext();
        return Result.success(examService.listMyExams(context.getUserId()));
    }

    // ========== 在线答题 ==========

    @Operation(summary = "开始考试")
    @PostMapping("/{id}/start")
    public Result<ExamPaperVO> startExam(@PathVariable Long id) {
        UserContext context = UserContextHolder.getContext();
        // Both the exam id and the caller's id go to the record service, which returns the paper
        // to answer.
        return Result.success(examRecordService.startExam(id, context.getUserId()));
    }

    @Operation(summary = "获取考试试卷（答题中）")
    @GetMapping("/record/{recordId}/paper")
    public Result<ExamPaperVO> getExamPaper(@PathVariable Long recordId) {
        // Only the record id is passed; no caller id goes with it, so any ownership check is left
        // to the service.
        return Result.success(examRecordService.getExamPaper(recordId));
    }

    @Operation(summary = "保存答案（自动保存）")
    @PostMapping("/record/save")
    public Result<Void> saveAnswers(@RequestBody SubmitExamDTO dto) {
        // Unlike submit, this endpoint runs no bean validation on the body and returns no data.
        examRecordService.saveAnswers(dto);
        return Result.success();
    }

    @Operation(summary = "提交考试")
    @PostMapping("/record/submit")
    public Result<ExamRecordVO> submitExam(@Valid @RequestBody SubmitExamDTO dto) {
        // @Valid applies the DTO's constraints before the submission reaches the record service;
        // the resulting record comes back as ExamRecordVO.
        return Result.success(examRecordService.submitExam(dto));
    }

    @Operation(summary = "获取考试记录详情（含答案解析）")
    @GetMapping("/record/{recordId}")
    public Result<ExamRecordVO> getRecordDetail(@PathVariable Long recordId) {
        return Result.success(examRecordService.getRecordDetail(recordId));
    }

    @Operation(summary = "获取我的考试记录")
    @GetMapping("/{examId}/my-records")
    public Result<List<ExamRecordVO>> myRecords(@PathVariable Long examId) {
        UserContext context = UserContextHolder.getContext();
        // Records are filtered by both the exam id from the path and the caller's id from the
        // context.
        return Result.success(examRecordService.listUserRecords(examId, context.getUserId()));
    }

    @Operation(summary = "获取考试的所有记录（管理员/讲师）")
    @GetMapping("/{examId}/records")
    public Result<List<ExamRecordVO>> examRecords(@PathVariable Long examId) {
        // Returns the exam's records; this method carries no RequireRole annotation, unlike the
        // two below.
        return Result.success(examRecordService.listExamRecords(examId));
    }

    @Operation(summary = "获取待批改记录列表（讲师/管理员）")
    @GetMapping("/{examId}/records/pending-review")
    @RequireRole({UserRole.LECTURER, UserRole.ADMIN})
    public Result<List<ExamRecordVO>> pendingReview(@PathVariable Long examId) {
        // Only this method and submitReview carry RequireRole, limited to LECTURER and ADMIN.
        return Result.success(examRecordService.listPendingReview(examId));
    }

    @Operation(summary = "提交简答题批改结果（讲师/管理员）")
    @PostMapping("/record/{recordId}/review")
    @RequireRole({UserRole.LECTURER, UserRole.ADMIN})
    public Result<Void> submitReview(@PathVariable Long recordId,
                                     @Valid @RequestBody ReviewSubmitDTO dto) {
        UserContext ctx = UserContextHolder.getContext();
        // The reviewer's id, role and department id travel with the scores, leaving any checks on
        // them to the service.
        examRecordService.submitReview(recordId, dto, ctx.getUserId(), ctx.getRole(), ctx.getDepartmentId());
        return Result.success();
    }
}
