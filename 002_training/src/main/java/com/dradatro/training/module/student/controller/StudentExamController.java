/*
 * Exposes the student online exam flow: listing and viewing exams, starting an attempt, resuming
 * it, autosaving answers, submitting, and reading the resulting record. Each handler takes the
 * caller's user id from SecurityUtils, plus the department id for listing and starting, then
 * delegates to ExamTakingService and wraps the result in Result. Listing, detail and start are
 * keyed by exam id. Save, submit and record lookup are keyed by record id, and continue needs both
 * ids.
 */
package com.dradatro.training.module.student.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.student.dto.request.ExamAnswerSaveRequest;
import com.dradatro.training.module.student.dto.request.ExamSubmitRequest;
import com.dradatro.training.module.student.dto.response.ExamStartResponse;
import com.dradatro.training.module.student.dto.response.ExamSubmitResponse;
import com.dradatro.training.module.student.service.ExamTakingService;
import com.dradatro.training.module.student.vo.ExamRecordVO;
import com.dradatro.training.module.student.vo.StudentExamVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学员在线考试Controller
 */
@Tag(name = "学员在线考试", description = "学员端在线考试接口")
@RestController
@RequestMapping("/api/student/exam")
@RequiredArgsConstructor
public class StudentExamController {

    private final ExamTakingService examTakingService;

    /**
     * 分页查询我的考试列表
     */
    @Operation(summary = "分页查询我的考试列表")
    @GetMapping
    public Result<PageResult<StudentExamVO>> page(
            @Parameter(description = "状态筛选") @RequestParam(required = false) Integer status,
            @Parameter(description = "关键词") @RequestParam(required = false) String keyword,
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页数量") @RequestParam(defaultValue = "10") Integer pageSize) {
        // status and keyword may be null and are passed on unchanged. pageNum and pageSize fall
        // back to 1 and 10 when absent, and no range check is done here.
        Long userId = SecurityUtils.getCurrentUserId();
        Long departmentId = SecurityUtils.getCurrentDepartmentId();
        return Result.success(examTakingService.pageExam(userId, departmentId, status, keyword, pageNum, pageSize));
    }

    /**
     * 获取考试详情
     */
    @Operation(summary = "获取考试详情")
    @GetMapping("/{id}")
    public Result<StudentExamVO> detail(@PathVariable Long id) {
        // Only the user id goes to the service here; unlike listing and starting, no department id
        // is passed.
        Long userId = SecurityUtils.getCurrentUserId();
        return Result.success(examTakingService.getExamDetail(userId, id));
    }

    /**
     * 开始考试
     */
    @Operation(summary = "开始考试")
    @PostMapping("/{id}/start")
    public Result<ExamStartResponse> start(@PathVariable Long id) {
        // Starting is the one write call that also passes the department id. It returns the same
        // ExamStartResponse type as continueExam, so a client can handle a fresh and a resumed
        // attempt alike.
        Long userId = SecurityUtils.getCurrentUserId();
        Long departmentId = SecurityUtils.getCurrentDepartmentId();
        return Result.success(examTakingService.startExam(userId, departmentId, id));
    }

    /**
     * 继续考试（断点续考）
     */
    @Operation(summary = "继续考试（断点续考）")
    @GetMapping("/{examId}/continue/{recordId}")
    public Result<ExamStartResponse> continueExam(
            @PathVariable Long examId,
            @PathVariable Long recordId) {
        // Resuming is a GET that takes both the exam id and the record id from the path, so the
        // caller must already hold the record id of an earlier attempt.
        Long userId = SecurityUtils.getCurrentUserId();
        return Result.success(examTakingService.continueExam(userId, examId, recordId));
    }

    /**
     * 保存答案
     */
    @Operation(summary = "保存答案（自动保存）")
    @PostMapping("/record/{recordId}/save")
    public Result<Void> saveAnswers(
            @PathVariable Long recordId,
            @Valid @RequestBody ExamAnswerSaveRequest request) {
        // @Valid rejects an invalid body before this method runs, so the service is never called
        // on a failed check. A successful save returns an empty Result.
        Long userId = SecurityUtils.getCurrentUserId();
        examTakingService.saveAnswers(userId, recordId, request);
        return Result.success();
    }

    /**
     * 提交试卷
     */
    @Operation(summary = "提交试卷")
    @PostMapping("/record/{recordId}/submit")
    public Result<ExamSubmitResponse> submit(
            @PathVariable Long recordId,
            @Valid @RequestBody ExamSubmitRequest request) {
        // The record id comes from the path and the answers from the validated body. Grading and
        // any state change are left to ExamTakingService.submitExam.
        Long userId = SecurityUtils.getCurrentUserId();
        return Result.success(examTakingService.submitExam(userId, recordId, request));
    }

    /**
     * 获取考试记录详情
     */
    @Operation(summary = "获取考试记录详情")
    @GetMapping("/record/{recordId}")
    public Result<ExamRecordVO> getRecord(@PathVariable Long recordId) {
        // This reads a record by record id and the caller's user id only, the same pair that save
        // and submit use.
        Long userId = SecurityUtils.getCurrentUserId();
        return Result.success(examTakingService.getExamRecord(userId, recordId));
    }
}
