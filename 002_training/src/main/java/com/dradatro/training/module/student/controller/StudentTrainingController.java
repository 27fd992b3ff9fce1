/*
 * Exposes the student's own training plans through two reads: a paged list with an optional status
 * filter, and the detail of one plan. Both read the caller's identity from SecurityUtils and hand
 * all querying and assembly to StudentTrainingService.
 */
package com.dradatro.training.module.student.controller;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.student.dto.response.TrainingDetailResponse;
import com.dradatro.training.module.student.service.StudentTrainingService;
import com.dradatro.training.module.student.vo.StudentTrainingVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学员我的培训控制器
 */
@Tag(name = "学员我的培训", description = "学员端培训计划接口")
@RestController
@RequestMapping("/api/student/training")
@RequiredArgsConstructor
public class StudentTrainingController {

    private final StudentTrainingService studentTrainingService;

    @Operation(summary = "分页查询我的培训列表")
    @GetMapping
    public Result<PageResult<StudentTrainingVO>> page(
            @Parameter(description = "状态筛选") @RequestParam(required = false) Integer status,
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "每页数量") @RequestParam(defaultValue = "10") Integer pageSize) {
        Long userId = SecurityUtils.getCurrentUserId();
        // Listing passes the caller's department as well as the user id to the service, while the
        // detail call below passes only the user id.
        Long departmentId = SecurityUtils.getCurrentDepartmentId();
        // The status parameter is optional and is forwarded unchanged, so it may be null. Paging
        // defaults to page 1 with ten rows.
        return Result.success(studentTrainingService.pageTraining(userId, departmentId, status, pageNum, pageSize));
    }

    @Operation(summary = "获取培训详情")
    @GetMapping("/{id}")
    public Result<TrainingDetailResponse> detail(@PathVariable Long id) {
        Long userId = SecurityUtils.getCurrentUserId();
        // The plan id from the path is always sent together with the caller's user id, so the
        // service receives both to build the detail.
        return Result.success(studentTrainingService.getTrainingDetail(userId, id));
    }
}
