/*
 * Serves the student workbench's single GET endpoint. It reads the caller's user and department
 * ids from SecurityUtils, passes both to StudentDashboardService and wraps the returned
 * DashboardResponse in Result.success.
 */
package com.dradatro.training.module.student.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.student.dto.response.DashboardResponse;
import com.dradatro.training.module.student.service.StudentDashboardService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 学员工作台Controller
 */
@Tag(name = "学员工作台", description = "学员端工作台接口")
@RestController
@RequestMapping("/api/student/dashboard")
@RequiredArgsConstructor
public class StudentDashboardController {

    private final StudentDashboardService studentDashboardService;

    /**
     * 获取工作台数据
     */
    @Operation(summary = "获取工作台数据")
    @GetMapping
    public Result<DashboardResponse> getDashboard() {
        // Both ids come from SecurityUtils and not from the request, so the endpoint takes no
        // parameters and the client cannot name another user.
        Long userId = SecurityUtils.getCurrentUserId();
        Long departmentId = SecurityUtils.getCurrentDepartmentId();
        return Result.success(studentDashboardService.getDashboard(userId, departmentId));
    }
}
